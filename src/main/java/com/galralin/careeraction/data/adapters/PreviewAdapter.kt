/*
 * Shows a read-only list of career fields, one preview row per CareerField, all with the same
 * layout.
 */
package com.galralin.careeraction.data.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.galralin.careeraction.R
import com.galralin.careeraction.data.models.CareerField
import com.galralin.careeraction.views.recycleritems.CareerPreviewRecyclerItem

class PreviewAdapter : RecyclerView.Adapter<CareerPreviewRecyclerItem>() {

    private val data = mutableListOf<CareerField>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CareerPreviewRecyclerItem {
        return CareerPreviewRecyclerItem(R.layout.item_career_preview, LayoutInflater.from(parent.context), parent)
    }

    override fun onBindViewHolder(holder: CareerPreviewRecyclerItem, position: Int) {
        holder.bind(data[position])
    }

    override fun getItemCount(): Int = data.size


    /**
     * Replaces the whole list and redraws every row. The items are added to the adapter's own
     * list, so later changes to the caller's list are not shown.
     */
    fun setItems(data: List<CareerField>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

}
