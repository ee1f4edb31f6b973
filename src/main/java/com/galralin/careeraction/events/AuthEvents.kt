/*
 * Sealed set of user actions from the auth screens, each carrying the form values needed to sign
 * in or create an account.
 */
package com.galralin.careeraction.events

import com.joaquimverges.helium.core.event.ViewEvent

sealed class AuthEvents : ViewEvent {
    data class SignInClick(val username: String, val password: String): AuthEvents()

    data class CreateAccountClick(val email: String, val firstName: String, val password: String, val confirmPassword: String, val schoolName: String, val schoolZip: String, val grade: String, val otherReasons: String, val interests: List<String>): AuthEvents()
}
