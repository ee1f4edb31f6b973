/*
 * Exposes sign-in and sign-up as RxJava Singles by handing the request models straight to the
 * shared CCCApiServer service, adding no handling of its own.
 */
package com.galralin.careeraction.data.repositories

import com.galralin.careeraction.data.CCCApiServer
import com.galralin.careeraction.data.models.LoginRequest
import com.galralin.careeraction.data.models.RegisterRequest
import com.galralin.careeraction.data.models.RegisterResponse
import com.galralin.careeraction.data.models.User
import com.joaquimverges.helium.ui.repository.BaseRepository
import io.reactivex.Single
import retrofit2.Response

class AuthRepository : BaseRepository<User> {
    private val api = CCCApiServer.service

    override fun getData(): Single<User> {
        TODO("not implemented")
    }

    /**
     * Emits the parsed User itself as the Single's value.
     */
    fun login(loginRequest: LoginRequest): Single<User> {
        return api.login(loginRequest)
    }

    /**
     * Wrapped in a Retrofit Response so callers can check the HTTP status, not only the parsed
     * body.
     */
    fun register(registerRequest: RegisterRequest): Single<Response<RegisterResponse>> {
        return api.register(registerRequest)
    }

}
