/*
 * Shows the sign-in form by wiring a LoginViewDelegate to a new AuthPresenter; unlike the loading
 * screen, it starts no sign-in until the user acts.
 */
package com.galralin.careeraction.views.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.galralin.careeraction.presenters.AuthPresenter
import com.galralin.careeraction.views.delegates.LoginViewDelegate

class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val delegate = LoginViewDelegate(layoutInflater)
        setContentView(delegate.view)
        AuthPresenter().attachDelegate(this, delegate)
    }
}
