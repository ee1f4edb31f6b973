/*
 * Feeds a RecyclerView with career-field rows, picking one of four layouts from each row's
 * viewType and giving every bound holder the shared click subject. Screens load a list through
 * setItems, then change single rows by position. Text, saved state and expanded state are changed
 * on the stored DTO, and only that row is redrawn. Every position-based method expects pos in 0
 * until itemCount.
 */
package com.galralin.careeraction.data.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.galralin.careeraction.R
import com.galralin.careeraction.data.models.MultipleCareerFieldDTO
import com.galralin.careeraction.events.FieldClickEvents
import com.galralin.careeraction.views.recycleritems.CareerRecyclerItem

import io.reactivex.subjects.PublishSubject

class CareerFieldAdapter(val publishSubject: PublishSubject<FieldClickEvents>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val data = mutableListOf<MultipleCareerFieldDTO>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Types 1 to 3 each get their own layout; 4 and any other value fall back to
        // item_field_four.
        return when (viewType) {
            1 -> CareerRecyclerItem(R.layout.item_field_one, LayoutInflater.from(parent.context), parent)
            2 -> CareerRecyclerItem(R.layout.item_field_two, LayoutInflater.from(parent.context), parent)
            3 -> CareerRecyclerItem(R.layout.item_field_three, LayoutInflater.from(parent.context), parent)
            else -> CareerRecyclerItem(R.layout.item_field_four, LayoutInflater.from(parent.context), parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every holder created above is a CareerRecyclerItem, so the cast holds. The subject is
        // set again on each bind because holders are recycled.
        val careerHolder = holder as CareerRecyclerItem
        careerHolder.publishSubject = publishSubject
        careerHolder.bind(data[position])
    }

    override fun getItemViewType(position: Int): Int = data[position].viewType

    override fun getItemCount(): Int = data.size


    fun setItems(data: List<MultipleCareerFieldDTO>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * careerFieldPos picks the field that gets the text, e.g. 3 writes careerField3. A null field
     * or a number outside 1 to 4 leaves every value unchanged, but the row is still marked
     * unsaved.
     */
    fun setValue(value: String, pos: Int, careerFieldPos: Int) {
        when (careerFieldPos) {
            1 -> data[pos].careerField1?.value = value
            2 -> data[pos].careerField2?.value = value
            3 -> data[pos].careerField3?.value = value
            4 -> data[pos].careerField4?.value = value
        }
        setUnsaved(pos)
    }

    /**
     * Redraws only on a change from saved to unsaved, so repeated edits to one row cause a single
     * refresh.
     */
    fun setUnsaved(pos: Int) {
        if (!data[pos].isSaved) return
        data[pos].isSaved = false
        notifyItemChanged(pos)
    }

    fun setSaved(pos: Int) {
        if (data[pos].isSaved) return
        data[pos].isSaved = true
        notifyItemChanged(pos)
    }

    /**
     * Each call flips the row's state and redraws that row.
     */
    fun toggleExpanded(pos: Int) {
        if (data[pos].isExpanded)
            setCollapsed(pos)
        else
            setExpanded(pos)
    }

    fun setExpanded(pos: Int) {
        data[pos].isExpanded = true
        notifyItemChanged(pos)
    }

    fun setCollapsed(pos: Int) {
        data[pos].isExpanded = false
        notifyItemChanged(pos)
    }
}
