package com.galralin.careeraction.views.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.galralin.careeraction.presenters.AuthPresenter
import com.galralin.careeraction.views.delegates.LoadingViewDelegate

/**
 * Signs in with the saved credentials and moves on to the main screen or back to login.
 */
class LoadingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val delegate = LoadingViewDelegate(layoutInflater)
        setContentView(delegate.view)
        val presenter = AuthPresenter()
        presenter.attachDelegate(this, delegate)
        presenter.loginWithSavedCredentials()
    }
}
