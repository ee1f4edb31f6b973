/*
 * Renders an account-creation screen and turns its input into one registration event for the
 * presenter, through the Helium view-delegate base class. The constructor fills the grade spinner
 * and wires the submit button and the topic radio buttons. A touch handler keeps the chosen topics
 * in a shared list, and the submit handler sends that list along with the form fields. Incoming
 * auth states show or hide a progress bar, show a toast, or close the screen.
 */
package com.galralin.careeraction.views.delegates

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.view.children
import com.galralin.careeraction.R
import com.galralin.careeraction.events.AuthEvents
import com.galralin.careeraction.shared.setVisibleOrGone
import com.galralin.careeraction.states.AuthStates
import com.joaquimverges.helium.core.viewdelegate.BaseViewDelegate

class CreateAccountViewDelegate(
    inflater: LayoutInflater,
    @LayoutRes layoutResId: Int = R.layout.activity_create_account
) : BaseViewDelegate<AuthStates, AuthEvents>(layoutResId, inflater) {

    /**
     * Topic labels in the order they were chosen; the touch handler keeps this list at three
     * entries or fewer.
     */
    private val interests = mutableListOf<String>()
    /**
     * The submit handler reads the selected grade from this adapter, so it has to be the adapter
     * set on the spinner.
     */
    private var adapter: ArrayAdapter<CharSequence>

    //initializes the UI
    init {
        adapter = ArrayAdapter.createFromResource(
            context,
            R.array.grades_array,
            android.R.layout.simple_spinner_item
        ).also { adapter ->
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            view.findViewById<AppCompatSpinner>(R.id.spinnerGrade).adapter = adapter
        }
        view.findViewById<Button>(R.id.btnCreateAccount).setOnClickListener {
            createAccount()
        }
        // Each child of both radio holders gets the same touch handler, so the three-topic limit
        // counts picks from both groups together.
        view.findViewById<LinearLayout>(R.id.llRadioHolder1).children.forEach { v ->
            v.setOnTouchListener { view, motionEvent ->
                radioListener(view, motionEvent)
            }
        }
        view.findViewById<LinearLayout>(R.id.llRadioHolder2).children.forEach { v ->
            v.setOnTouchListener { view, motionEvent ->
                radioListener(view, motionEvent)
            }
        }
    }

    //Does not let the user choose more or equal to 4 radio button/topic
    //Sets an action if the user select or deselect a topic
    //Updates the topic list
    fun radioListener(view: View, event: MotionEvent): Boolean {
        // Returning true for a RadioButton consumes the touch, so the button's own toggle never
        // runs and the checked state changes only here; any other child returns false.
        if (view is RadioButton) {
            // Only the finger lifting acts, so one tap toggles a topic once.
            if (event.action == MotionEvent.ACTION_UP) {
                if (view.isChecked) {
                    interests.remove(view.text.toString())
                    view.isChecked = false
                } else {
                    // With three topics already chosen, tapping a fourth unchecked topic leaves it
                    // unchecked and shows a toast.
                    if (interests.size < 3) {
                        interests.add(view.text.toString())
                        view.isChecked = true
                    } else {
                        showMessage("Can't add more than three")
                    }
                }
            }
            // Event handled
            return true
        }
        // Event not handled
        return false
    }

    /**
     * renders the state of the view
     */
    override fun render(viewState: AuthStates) {
        // Any state not listed here leaves the screen unchanged.
        if (viewState is AuthStates.Loading) {
            view.findViewById<ProgressBar>(R.id.progressBar).setVisibleOrGone(true)
        }
        else if (viewState is AuthStates.NotLoading) {
            view.findViewById<ProgressBar>(R.id.progressBar).setVisibleOrGone(false)
        }
        else if (viewState is AuthStates.ShowMessage) {
            // Finishing on success casts the context, so this delegate must be inflated inside an
            // AppCompatActivity.
            showMessage(viewState.message)
        }
        else if (viewState is AuthStates.RegisterSuccess) {
            (context as AppCompatActivity).finish()
        }
    }
    /**
     * shows message on the UI
     */
    private fun showMessage(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * create an event when button is clicked
     */
    private fun createAccount() {
        // A spinner item such as "Grade 9" becomes "9"; if no item is found, the grade falls back
        // to "Other".
        val grade = (adapter.getItem(
            view.findViewById<AppCompatSpinner>(R.id.spinnerGrade).selectedItemPosition))?.toString()?.replace("Grade ", "")

        // The fields go in the order the event's constructor expects, so reordering them would
        // swap values such as the password and its confirmation.
        pushEvent(
            AuthEvents.CreateAccountClick(
                view.findViewById<EditText>(R.id.txtEmail).text.toString(),
                view.findViewById<EditText>(R.id.txtFirstName).text.toString(),
                view.findViewById<EditText>(R.id.txtPassword).text.toString(),
                view.findViewById<EditText>(R.id.txtConfirmPassword).text.toString(),
                view.findViewById<EditText>(R.id.txtSchoolName).text.toString(),
                view.findViewById<EditText>(R.id.txtSchoolZipCode).text.toString(),
                grade?: "Other",
                view.findViewById<EditText>(R.id.txtOtherReasons).text.toString(),
                interests
            )
        )
    }

}
