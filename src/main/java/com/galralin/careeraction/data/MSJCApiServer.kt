/*
 * Builds a second Retrofit client, for the account service, in the same way as the career-plan
 * client but with its own base URL and token. Init runs once, on first access to service. Each
 * request gets a bearer header from getTokenMSJC, read at send time. The account read, update and
 * password calls take the numeric user id as a path segment.
 */
package com.galralin.careeraction.data

import com.galralin.careeraction.data.models.Account
import com.galralin.careeraction.data.models.MSJCLoginRequest
import com.galralin.careeraction.data.models.MSJCToken
import com.galralin.careeraction.data.models.UpdatePasswordRequest
import com.galralin.careeraction.shared.CareerActionApplication
import com.galralin.careeraction.shared.getTokenMSJC

import io.reactivex.Single

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

object MSJCApiServer {

    val service: MSJCApiService
    /**
     * Assigned only in init. It stays empty until then and is read once, by the Retrofit builder.
     */
    private var baseURL = ""

    init {

        baseURL = System.getProperty("msjc.api.url", "https://api.planner-two.example/")

        val context = CareerActionApplication.applicationContext()
        val client = OkHttpClient.Builder()
                .readTimeout(20, TimeUnit.SECONDS)
                .connectTimeout(20, TimeUnit.SECONDS)
                .addInterceptor { chain ->
                    val request = chain.request().newBuilder().addHeader("Authorization", "Bearer ${context.getTokenMSJC()}").build()
                    chain.proceed(request)
                }.build()

        val retrofit = Retrofit.Builder()
                .baseUrl(baseURL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()

        service = retrofit.create(MSJCApiService::class.java)
    }

    interface MSJCApiService {
        @POST("auth")
        fun login(@Body loginRequest: MSJCLoginRequest): Single<MSJCToken>

        /**
         * The account calls return Response so that HTTP failure codes reach the caller as values.
         * The update calls leave the reply body unparsed.
         */
        @GET("auth/{userId}")
        fun getAccount(@Path("userId") userId: Int): Single<Response<Account>>

        @POST("auth/{userId}")
        fun updateAccount(@Path("userId") userId: Int, @Body account: Account): Single<Response<ResponseBody>>

        @POST("auth/{userId}/password/update")
        fun updatePassword(@Path("userId") userId: Int, @Body updatePasswordRequest: UpdatePasswordRequest): Single<Response<ResponseBody>>
    }
}
