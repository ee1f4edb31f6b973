/*
 * Builds and drives the login screen: it binds the views of the inflated layout, turns the login
 * button into a sign-in event carrying the typed credentials, and opens account creation directly.
 * While it is being constructed it places the logo below the action-bar height, fades in the stock
 * image and the content, and 500 ms later moves the logo's top under the content with an animated
 * constraint change. render first clears the progress bar and message, then shows whichever the
 * state calls for. A successful login starts the main screen in a fresh task, which needs the
 * context to be an Activity.
 */
package com.galralin.careeraction.views.delegates

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.TransitionManager

import com.galralin.careeraction.R
import com.galralin.careeraction.events.AuthEvents
import com.galralin.careeraction.states.AuthStates
import com.galralin.careeraction.views.activities.CreateAccountActivity
import com.galralin.careeraction.views.activities.MainActivity
import com.joaquimverges.helium.core.viewdelegate.BaseViewDelegate

class LoginViewDelegate(inflater: LayoutInflater, @LayoutRes layoutResId: Int = R.layout.activity_login) : BaseViewDelegate<AuthStates, AuthEvents>(layoutResId, inflater, null, false) {

    /**
     * Each lookup happens once, during construction, so every ID must exist in the layout given as
     * layoutResId.
     */
    private val constraintLayout: ConstraintLayout = view.findViewById(R.id.constraintLayout)
    private val txtUsername: TextView = view.findViewById(R.id.txtUsername)
    private val txtPassword: TextView = view.findViewById(R.id.txtPassword)
    private val txtMessage: TextView =  view.findViewById(R.id.txtMessage)
    private val btnLogin: Button = view.findViewById(R.id.btnLogin)
    private val btnCreateAccount: Button = view.findViewById(R.id.btnCreateAccount)
    private val progress: ProgressBar = view.findViewById(R.id.progress)
    private val imgLogo: ImageView = view.findViewById(R.id.imgLogo)
    private val imgStock: ImageView = view.findViewById(R.id.imgStock)
    private val llContent: LinearLayout = view.findViewById(R.id.llContent)

    init {
        // Both fields are read when the button is clicked, so the event carries the current text
        // unchanged and unchecked.
        btnLogin.setOnClickListener { pushEvent(
                AuthEvents.SignInClick(txtUsername.text.toString(),
                txtPassword.text.toString()))
        }

        btnCreateAccount.setOnClickListener {
            val intent = Intent(context, CreateAccountActivity::class.java)
            context.startActivity(intent)
        }

        with(context) {
            // Resolves the theme's action bar height; if the attribute is missing, the 0f default
            // gives a zero margin.
            val tv = theme.obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))
            val actionBarSize = tv.getDimension(0, 0f).toInt()
            // TypedArray instances are pooled, so it is recycled once the value has been read.
            tv.recycle()

            (imgLogo.layoutParams as ConstraintLayout.LayoutParams).apply {
                // For example, a 112 px action bar gives 112 * 0.83 = 92.96, truncated to 92 px.
                topMargin = (actionBarSize * 0.83).toInt()
                // The params are assigned back so that the view requests a new layout with the
                // margin.
                imgLogo.layoutParams = this
            }

            // Both fades share a 750 ms delay and an 850 ms duration, so the image and the content
            // finish together about 1.6 s after construction.
            imgStock.animate()
                    .alpha(1.0f)
                    .setStartDelay(750)
                    .setDuration(850)


            llContent.animate()
                    .alpha(1.0f)
                    .setStartDelay(750)
                    .setDuration(850)
        }

        // Run 500ms later: attach the logo's top to the bottom of the content
        Handler().postDelayed({
            // The clone copies the live constraints, so only the logo's top anchor changes;
            // beginDelayedTransition has to run before applyTo so that the jump is animated.
            ConstraintSet().run {
                clone(constraintLayout)
                clear(R.id.imgLogo, ConstraintSet.TOP)
                connect(R.id.imgLogo, ConstraintSet.TOP, R.id.llContent, ConstraintSet.BOTTOM)
                TransitionManager
                        .beginDelayedTransition(constraintLayout)
                applyTo(constraintLayout)
            }
        }, 500)
    }

     override fun render(viewState: AuthStates) {
         // Both indicators are reset for every state, so, for example, moving from Loading to
         // Error hides the spinner.
         progress.setVisible(false)
         txtMessage.setVisible(false)

         when (viewState) {
             is AuthStates.Loading -> progress.setVisible(true)
             is AuthStates.ShowMessage -> showMessage(viewState.message)
             is AuthStates.Unauthorized -> showMessage("Invalid username/password")
             is AuthStates.Error -> showMessage(viewState.error.message ?: "Unknown error occurred")
             is AuthStates.LoginSuccess -> goToMain()
             else -> {}
         }
    }

    private fun View.setVisible(value: Boolean) {
        // INVISIBLE rather than GONE keeps the view's space, so the layout doesn't shift.
        visibility = if (value) View.VISIBLE else View.INVISIBLE
    }

    private fun showMessage(message: String) {
        txtMessage.text = message
        txtMessage.setVisible(true)
    }

    private fun goToMain() {
        // The cast below throws if the context is not an Activity, even though the main screen has
        // already been started by then.
        with(context) {
            val intent = Intent(this, MainActivity::class.java)
            intent.run {
                // CLEAR_TASK together with NEW_TASK removes the existing task, so Back cannot
                // return to login.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            startActivity(intent)

            (this as Activity).overridePendingTransition(
                    android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }
}
