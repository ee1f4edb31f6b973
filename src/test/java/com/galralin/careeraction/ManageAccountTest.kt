/*
 * Tests the manage-account screen after a fresh sign-in. It covers the loaded details, refusal of
 * a malformed email and an update that survives reopening. It also checks the password rules and
 * their effect on the saved and server-side password, and the two buttons that open web pages.
 * Each action is judged by its toast, which click() clears and then waits for.
 */
package com.galralin.careeraction

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.galralin.careeraction.data.models.LoginRequest
import com.galralin.careeraction.data.repositories.AuthRepository
import com.galralin.careeraction.shared.getSavedPassword
import com.galralin.careeraction.views.activities.ManageAccountActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class ManageAccountTest {

    /**
     * Replaced on each open(), so field() and click() act on the most recently opened screen.
     */
    private lateinit var activity: ManageAccountActivity

    /** Opens the screen and waits until the account server's details fill it. */
    private fun open() {
        activity = Robolectric.buildActivity(ManageAccountActivity::class.java).setup().get()
        waitUntil { field(R.id.txtEmail).text.isNotEmpty() }
    }

    private fun field(id: Int) = activity.findViewById<EditText>(id)

    /**
     * Clearing toasts first keeps the wait from being satisfied by an earlier toast.
     */
    private fun click(id: Int): String? {
        ShadowToast.reset()
        activity.findViewById<Button>(id).performClick()
        waitUntil { ShadowToast.getLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun accountDetailsLoadAndUpdate() {
        val email = signIn()
        open()
        // The student from signIn loads with a first name, an empty last name and the signed-in
        // email.
        assertEquals(listOf("Ada", "", email), listOf(R.id.txtFirstName, R.id.txtLastName, R.id.txtEmail).map { field(it).text.toString() })

        // Only the email is invalid, so the update is refused with the email message.
        field(R.id.txtEmail).setText("not-an-email")
        assertEquals("Please enter a valid email address", click(R.id.btnUpdateAccount))

        field(R.id.txtEmail).setText(email)
        field(R.id.txtFirstName).setText("Ada")
        field(R.id.txtLastName).setText("Lovelace")
        assertEquals("Account updated successfully", click(R.id.btnUpdateAccount))
        // Reopening loads the details again, so the new last name proves the update was stored,
        // not just left in the field.
        open()
        assertEquals("Lovelace", field(R.id.txtLastName).text.toString())
    }

    @Test
    fun passwordChangeChecksThenTakesTheNewPassword() {
        val email = signIn()
        open()
        fun change(password: String, confirm: String): String? {
            field(R.id.txtNewPassword).setText(password)
            field(R.id.txtConfirmPassword).setText(confirm)
            return click(R.id.btnUpdatePassword)
        }
        // A mismatch is reported even for two valid passwords. Four characters then fail the
        // length rule, and eight letters without a digit fail the validity rule.
        assertEquals("Passwords don't match", change("secret22", "secret23"))
        assertEquals("Password not long enough", change("abc1", "abc1"))
        assertEquals("Please enter a valid password", change("abcdefgh", "abcdefgh"))
        assertEquals("Password updated successfully", change("secret22", "secret22"))

        // The new password is saved locally, and a direct AuthRepository login with it returns the
        // same email.
        assertEquals("secret22", activity.getSavedPassword())
        assertEquals(email, AuthRepository().login(LoginRequest(email, "secret22")).blockingGet().emailAddress)
        // The old password must now be refused with 401, whether the HttpException arrives bare or
        // as the cause of another exception.
        val old = runCatching { AuthRepository().login(LoginRequest(email, "secret1")).blockingGet() }.exceptionOrNull()
        assertEquals(401, (old?.cause as? HttpException ?: old as HttpException).code())
    }

    @Test
    fun deleteAndFeedbackOpenTheirPagesInTheBrowser() {
        signIn()
        open()
        // Each click is followed by taking the intent it started, so pages keeps both in button
        // order.
        val pages = listOf(R.id.btnDeleteAccount, R.id.btnProvideFeedback).map {
            activity.findViewById<Button>(it).performClick()
            shadowOf(activity).nextStartedActivity
        }
        assertTrue(pages.all { it.action == Intent.ACTION_VIEW })
        assertEquals(listOf("https://www.calcareercenter.org/Portfolio/Profile", "https://www.calcareercenter.org/Home/contact"),
            pages.map { it.data.toString() })
    }
}
