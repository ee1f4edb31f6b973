/*
 * Shows the splash screen and routes the user on from the AuthStates of automatic sign-in.
 * LoginSuccess opens MainActivity; Error and Unauthorized show a toast and open LoginActivity.
 * Both routes clear the task and fade between screens. At construction the logo is pushed down by
 * a share of the theme's action bar height.
 */
package com.galralin.careeraction.views.delegates

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.Toast

import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout

import com.galralin.careeraction.R
import com.galralin.careeraction.events.AuthEvents
import com.galralin.careeraction.shared.sendAccessibilityAnnoucement
import com.galralin.careeraction.states.AuthStates
import com.galralin.careeraction.views.activities.LoginActivity
import com.galralin.careeraction.views.activities.MainActivity
import com.joaquimverges.helium.core.viewdelegate.BaseViewDelegate

/**
 * layoutResId defaults to R.layout.activity_loading, which must hold imgLogo as a direct child of
 * a ConstraintLayout.
 */
class LoadingViewDelegate(
        inflater: LayoutInflater,
        @LayoutRes layoutResId: Int = R.layout.activity_loading)

    :

    BaseViewDelegate<AuthStates, AuthEvents>(layoutResId, inflater) {


    private val imgLogo : ImageView = view.findViewById(R.id.imgLogo)


    init {
        // Add top margin to logo

        val typedArray = context.theme.obtainStyledAttributes(
            intArrayOf(android.R.attr.actionBarSize)
        )
        // Falls back to 0, and so no margin, if the theme has no actionBarSize; the TypedArray is
        // recycled once the value is read.
        val actionBarSize = typedArray.getDimension(0, 0f).toInt()
        typedArray.recycle()


        val props = imgLogo.getLayoutParams() as ConstraintLayout.LayoutParams;
        // Takes 83 percent of the bar height, truncated: a 168 px bar gives a 139 px margin.
        props.topMargin = (actionBarSize * 0.83).toInt();
        imgLogo.setLayoutParams(props);
    }

    /**
     * Any other state is ignored, so the splash stays up until one of these three arrives.
     */
    override fun render(viewState: AuthStates) {
        when (viewState) {
            is AuthStates.LoginSuccess -> {
                goToMain()
            }
            is AuthStates.Error -> {
                Toast.makeText(context, viewState.error.message, Toast.LENGTH_SHORT).show()
                goToLogin()
            }
            is AuthStates.Unauthorized -> {
                Toast.makeText(context, "Invalid username/password", Toast.LENGTH_SHORT).show()
                goToLogin()
            }
            else -> {
            }
        }
    }

    /**
     * CLEAR_TASK removes the splash from the back stack; overridePendingTransition must come right
     * after startActivity and needs context to be an Activity.
     */
    private fun goToLogin() {
        val intent = Intent(context, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
        (context as Activity).overridePendingTransition(
                android.R.anim.fade_in,
                android.R.anim.fade_out
        )
        context.sendAccessibilityAnnoucement("Automatic sign in failed")
    }

    private fun goToMain() {
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
        (context as Activity).overridePendingTransition(
                android.R.anim.fade_in,
                android.R.anim.fade_out
        )
    }

}
