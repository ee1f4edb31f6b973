// Stand-in for the Helium library (not served by any registry): only what the app calls.
package com.joaquimverges.helium.ui.viewdelegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.joaquimverges.helium.core.event.ViewEvent

/** A list row that inflates its layout and binds one item of type T. */
abstract class BaseRecyclerViewItem<T, E : ViewEvent>(
    @LayoutRes layoutResId: Int,
    inflater: LayoutInflater,
    parent: ViewGroup
) : RecyclerView.ViewHolder(inflater.inflate(layoutResId, parent, false)) {

    val view: View = itemView

    abstract fun bind(data: T)
}
