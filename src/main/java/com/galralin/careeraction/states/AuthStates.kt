/*
 * Closed set of authentication view states; LoginSuccess, ShowMessage and Error carry payloads,
 * while the other cases are payload-free marker classes.
 */
package com.galralin.careeraction.states

import com.galralin.careeraction.data.models.User
import com.joaquimverges.helium.core.state.ViewState

sealed class AuthStates : ViewState {
    /**
     * Plain classes rather than objects, so each instance is distinct and compares by identity,
     * not value.
     */
    class Loading : AuthStates()
    class NotLoading : AuthStates()
    class Unauthorized : AuthStates()
    class RegisterSuccess : AuthStates()
    data class LoginSuccess(val user: User) : AuthStates()
    data class ShowMessage(val message: String) : AuthStates()
    data class Error(val error: Throwable) : AuthStates()
}
