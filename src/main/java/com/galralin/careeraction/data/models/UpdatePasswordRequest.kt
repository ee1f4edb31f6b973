/*
 * Immutable user id with a new password and its confirmation.
 */
package com.galralin.careeraction.data.models

data class UpdatePasswordRequest(
    val userId: Int,
    val password: String,
    val confirmPassword: String
)
