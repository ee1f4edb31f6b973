/*
 * Builds one shared Retrofit client for the career-plan backend and exposes its endpoints as
 * RxJava Singles. The object's init runs once, on first access to service, so
 * CareerActionApplication must already be able to supply a context by then. Every request passes
 * through an interceptor that adds a bearer Authorization header, and JSON bodies are converted
 * with Gson.
 */
package com.galralin.careeraction.data

import com.galralin.careeraction.data.models.CareerField
import com.galralin.careeraction.data.models.LoginRequest
import com.galralin.careeraction.data.models.RegisterRequest
import com.galralin.careeraction.data.models.RegisterResponse
import com.galralin.careeraction.data.models.SaveRequest
import com.galralin.careeraction.data.models.User
import com.galralin.careeraction.shared.CareerActionApplication
import com.galralin.careeraction.shared.getToken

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

object CCCApiServer {

    val service: DashboardApiService

    init {
        // Only the context is captured here; the token is read inside the interceptor, so each
        // request uses whatever getToken returns at send time.
        val context = CareerActionApplication.applicationContext()
        val client = OkHttpClient.Builder()
                .readTimeout(20, TimeUnit.SECONDS)
                .connectTimeout(20, TimeUnit.SECONDS)
                .addInterceptor { chain ->
                    val request = chain.request().newBuilder().addHeader("Authorization", "Bearer ${context.getToken()}").build()
                    chain.proceed(request)
                }.build()

        // The ccc.api.url system property overrides the base URL; Retrofit rejects a base URL that
        // does not end in a slash, and the default satisfies this.
        val retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("ccc.api.url", "https://api.planner-one.example/api/"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()

        service = retrofit.create(DashboardApiService::class.java)
    }

    interface DashboardApiService {

        @GET("form/getCareerActionPlanForStudent")
        fun getCareerActionPlanForStudent(): Single<List<CareerField>>

        @POST("form/saveCareerPlan")
        fun saveCareerPlans(@Body saveRequests: List<SaveRequest>): Single<List<CareerField>>

        @POST("form/saveCareerPlanField")
        fun saveCareerPlan(@Body careerField: CareerField): Single<CareerField>

        @POST("student/login")
        fun login(@Body loginRequest: LoginRequest): Single<User>

        /**
         * Wrapped in Response so that a non-2xx status reaches the caller as a value it can
         * inspect, not as an error in the Single.
         */
        @POST("student/createstudent")
        fun register(@Body registerRequest: RegisterRequest): Single<Response<RegisterResponse>>

        /**
         * Returns the raw body without Gson conversion, so the caller reads the PDF bytes itself.
         */
        @GET("form/generateCareerActionPlanPdf")
        fun downloadPDF(): Single<ResponseBody>

    }
}
