/*
 * Runs the sign-in flows through real activities under Robolectric: launch routing, manual
 * sign-in, account creation, automatic sign-in from the loading screen and sign-out. Each check
 * looks at the next screen started, the text shown or toasted, and what preferences now hold.
 * Results arrive asynchronously, so tests wait with waitUntil before reading them.
 */
package com.galralin.careeraction

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSpinner
import com.galralin.careeraction.presenters.AuthPresenter
import com.galralin.careeraction.shared.getFullName
import com.galralin.careeraction.shared.getSavedPassword
import com.galralin.careeraction.shared.getSavedUsername
import com.galralin.careeraction.shared.getToken
import com.galralin.careeraction.shared.getUserId
import com.galralin.careeraction.shared.hasSavedCredentials
import com.galralin.careeraction.shared.saveUserCredentials
import com.galralin.careeraction.states.AuthStates
import com.galralin.careeraction.views.activities.CreateAccountActivity
import com.galralin.careeraction.views.activities.LoadingActivity
import com.galralin.careeraction.views.activities.LoginActivity
import com.galralin.careeraction.views.activities.MainActivity
import com.galralin.careeraction.views.activities.SplashActivity
import com.galralin.careeraction.views.delegates.LoadingViewDelegate
import com.galralin.careeraction.views.delegates.LoginViewDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {

    @Before
    fun startServers() {
        // Only the read matters: standIn is initialised before the test body runs, and the value
        // is discarded.
        standIn
    }

    /**
     * Takes the next started intent off the shadow, so another call returns the following one, or
     * null when nothing was started.
     */
    private fun nextScreen(activity: android.app.Activity): String? =
        shadowOf(activity).nextStartedActivity?.component?.className

    /**
     * Fills both fields and clicks login through the real form, returning at once; each caller
     * waits for the outcome it expects.
     */
    private fun signInOnScreen(email: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.txtUsername).setText(email)
        activity.findViewById<EditText>(R.id.txtPassword).setText(password)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        return activity
    }

    /**
     * The result is rendered later, so the text is read only after txtMessage turns visible.
     */
    private fun message(activity: LoginActivity): String {
        val view = activity.findViewById<TextView>(R.id.txtMessage)
        waitUntil { view.visibility == View.VISIBLE }
        return view.text.toString()
    }

    @Test
    fun launchRoutesBySavedCredentials() {
        val first = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // With no credentials saved, the splash screen routes to login.
        assertEquals(LoginActivity::class.java.name, nextScreen(first))

        appContext.saveUserCredentials("someone@school.example", "secret1")
        // Once a username and password are saved, a new splash screen routes to the loading screen
        // instead.
        val second = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(LoadingActivity::class.java.name, nextScreen(second))
    }

    @Test
    fun signInSavesTheStudentAndOpensTheMainScreen() {
        val email = newStudent(firstName = "Grace")
        val activity = signInOnScreen(email, "secret1")
        // peek leaves the intent in place, so nextScreen below still finds it.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }

        assertEquals(MainActivity::class.java.name, nextScreen(activity))
        assertEquals(email, appContext.getSavedUsername())
        assertEquals("secret1", appContext.getSavedPassword())
        // Sign-in also stores a token, a positive user id and a full name expected as the first
        // name followed by a space.
        assertFalse(appContext.getToken().isNullOrEmpty())
        assertTrue(getUserId(appContext) > 0)
        assertEquals("Grace ", appContext.getFullName())
    }

    @Test
    fun signInShowsWhyItFailed() {
        val email = newStudent()
        // A blank password and a wrong one get different messages, and neither saves credentials.
        assertEquals("Username and Password cannot be blank", message(signInOnScreen(email, "")))
        assertEquals("Invalid username/password", message(signInOnScreen(email, "wrong1")))
        assertFalse(hasSavedCredentials(appContext))
        // A new delegate renders an Error without a message to check the fallback text; the login
        // screen only lends its inflater.
        val delegate = LoginViewDelegate(signInOnScreen(email, "").layoutInflater)
        delegate.render(AuthStates.Error(Throwable()))
        assertEquals("Unknown error occurred", delegate.view.findViewById<TextView>(R.id.txtMessage).text.toString())

        val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With the active network cleared, even the right password ends in the connectivity
        // message. The shadow stays cleared for the rest of this test, so this case comes last.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals("No network connection available", message(signInOnScreen(email, "secret1")))
    }

    @Test
    fun automaticSignInOpensMainOrFallsBackToLogin() {
        // A new student saved with the password the other sign-ins use is accepted and sent to the
        // main screen.
        appContext.saveUserCredentials(newStudent(), "secret1")
        val accepted = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        waitUntil { shadowOf(accepted).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, nextScreen(accepted))

        // Another student saved with a password that is not theirs is refused. The loading screen
        // returns to login and toasts the same text the form shows.
        appContext.saveUserCredentials(newStudent(), "not-the-password1")
        val refused = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        waitUntil { shadowOf(refused).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, nextScreen(refused))
        assertEquals("Invalid username/password", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loadingScreenShowsAnErrorAndReturnsToLogin() {
        // Only create runs, and a second presenter is attached to a new delegate. Pushing an Error
        // directly tests rendering alone: the throwable's message is toasted and login is started.
        val activity = Robolectric.buildActivity(LoadingActivity::class.java).create().get()
        val presenter = AuthPresenter()
        presenter.attachDelegate(activity, LoadingViewDelegate(activity.layoutInflater))
        presenter.pushState(AuthStates.Error(Throwable("Server unavailable")))
        assertEquals("Server unavailable", ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java.name, nextScreen(activity))
    }

    @Test
    fun createAccountThenSignIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<Button>(R.id.btnCreateAccount).performClick()
        // The intent the login screen started is used to build the next activity, as the system
        // would.
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(CreateAccountActivity::class.java.name, intent.component?.className)

        val controller = Robolectric.buildActivity(CreateAccountActivity::class.java, intent).setup()
        val activity = controller.get()
        val spinner = activity.findViewById<AppCompatSpinner>(R.id.spinnerGrade)
        assertEquals(activity.resources.getStringArray(R.array.grades_array).size, spinner.adapter.count)

        // Collects radio buttons from both holders in order, dropping any other child views.
        val radios = (activity.findViewById<LinearLayout>(R.id.llRadioHolder1).let { h -> (0 until h.childCount).map { h.getChildAt(it) } } +
            activity.findViewById<LinearLayout>(R.id.llRadioHolder2).let { h -> (0 until h.childCount).map { h.getChildAt(it) } })
            .filterIsInstance<RadioButton>()
        // Each of the first four gets a touch-up event; three become checked, and the fourth is
        // refused with a toast about the limit.
        radios.take(4).forEach { it.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0)) }
        assertEquals(listOf(true, true, true, false), radios.take(4).map { it.isChecked })
        assertEquals("Can't add more than three", ShadowToast.getTextOfLatestToast())

        // nanoTime keeps the address unique per run, so the first creation is not refused as a
        // duplicate.
        val email = "new${System.nanoTime()}@school.example"
        // Resets toasts so the wait sees only this click's toast, then fills all four fields,
        // clicks create and returns that toast's text. activity defaults to the first screen so
        // the last check can target a second one.
        fun submit(email: String, firstName: String, password: String, confirm: String, activity: CreateAccountActivity = controller.get()): String? {
            ShadowToast.reset()
            activity.findViewById<EditText>(R.id.txtEmail).setText(email)
            activity.findViewById<EditText>(R.id.txtFirstName).setText(firstName)
            activity.findViewById<EditText>(R.id.txtPassword).setText(password)
            activity.findViewById<EditText>(R.id.txtConfirmPassword).setText(confirm)
            activity.findViewById<Button>(R.id.btnCreateAccount).performClick()
            waitUntil { ShadowToast.getLatestToast() != null }
            return ShadowToast.getTextOfLatestToast()
        }
        // Checked in turn on one screen: a malformed email, a first name of a single space, a
        // password without a digit and a mismatched confirmation.
        assertEquals("Not a valid email", submit("not-an-email", "Alan", "secret1", "secret1"))
        assertEquals("First Name is empty", submit(email, " ", "secret1", "secret1"))
        assertEquals("Password not valid", submit(email, "Alan", "secret", "secret"))
        assertEquals("Passwords do not match", submit(email, "Alan", "secret1", "secret2"))
        assertFalse(activity.isFinishing)

        // Success toasts and finishes the screen. Signing in with the new account then saves its
        // first name followed by a space.
        assertEquals("Account created! Please sign in.", submit(email, "Alan", "secret1", "secret1"))
        assertTrue(activity.isFinishing)
        signIn(email, "secret1")
        assertEquals("Alan ", appContext.getFullName())

        // A second screen given the same email gets the duplicate message, showing the account was
        // really created.
        val again = Robolectric.buildActivity(CreateAccountActivity::class.java).setup().get()
        assertEquals("Email already exists.", submit(email, "Alan", "secret1", "secret1", again))
    }

    @Test
    fun signOutClearsCredentialsAndReturnsToLogin() {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The popup's listener is called with the sign-out item directly, as a tap would. The
        // confirm dialog's positive button then starts sign-out.
        main.findViewById<View>(R.id.btnInfo).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.menu_option_sign_out))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Clearing may finish after the click returns, so the test waits for the credentials to go
        // before checking the token and the next screen.
        waitUntil { !hasSavedCredentials(appContext) }
        assertTrue(appContext.getToken().isNullOrEmpty())
        assertEquals(LoginActivity::class.java.name, nextScreen(main))
    }
}
