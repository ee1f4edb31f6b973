/*
 * Hosts the account-creation form: the delegate inflates and owns the view, and a new
 * AuthPresenter is attached to that delegate with this activity.
 */
package com.galralin.careeraction.views.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.galralin.careeraction.presenters.AuthPresenter
import com.galralin.careeraction.views.delegates.CreateAccountViewDelegate

class CreateAccountActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val delegate = CreateAccountViewDelegate(layoutInflater)
        setContentView(delegate.view)
        AuthPresenter().attachDelegate(this, delegate)
    }
}
