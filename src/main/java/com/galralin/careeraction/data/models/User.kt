/*
 * Holds a user's profile, school details, status flags and token as mutable fields, each with a
 * default, so an empty instance can be created and then filled.
 */
package com.galralin.careeraction.data.models

class User {
    var firstName: String? = null
    var isAssignment: Boolean = false
    var isDeleted: Boolean = false
    var lastName: String? = null
    var studentId: Int = 0
    var userType: String = ""
    var password: String = ""
    var emailAddress: String = ""
    var creationDate: String = ""
    var gradeId: Int? = 0
    var districtId: Int? = 0
    var comment: String = ""
    var grade: String = ""
    var school: String = ""
    var zipCode: String = ""
    var token: String = ""
}
