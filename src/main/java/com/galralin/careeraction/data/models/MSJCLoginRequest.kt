/*
 * Immutable email and password pair, with lowercase property names.
 */
package com.galralin.careeraction.data.models

data class MSJCLoginRequest(
    val email: String,
    val password: String
)
