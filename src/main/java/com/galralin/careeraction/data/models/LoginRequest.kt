/*
 * Immutable email address and password pair, with capitalized property names.
 */
package com.galralin.careeraction.data.models

data class LoginRequest(
    val EmailAddress: String,
    val Password: String
)
