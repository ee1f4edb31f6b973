/*
 * Talks to the MSJC service: signing in for a token, then reading and updating the account and its
 * password. The account calls look up the user id through the application context on every call,
 * so an id must already be stored before they run. Both updates return raw Retrofit responses,
 * leaving the caller to judge success from the HTTP status.
 */
package com.galralin.careeraction.data.repositories

import android.content.Context
import com.galralin.careeraction.data.MSJCApiServer
import com.galralin.careeraction.data.models.Account
import com.galralin.careeraction.data.models.MSJCLoginRequest
import com.galralin.careeraction.data.models.MSJCToken
import com.galralin.careeraction.data.models.UpdatePasswordRequest
import com.galralin.careeraction.shared.CareerActionApplication
import com.galralin.careeraction.shared.getUserId
import com.joaquimverges.helium.ui.repository.BaseRepository
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Response

class MSJCRepository : BaseRepository<MSJCToken> {

    private val api = MSJCApiServer.service
    /**
     * Taken from the application, so the repository keeps no reference to a screen.
     */
    val context: Context = CareerActionApplication.applicationContext()

    override fun getData(): Single<MSJCToken> {
        TODO("not implemented")
    }

    fun loginIntoMSJC(loginRequest: MSJCLoginRequest): Single<MSJCToken> {
        return api.login(loginRequest)
    }

    fun getAccount(): Single<Response<Account>> {
        val userId = getUserId(context)
        return api.getAccount(userId)
    }

    fun updateAccount(firstName: String, lastName: String, emailAddress: String): Single<Response<ResponseBody>> {
        val userId = getUserId(context)
        // The user id is sent twice, as the call's first argument and inside the Account body.
        val account = Account(userId, firstName, lastName, emailAddress)
        return api.updateAccount(userId, account)
    }

    fun updatePassword(password: String, confirmPassword: String): Single<Response<ResponseBody>> {
        val userId = getUserId(context)
        // Both passwords are passed on as given, with no comparison made here.
        val updatePasswordRequest = UpdatePasswordRequest(userId, password, confirmPassword)
        return api.updatePassword(userId, updatePasswordRequest)
    }

}
