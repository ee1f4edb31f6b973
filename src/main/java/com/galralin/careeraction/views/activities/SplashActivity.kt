/*
 * Routes the user at launch without showing a layout. It opens LoadingActivity when credentials
 * are saved and LoginActivity otherwise. Each path calls finish, so pressing back from the next
 * screen does not return here.
 */
package com.galralin.careeraction.views.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.galralin.careeraction.shared.hasSavedCredentials

class SplashActivity : AppCompatActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // check credentials and start appropriate activity
        if (hasSavedCredentials(this)) {
            goToAutomaticSignIn()
        } else {
            goToLogin()
        }
    }

    private fun goToLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun goToAutomaticSignIn() {
        val intent = Intent(this, LoadingActivity::class.java)
        startActivity(intent)
        finish()
    }


}
