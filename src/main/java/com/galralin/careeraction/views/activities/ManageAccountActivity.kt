/*
 * Shows and edits the signed-in user's account. On creation it signs in again with the stored
 * username and password, and on success it stores the returned token and then fetches the account
 * to fill the name and email fields. The buttons send the edited name and email, or a new
 * password, to the repository after local checks, and two buttons open web pages in a browser.
 * Every request subscription goes into one CompositeDisposable, which is disposed when the
 * activity is destroyed. getAccount is only reached from login's success path, after the token has
 * been saved.
 */
package com.galralin.careeraction.views.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.galralin.careeraction.R
import com.galralin.careeraction.data.models.MSJCLoginRequest
import com.galralin.careeraction.data.models.MSJCToken
import com.galralin.careeraction.data.repositories.MSJCRepository
import com.galralin.careeraction.shared.CareerActionApplication
import com.galralin.careeraction.shared.getSavedPassword
import com.galralin.careeraction.shared.getSavedUsername
import com.galralin.careeraction.shared.isNetworkAvailable
import com.galralin.careeraction.shared.isValidEmail
import com.galralin.careeraction.shared.isValidPassword
import com.galralin.careeraction.shared.saveTokenMSJC
import com.galralin.careeraction.shared.savePassword
import com.joaquimverges.helium.core.util.async
import io.reactivex.disposables.CompositeDisposable
import retrofit2.HttpException
import java.net.HttpURLConnection

class ManageAccountActivity: AppCompatActivity() {
    /**
     * Application context, used only for the network checks in login and getAccount; the other
     * methods pass the activity itself.
     */
    val context: Context = CareerActionApplication.applicationContext()
    private val repository = MSJCRepository()
    // Requests still running when the screen is destroyed are disposed with it.
    private val disposables = CompositeDisposable()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_account)

        // This only starts the sign-in request and does not wait for it. The name and email fields
        // are filled later, when getAccount's response arrives, and getAccount looks them up by id
        // itself.
        login(getSavedUsername(this).toString(), getSavedPassword(this).toString())

        val firstName = findViewById<TextView>(R.id.txtFirstName)
        val lastName = findViewById<TextView>(R.id.txtLastName)
        val email = findViewById<TextView>(R.id.txtEmail)
        val newPassword = findViewById<TextView>(R.id.txtNewPassword)
        val confirmPassword = findViewById<TextView>(R.id.txtConfirmPassword)
        val btnUpdateAccount = findViewById<Button>(R.id.btnUpdateAccount)
        val btnUpdatePassword = findViewById<Button>(R.id.btnUpdatePassword)
        val btnDeleteAccount = findViewById<Button>(R.id.btnDeleteAccount)
        val btnProvideFeedback = findViewById<Button>(R.id.btnProvideFeedback)

        btnUpdateAccount.setOnClickListener {
            updateAccount(firstName.text.toString().trim(),
                lastName.text.toString().trim(),
                email.text.toString().trim())
        }

        btnUpdatePassword.setOnClickListener {
            updatePassword(newPassword.text.toString().trim(),confirmPassword.text.toString().trim())
        }

        btnDeleteAccount.setOnClickListener {
            // send user to CC website to delete account
            val browse = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.calcareercenter.org/Portfolio/Profile"))
            startActivity(browse)
        }

        btnProvideFeedback.setOnClickListener {
            // send user to CC website to provide feedback
            val browse = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.calcareercenter.org/Home/contact"))
            startActivity(browse)
        }
    }

    /**
     * Disposing first stops callbacks of requests still in flight from showing toasts or setting
     * text on a destroyed activity.
     */
    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    /**
     * Checks run in order: network, then null, then empty. Each failed check returns without
     * sending a request, and only the network failure shows a toast. A non-null token is saved
     * before getAccount is started. Every error, whether HTTP 401, any other HTTP code or a
     * non-HTTP exception, shows the same "Network Error" toast.
     */
    @SuppressLint("AutoDispose", "CheckResult")
    fun login(username: String?, password: String?) {
        val networkAvailable = isNetworkAvailable(this.context)
        if (!networkAvailable) {
            Toast.makeText(this,"No network connection available", Toast.LENGTH_LONG).show()
            return
        }
        if(username == null || password == null){
            Log.i("Dude","No userName or password")
            return
        }
        if(username.isEmpty() || password.isEmpty()){
            Log.i("Dude","username and password are empty")
            return
        }
        Log.i("Dude", "Login called and fingers crossed $username")
        disposables.add(repository.loginIntoMSJC(MSJCLoginRequest(username, password)).async().subscribe(
            { token: MSJCToken? ->
                if (token == null) {
                    Log.i("Dude","Token is null")
                } else {
                    saveTokenMSJC(CareerActionApplication.applicationContext(), token.token)
                    getAccount()
                }
            }
        ) { e: Throwable ->
            if (e is HttpException) {
                if (e.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Toast.makeText(this,"Network Error",Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this,"Network Error",Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(this,"Network Error",Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Returns silently without a network. Only HTTP 200 fills the three fields from the response
     * body. Other status codes toast "Network Error", and a thrown error toasts a different
     * message.
     */
    @SuppressLint("AutoDispose", "CheckResult")
    fun getAccount(){
        if (!isNetworkAvailable(this.context)) {
            return
        }
        disposables.add(repository.getAccount().async().subscribe(
            { response ->
                if(response.code() == HttpURLConnection.HTTP_OK){
                    findViewById<EditText>(R.id.txtFirstName).setText(response.body()!!.firstName)
                    findViewById<EditText>(R.id.txtLastName).setText(response.body()!!.lastName)
                    findViewById<EditText>(R.id.txtEmail).setText(response.body()!!.emailAddress)
                } else {
                    Toast.makeText(this,"Network Error",Toast.LENGTH_LONG).show()
                }
            },
            {
                Toast.makeText(this,"Error getting your account info",Toast.LENGTH_LONG).show()
            }
        ))
    }

    /**
     * Only the email is validated. The first and last names are sent as given, even when they are
     * empty.
     */
    @SuppressLint("AutoDispose", "CheckResult")
    fun updateAccount(firstName: String, lastName: String, emailAddress: String){
        if (!isNetworkAvailable(this)) {
            Toast.makeText(this,"Network is unavailable", Toast.LENGTH_LONG).show()
            return
        }

        // validate user inputs here
        if (!isValidEmail(emailAddress)) {
            Toast.makeText(this,"Please enter a valid email address", Toast.LENGTH_LONG).show()
            return
        }

        // Only HTTP 200 counts as success. Any other status code and any thrown error show the
        // same failure toast.
        disposables.add(repository.updateAccount(firstName, lastName, emailAddress).async().subscribe(
            { response ->
                if(response.code() == HttpURLConnection.HTTP_OK){
                    Toast.makeText(this,"Account updated successfully", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this,"Error updating account", Toast.LENGTH_LONG).show()
                }
            },
            {
                Toast.makeText(this,"Error updating account", Toast.LENGTH_LONG).show()
            }
        ))
    }

    /**
     * Checks run in this order: the two entries match, the password has at least 6 characters,
     * isValidPassword, then the network. For example, "abc12" typed twice passes the match check
     * and is rejected at length 5. Because the network is checked last, validation messages still
     * appear while offline.
     */
    @SuppressLint("AutoDispose", "CheckResult")
    fun updatePassword(newPassword: String, confirmPassword: String){
        // validate entries here
        if (newPassword != confirmPassword) {
            Toast.makeText(this,"Passwords don't match", Toast.LENGTH_LONG).show()
            return
        }

        if (newPassword.length < 6) {
            Toast.makeText(this,"Password not long enough", Toast.LENGTH_LONG).show()
            return
        }

        if (!isValidPassword(newPassword)) {
            Toast.makeText(this,"Please enter a valid password", Toast.LENGTH_LONG).show()
            return
        }

        if (!isNetworkAvailable(this)) {
            Toast.makeText(this,"Network is unavailable", Toast.LENGTH_LONG).show()
            return
        }

        // Both entries are sent, and by this point they are known to be equal.
        disposables.add(repository.updatePassword(newPassword, confirmPassword).async().subscribe(
            { response ->
                if(response.code() == HttpURLConnection.HTTP_OK){
                    // save new password
                    savePassword(newPassword)

                    Toast.makeText(this,"Password updated successfully", Toast.LENGTH_LONG).show()

                } else {
                    Toast.makeText(this,"Error updating password", Toast.LENGTH_LONG).show()
                }
            },
            {
                Toast.makeText(this,"Error updating password", Toast.LENGTH_LONG).show()
            }
        ))
    }
}
