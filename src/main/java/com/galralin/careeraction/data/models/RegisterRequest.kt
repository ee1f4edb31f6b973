/*
 * Immutable registration form: credentials, first name, comment, grade, school, zip code and a
 * list of interests.
 */
package com.galralin.careeraction.data.models

data class RegisterRequest(
    val password: String,
    val emailAddress: String,
    val firstName: String,
    val comment: String,
    val grade: String,
    val school: String,
    val zipCode: String,
    val Interests: List<String>
)
