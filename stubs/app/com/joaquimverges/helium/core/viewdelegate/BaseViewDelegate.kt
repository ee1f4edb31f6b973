// Stand-in for the Helium library (not served by any registry): only what the app calls.
package com.joaquimverges.helium.core.viewdelegate

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.joaquimverges.helium.core.event.ViewEvent
import com.joaquimverges.helium.core.state.ViewState
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Inflates a layout, renders states into it and sends the user's events out of observer().
 */
abstract class BaseViewDelegate<S : ViewState, E : ViewEvent>(
    @LayoutRes layoutResId: Int,
    inflater: LayoutInflater,
    container: ViewGroup? = null,
    addToContainer: Boolean = false
) {
    val view: View = inflater.inflate(layoutResId, container, addToContainer)
    val context: Context = inflater.context
    private val events = PublishSubject.create<E>()

    abstract fun render(viewState: S)

    fun pushEvent(event: E) = events.onNext(event)

    /** The PublishSubject itself, so that adapters may push events into it. */
    fun observer(): Observable<E> = events
}
