/*
 * Immutable pair of a numeric status code and a message.
 */
package com.galralin.careeraction.data.models

data class RegisterResponse(val StatusCode: Int, val Message: String)
