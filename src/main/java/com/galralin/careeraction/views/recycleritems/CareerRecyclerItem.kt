/*
 * Shows one career entry as a RecyclerView row with up to four editable values, a title, a
 * description, an info text and an optional link button, and turns user actions into
 * FieldClickEvents pushed to an optional PublishSubject. bind stores the DTO, picks the title from
 * viewType and fills the edit boxes. It then runs bindValues (status icon, unsaved label, bottom
 * margin), setClickListeners, setAccessibilityDelegates and setVisibility, in that order. The four
 * text watchers are attached only while the row is expanded. They report an edit only when the
 * edited box has focus and its text differs from the stored value.
 */
package com.galralin.careeraction.views.recycleritems

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

import com.galralin.careeraction.R
import com.galralin.careeraction.data.models.MultipleCareerFieldDTO
import com.galralin.careeraction.events.FieldClickEvents
import com.galralin.careeraction.shared.convertDpToPixel
import com.galralin.careeraction.shared.sendAccessibilityAnnoucement
import com.galralin.careeraction.shared.setVisibleOrGone
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.joaquimverges.helium.ui.viewdelegate.BaseRecyclerViewItem

import io.reactivex.subjects.PublishSubject

/**
 * Views are looked up once per holder. The value boxes, description, info and link button are
 * typed nullable so that a layout lacking them leaves them null, and every use of them goes
 * through ?.
 */
class CareerRecyclerItem(
    @LayoutRes layoutResId: Int,
    inflater: LayoutInflater,
    parent: ViewGroup
) : BaseRecyclerViewItem<MultipleCareerFieldDTO, FieldClickEvents>(layoutResId, inflater, parent) {

    private val clHolder = view.findViewById<LinearLayout>(R.id.clHolder)
    private val txtFieldName = view.findViewById<TextView>(R.id.txtFieldName)
    private val btnClose = view.findViewById<FloatingActionButton>(R.id.btnClose)
    private val btnSave = view.findViewById<FloatingActionButton>(R.id.btnSave)
    private val imgFulfilled = view.findViewById<ImageView>(R.id.imgFulfilled)
    private val txtUnsaved = view.findViewById<TextView>(R.id.txtUnsavedChanges)

    private var txtFieldValue1 = view.findViewById<EditText?>(R.id.txtFieldValue1)
    private var txtFieldValue2 = view.findViewById<EditText?>(R.id.txtFieldValue2)
    private var txtFieldValue3 = view.findViewById<EditText?>(R.id.txtFieldValue3)
    private var txtFieldValue4 = view.findViewById<EditText?>(R.id.txtFieldValue4)

    private var txtFieldDescription = view.findViewById<TextView?>(R.id.txtFieldDescription)
    private var txtFieldInfo = view.findViewById<TextView?>(R.id.txtFieldInfo)
    private var btnCareerZone = view.findViewById<Button?>(R.id.btnCareerZone)

    /**
     * Set by bind before anything else runs. Click listeners and text watchers read it when the
     * event happens, so they always see the most recently bound DTO.
     */
    private lateinit var data: MultipleCareerFieldDTO

    /**
     * Assigned from outside. While it is null, invokeEvent drops every event without error.
     */
    var publishSubject: PublishSubject<FieldClickEvents>? = null


    private fun invokeEvent(e: FieldClickEvents) {
        publishSubject?.onNext(e)
    }


    override fun bind(data: MultipleCareerFieldDTO) {
        this.data = data
        // Only viewType 1 takes its title from the data. Any value other than 1, 2 or 3 falls
        // through to "Related Experiences". The title must be set first because the content
        // descriptions here and in bindValues read txtFieldName.text.
        if (this.data.viewType == 1) {
            txtFieldName.text = this.data.careerField1?.fieldName
        } else if (this.data.viewType == 2) {
            txtFieldName.text = "Supporters"
        } else if (this.data.viewType == 3) {
            txtFieldName.text = "Future Experiences"
        } else {
            txtFieldName.text = "Related Experiences"
        }




        // A missing field or a null value leaves the box empty.
        txtFieldValue1?.setText(this.data.careerField1?.value ?: "")
        txtFieldValue2?.setText(this.data.careerField2?.value ?: "")
        txtFieldValue3?.setText(this.data.careerField3?.value ?: "")
        txtFieldValue4?.setText(this.data.careerField4?.value ?: "")

        // Puts the cursor after the last character. For example, a value "Nurse" gives selection
        // 5, and a null value gives 0, matching the empty text set above.
        txtFieldValue1?.setSelection(this.data.careerField1?.value?.length ?: 0)
        txtFieldValue2?.setSelection(this.data.careerField2?.value?.length ?: 0)
        txtFieldValue3?.setSelection(this.data.careerField3?.value?.length ?: 0)
        txtFieldValue4?.setSelection(this.data.careerField4?.value?.length ?: 0)

        // bindValues later overwrites this with data.fieldDescription, so that value is the one
        // left showing.
        txtFieldDescription?.text = this.data.careerField1?.fieldDescription

        // The closed state adds a 1-based position, so adapterPosition 0 is read out as 1. The
        // expanded state uses the title alone.
        if (this.data.isExpanded) {
            txtFieldName.contentDescription = itemView.context.getString(R.string.field_item_content_description_expanded_state, txtFieldName.text.toString())
        } else {
            txtFieldName.contentDescription = itemView.context.getString(R.string.field_item_content_description_closed_state, adapterPosition + 1, txtFieldName.text.toString())
        }


        // setVisibility runs after the boxes are filled, so watchers are attached only once the
        // bound text is in place.
        bindValues()
        setClickListeners()
        setAccessibilityDelegates()
        setVisibility(clHolder, this.data.isExpanded)

        // Both descriptions embed the title, so they follow whichever title branch was chosen
        // above.
        btnClose.contentDescription = btnClose.context.getString(R.string.close_button_content_description, txtFieldName.text.toString())
        btnSave.contentDescription = btnSave.context.getString(R.string.save_button_content_decription, txtFieldName.text.toString())
    }


    private fun setAccessibilityDelegates() {
        // Indexes 0 to 2 map to boxes 1 to 3, and every index from 3 upward maps to box 4. A list
        // of six entries therefore sets box 4's delegate three times, and the last one wins. An
        // empty list sets no delegate and leaves any from an earlier bind in place.
        for (i in 0 until data.careerFields.size) {
            when (i) {
                0 -> {
                    // The text is captured now, at bind time. Until the next bind, the spoken
                    // value is the bound text, not what the user has typed since.
                    val valueText = txtFieldValue1?.text.toString()
                    txtFieldValue1?.setAccessibilityDelegate(object : View.AccessibilityDelegate() {
                        override fun onInitializeAccessibilityNodeInfo(host: View?, info: AccessibilityNodeInfo?) {
                            super.onInitializeAccessibilityNodeInfo(host, info)
                            // For example, "Nurse" yields ", the current value is, Nurse", and an
                            // empty box yields the empty-field phrase instead.
                            var moreInfo = ", the current value is, $valueText"
                            if (valueText.isEmpty()) {
                                moreInfo = ", this field is currently empty"
                            }
                            // Replaces the node text that super just set, so a screen reader
                            // speaks this sentence rather than the raw box contents.
                            info?.text = "You have clicked the edit box to $moreInfo"
                        }
                    })

                }
                1 -> {
                    val valueText = txtFieldValue2?.text.toString()
                    txtFieldValue2?.setAccessibilityDelegate(object : View.AccessibilityDelegate() {
                        override fun onInitializeAccessibilityNodeInfo(host: View?, info: AccessibilityNodeInfo?) {
                            super.onInitializeAccessibilityNodeInfo(host, info)
                            var moreInfo = ", the current value is, $valueText"
                            if (valueText.isEmpty()) {
                                moreInfo = ", this field is currently empty"
                            }
                            info?.text = "You have clicked the edit box to $moreInfo"
                        }
                    })

                }
                2 -> {
                    val valueText = txtFieldValue3?.text.toString()
                    txtFieldValue3?.setAccessibilityDelegate(object : View.AccessibilityDelegate() {
                        override fun onInitializeAccessibilityNodeInfo(host: View?, info: AccessibilityNodeInfo?) {
                            super.onInitializeAccessibilityNodeInfo(host, info)
                            var moreInfo = ", the current value is, $valueText"
                            if (valueText.isEmpty()) {
                                moreInfo = ", this field is currently empty"
                            }
                            info?.text = "You have clicked the edit box to $moreInfo"
                        }
                    })

                }
                else -> {
                    // Same delegate as box 1, applied to box 4 for index 3 and every higher index.
                    val valueText = txtFieldValue4?.text.toString()
                    txtFieldValue4?.setAccessibilityDelegate(object : View.AccessibilityDelegate() {
                        override fun onInitializeAccessibilityNodeInfo(host: View?, info: AccessibilityNodeInfo?) {
                            super.onInitializeAccessibilityNodeInfo(host, info)
                            var moreInfo = ", the current value is, $valueText"
                            if (valueText.isEmpty()) {
                                moreInfo = ", this field is currently empty"
                            }
                            info?.text = "You have clicked the edit box to $moreInfo"
                        }
                    })

                }
            }
        }
    }


    private fun bindValues() {
        // true when the first field without a value is a non-null entry
        var hasEmptyField = false

        // Stops at the first entry that is null or has a null or blank value. For example, entries
        // [value "x", null, value " "] stop at index 1 and leave the flag false, so the fulfilled
        // icon shows. Entries [value "x", value " "] stop at index 1 with the flag true.
        for (index in data.careerFields.indices) {
            val field = data.careerFields[index]
            if (field?.value.isNullOrBlank()) {
                hasEmptyField = field != null
                break
            }
        }


        // Overwrites the description taken from careerField1 in bind.
        txtFieldDescription?.text = data.fieldDescription
        txtFieldInfo?.text = data.fieldInfo




        // Only shows or hides the button: the text watchers and the expansion announcement follow
        // clHolder alone.
        btnCareerZone?.setVisibleOrGone(data.shouldShowButton)
        // Text and caps are set even when the button is gone, so they are already correct if a
        // later bind shows it.
        btnCareerZone?.text = data.buttonText
        btnCareerZone?.isAllCaps = false

        // Unsaved wins over everything else: it shows the warning icon and the label. Saved rows
        // choose between the unfulfilled and fulfilled icons. INVISIBLE hides the label but keeps
        // its space in the layout.
        if (!data.isSaved) {
            imgFulfilled.contentDescription = imgFulfilled.context.getString(R.string.unsaved_changes_description, txtFieldName.text.toString())
            imgFulfilled.setImageResource(R.drawable.ic_warning)
            txtUnsaved.visibility = View.VISIBLE
        } else {
            if (hasEmptyField) {
                imgFulfilled.contentDescription = imgFulfilled.context.getString(R.string.unfulfilled_content_description, txtFieldName.text.toString())
                imgFulfilled.setImageResource(R.drawable.ic_check_circle_unfulfilled)
                txtUnsaved.visibility = View.INVISIBLE
            } else {
                imgFulfilled.setImageResource(R.drawable.ic_check_circle_fulfilled)
                imgFulfilled.contentDescription = imgFulfilled.context.getString(R.string.fulfilled_content_description, txtFieldName.text.toString())
                txtUnsaved.visibility = View.INVISIBLE
            }
        }
        // larger bottom margin for the item at position 10, the default margin otherwise
        val margin = if (adapterPosition == 10) convertDpToPixel(itemView.context, 54) else convertDpToPixel(itemView.context, 8)

        // Assumes the item view carries RecyclerView.LayoutParams. The margin is reassigned on
        // every bind, so a recycled holder that moves away from position 10 returns to 8 dp.
        val layoutParams = (itemView.layoutParams as RecyclerView.LayoutParams)

        layoutParams.bottomMargin = margin
        itemView.layoutParams = layoutParams
    }


    private fun setClickListeners() {

        // Reads btnLinkUrl at click time, so a rebind with a new DTO changes the link without
        // re-registering the listener.
        btnCareerZone?.setOnClickListener {
            val link = data.btnLinkUrl
            invokeEvent(
                FieldClickEvents.VisitCareerZoneClick(link)
            )
        }


        // Carries the whole bound DTO and the row position at the moment of the click.
        btnSave.setOnClickListener {
            invokeEvent(
                FieldClickEvents.SaveClick(data, adapterPosition)
            )
        }

        // Sends the same event as tapping the title. The "closed" announcement is always made
        // here.
        btnClose.setOnClickListener {
            invokeEvent(
                FieldClickEvents.FieldClick(txtFieldName, adapterPosition)
            )

            sendAccessibilityAnnoucement(view.context, txtFieldName.text.toString() + " has been closed")
        }

        // The announcement depends on isExpanded of the bound DTO as read at tap time, before any
        // rebind that the event may cause.
        txtFieldName.setOnClickListener {
            invokeEvent(
                FieldClickEvents.FieldClick(txtFieldName, adapterPosition)
            )

            if (!data.isExpanded) {
                sendAccessibilityAnnoucement(view.context, txtFieldName.text.toString() + " has been closed")
            }
        }
    }

    /**
     * Besides showing or hiding the target, this adds the four text watchers when visible and
     * removes them when hidden. Each watcher is removed before it is added, so a rebind of an
     * expanded item keeps one copy. It also announces an expansion whenever the target is shown.
     */
    private fun setVisibility(target: View, isVisible: Boolean) {
        if (isVisible) {
            // Watcher handling after this line is covered by the KDoc.
            target.visibility = View.VISIBLE

            txtFieldValue1?.removeTextChangedListener(textWatcher1)
            txtFieldValue2?.removeTextChangedListener(textWatcher2)
            txtFieldValue3?.removeTextChangedListener(textWatcher3)
            txtFieldValue4?.removeTextChangedListener(textWatcher4)
            txtFieldValue1?.addTextChangedListener(textWatcher1)
            txtFieldValue2?.addTextChangedListener(textWatcher2)
            txtFieldValue3?.addTextChangedListener(textWatcher3)
            txtFieldValue4?.addTextChangedListener(textWatcher4)

            sendAccessibilityAnnoucement(view.context, txtFieldName.text.toString() + " has been expanded,  now click below to add or edit this field.")

        } else {
            // GONE removes the section from layout, so the row shrinks rather than leaving a blank
            // gap.
            target.visibility = View.GONE

            txtFieldValue1?.removeTextChangedListener(textWatcher1)
            txtFieldValue2?.removeTextChangedListener(textWatcher2)
            txtFieldValue3?.removeTextChangedListener(textWatcher3)
            txtFieldValue4?.removeTextChangedListener(textWatcher4)
        }
    }

    /**
     * Property initialisers run during construction, so all four watchers exist before any bind
     * can call setVisibility.
     */
    private val textWatcher1 = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // The focus check skips text set from code on an unfocused box, such as setText in
            // bind, so only typing into the focused box is reported.
            if (txtFieldValue1?.hasFocus() == true) {
                val textValue = s.toString()
                val existingValue = data.careerField1?.value

                // Compared with the value from the last bind. For example, a stored "Nurse" and a
                // typed "Nurses" send TextChange("Nurses", position, 1), where the last argument
                // names careerField1.
                if (textValue != existingValue) {
                    invokeEvent(
                        FieldClickEvents.TextChange(textValue, adapterPosition, 1)
                    )
                }
            }
        }
    }

    private val textWatcher2 = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun afterTextChanged(s: Editable?) {


        }

        // Same rules as textWatcher1, for box 2 and careerField2, reported with field number 2.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (txtFieldValue2?.hasFocus() == true) {
                val textValue = s.toString()
                val existingValue = data.careerField2?.value

                if (textValue != existingValue) {
                    invokeEvent(
                        FieldClickEvents.TextChange(textValue, adapterPosition, 2)

                    )
                }
            }
        }
    }

    private val textWatcher3 = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun afterTextChanged(s: Editable?) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Same rules as textWatcher1, for box 3 and careerField3, reported with field number
            // 3.
            if (txtFieldValue3?.hasFocus() == true) {
                val textValue = s.toString()
                val existingValue = data.careerField3?.value

                if (textValue != existingValue) {
                    invokeEvent(
                        FieldClickEvents.TextChange(textValue, adapterPosition, 3)
                    )
                }
            }
        }
    }

    private val textWatcher4 = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun afterTextChanged(s: Editable?) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Same rules as textWatcher1, for box 4 and careerField4, reported with field number
            // 4.
            if (txtFieldValue4?.hasFocus() == true) {
                val textValue = s.toString()
                val existingValue = data.careerField4?.value

                if (textValue != existingValue) {
                    invokeEvent(
                        FieldClickEvents.TextChange(textValue, adapterPosition, 4)
                    )
                }
            }
        }
    }
}
