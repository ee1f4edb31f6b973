/*
 * Binds a CareerField into a preview row. The helium base class supplies the inflated view, and
 * both TextViews are looked up once when the item is built. Every later bind only sets their text.
 */
package com.galralin.careeraction.views.recycleritems

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.LayoutRes

import com.galralin.careeraction.R
import com.galralin.careeraction.data.models.CareerField
import com.galralin.careeraction.events.FieldClickEvents
import com.joaquimverges.helium.ui.viewdelegate.BaseRecyclerViewItem

/**
 * One row of the preview: a field's name and its saved value.
 */
class CareerPreviewRecyclerItem(
    @LayoutRes layoutResId: Int,
    inflater: LayoutInflater,
    parent: ViewGroup
) : BaseRecyclerViewItem<CareerField, FieldClickEvents>(layoutResId, inflater, parent) {

    private val txtFieldName = view.findViewById<TextView>(R.id.txtFieldName)
    private val txtFieldValue = view.findViewById<TextView>(R.id.txtFieldValue)

    override fun bind(data: CareerField) {
        txtFieldName.text = data.fieldName
        // A null value shows as blank, so a reused row never keeps the previous field's value.
        txtFieldValue.text = data.value.orEmpty()
    }
}
