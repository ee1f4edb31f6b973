/*
 * Immutable value holding a student id, first and last name, and email address.
 */
package com.galralin.careeraction.data.models

data class Account(
    val studentId: Int,
    val firstName: String,
    val lastName: String,
    val emailAddress: String
)
