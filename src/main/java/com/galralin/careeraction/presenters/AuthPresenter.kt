/*
 * Presenter that turns sign-in and registration events into network calls and pushes AuthStates
 * for the view to render. onViewEvent sends each click to login or createAccount. Both first check
 * network availability and validate input, pushing a message state and stopping on failure.
 * Otherwise they subscribe to a repository call through autoDispose, push Loading when subscribed,
 * and map the result or error to a final state. On a successful login, the user's identity is
 * given to Crashlytics and the credentials, token, id and names are stored in the application
 * context.
 */
package com.galralin.careeraction.presenters

import android.content.Context
import com.galralin.careeraction.data.models.LoginRequest
import com.galralin.careeraction.data.models.RegisterRequest
import com.galralin.careeraction.data.repositories.AuthRepository
import com.galralin.careeraction.events.AuthEvents
import com.galralin.careeraction.shared.CareerActionApplication
import com.galralin.careeraction.shared.isNetworkAvailable
import com.galralin.careeraction.shared.isValidEmail
import com.galralin.careeraction.shared.isValidPassword
import com.galralin.careeraction.shared.getSavedUsername
import com.galralin.careeraction.shared.getSavedPassword
import com.galralin.careeraction.shared.saveUserCredentials
import com.galralin.careeraction.shared.saveToken
import com.galralin.careeraction.shared.saveUserId
import com.galralin.careeraction.shared.setFullName
import com.galralin.careeraction.states.AuthStates
import com.crashlytics.android.Crashlytics
import com.joaquimverges.helium.core.presenter.BasePresenter
import com.joaquimverges.helium.core.util.async
import retrofit2.HttpException
import java.net.HttpURLConnection

class AuthPresenter(
      private val repository: AuthRepository = AuthRepository()
) : BasePresenter<AuthStates, AuthEvents>() {

      /**
       * Read once when the presenter is built and used for the network checks and stored
       * credentials. The success handler in login fetches the same application context again.
       */
      val context = CareerActionApplication.applicationContext()

      /**
       * When nothing has been saved, the getters can give null, which login reports as
       * Unauthorized rather than as a message.
       */
      fun loginWithSavedCredentials() {
            login(
                  context.getSavedUsername(),
                  context.getSavedPassword()
            )
      }

      /**
       * Checks run in this order: network, then null, then empty. So missing saved credentials
       * give Unauthorized, but blank typed fields give a text message.
       */
      fun login(username: String?, password: String?) {

            context.apply {
                  if (!this.isNetworkAvailable()) {
                        pushState(
                              AuthStates.ShowMessage(
                                    "No network connection available"
                              )
                        )
                        return
                  }
            }

            if (username == null || password == null) {
                  pushState(
                        AuthStates.Unauthorized()
                  )
                  return
            }
            if (username.isEmpty() || password.isEmpty()) {
                  pushState(
                        AuthStates.ShowMessage(
                              "Username and Password cannot be blank"
                        )
                  )
                  return
            }
            // No NotLoading is pushed here. Loading is followed by LoginSuccess, Unauthorized or
            // Error, and the view must treat each of these as the end of loading.
            autoDispose(
                  repository.login(
                        LoginRequest(
                              username.trim(),
                              password.trim()
                        )
                  )
                        .async()
                        .doOnSubscribe { pushState(AuthStates.Loading()) }
                        .subscribe({ user ->
                              if (user == null) {
                                    // A null user is turned into a generic Error state so that
                                    // nothing is stored and no success is reported.
                                    pushState(
                                          AuthStates.Error(
                                                Throwable("Unknown error occurred")
                                          )
                                    )
                                    return@subscribe
                              }
                              Crashlytics.setUserIdentifier(user.studentId.toString())
                              Crashlytics.setUserEmail(user.emailAddress)
                              Crashlytics.setUserName("${user.firstName} ${user.lastName}")
                              CareerActionApplication.applicationContext().apply {
                                    // The values stored here are the ones passed in, while the
                                    // request above sent trimmed copies. For example, "ana " is
                                    // sent as "ana" but saved as "ana ".
                                    saveUserCredentials(username, password)
                                    saveToken(user.token)
                                    saveUserId(user.studentId)
                                    // orEmpty keeps a missing name out of the stored text. For
                                    // example, firstName "Ana" with lastName null is stored as
                                    // "Ana " (with a space).
                                    setFullName("${user.firstName.orEmpty()} ${user.lastName.orEmpty()}")
                                    // The preview reads the two names apart.
                                    getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                                          .putString("firstname", user.firstName).putString("lastname", user.lastName).apply()
                              }
                              // Pushed only after every value has been saved, so anything that
                              // reacts to LoginSuccess can already read the token and user id.
                              pushState(AuthStates.LoginSuccess(user))
                        }, { error ->
                              if (error is HttpException) {
                                    // A 401 reuses the Unauthorized state, so wrong credentials
                                    // look the same to the view as having no saved credentials.
                                    // Any other HTTP code, and any non-HTTP failure, becomes
                                    // Error.
                                    if (error.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                          pushState(
                                                AuthStates.Unauthorized()
                                          )
                                    } else {
                                          pushState(
                                                AuthStates.Error(error)
                                          )
                                    }
                              } else {
                                    pushState(AuthStates.Error(error))
                              }
                        }))
      }

      fun createAccount(
            email: String,
            firstName: String,
            password: String,
            confirmPassword: String,
            schoolName: String,
            schoolZip: String,
            grade: String,
            otherReasons: String,
            interests: List<String>
      ) {
            context.apply {
                  if (!this.isNetworkAvailable()) {
                        pushState(
                              AuthStates.ShowMessage(
                                    "No network connection available"
                              )
                        )
                        return
                  }
            }
            when {
                  // The when stops at the first failing check, so only one message is shown. For
                  // example, a bad email together with a blank first name reports only "Not a
                  // valid email". These checks look at the untrimmed input, but the request sends
                  // trimmed values.
                  !email.isValidEmail() -> {
                        invokeMessage("Not a valid email")
                  }
                  firstName.isBlank() -> {
                        invokeMessage("First Name is empty")
                  }
                  !password.isValidPassword() -> {
                        invokeMessage("Password not valid")
                  }
                  password != confirmPassword -> {
                        invokeMessage("Passwords do not match")
                  }
                  else -> {

                        autoDispose(
                              repository.register(
                                    RegisterRequest(
                                          password.trim(),
                                          email.trim(),
                                          firstName.trim(),
                                          otherReasons.trim(),
                                          grade.trim(),
                                          schoolName.trim(),
                                          schoolZip.trim(),
                                          interests
                                    )
                              )
                                    .async()
                                    .doOnSubscribe {
                                          // doOnSubscribe and doFinally bracket the call. Loading
                                          // comes first, then the result message or
                                          // RegisterSuccess, and NotLoading comes last after
                                          // either success or error.
                                          pushState(AuthStates.Loading())
                                    }
                                    .doFinally {
                                          pushState(AuthStates.NotLoading())
                                    }
                                    .subscribe({ response ->
                                          if (response.code() == HttpURLConnection.HTTP_OK) {
                                                // The message is pushed before RegisterSuccess, so
                                                // the view receives the text first and then the
                                                // state that ends registration.
                                                invokeMessage("Account created! Please sign in.")
                                                pushState(AuthStates.RegisterSuccess())
                                          } else {
                                                // Every response code other than 200 gets this same
                                                // text, not just a conflict.
                                                invokeMessage("Email already exists.")
                                          }
                                    }) { throwable ->
                                          invokeMessage(throwable.localizedMessage ?: "Unknown error occurred")
                                    })

                  }
            }
      }

      /**
       * Wraps a text in ShowMessage. Every validation and registration message in this presenter
       * goes through this method.
       */
      fun invokeMessage(message: String) {
            pushState(
                  AuthStates.ShowMessage(
                        message = message
                  )
            )
      }

      override fun onViewEvent(event: AuthEvents) {
            // Only sign-in and create-account clicks are handled. Each one unpacks its event
            // fields and passes them straight to the matching method, which does all the
            // validation.
            when (event) {
                  is AuthEvents.SignInClick -> {
                        with(event) {
                              login(username, password)
                        }
                  }

                  is AuthEvents.CreateAccountClick -> {
                        with(event) {
                              createAccount(
                                    email,
                                    firstName,
                                    password,
                                    confirmPassword,
                                    schoolName,
                                    schoolZip,
                                    grade,
                                    otherReasons,
                                    interests
                              )
                        }
                  }
            }
      }
}
