package com.galralin.careeraction

import android.content.Context
import android.os.Looper
import com.galralin.careeraction.data.models.RegisterRequest
import com.galralin.careeraction.data.repositories.AuthRepository
import com.galralin.careeraction.presenters.AuthPresenter
import com.galralin.careeraction.shared.CareerActionApplication
import com.galralin.careeraction.shared.getToken
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** The stand-in servers, started once, with both API settings pointed at them. */
val standIn: StandInServer by lazy {
    StandInServer().start().also {
        System.setProperty("ccc.api.url", it.cccUrl)
        System.setProperty("msjc.api.url", it.msjcUrl)
    }
}

val appContext: Context get() = CareerActionApplication.applicationContext()

/** Runs the main looper (unless told not to) until the condition holds, as network results arrive on it. */
fun waitUntil(runMainLooper: Boolean = true, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        if (runMainLooper) shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** A new student on the stand-in, registered through the app's repository; returns the email. */
fun newStudent(password: String = "secret1", firstName: String = "Ada"): String {
    standIn
    val email = "student${System.nanoTime()}@school.example"
    AuthRepository().register(RegisterRequest(password, email, firstName, "", "9", "", "", emptyList())).blockingGet()
    return email
}

/** Signs in as LoginActivity does, so credentials, token, id and name are saved. */
fun signIn(email: String = newStudent(), password: String = "secret1"): String {
    AuthPresenter().login(email, password)
    waitUntil { !appContext.getToken().isNullOrEmpty() }
    return email
}
