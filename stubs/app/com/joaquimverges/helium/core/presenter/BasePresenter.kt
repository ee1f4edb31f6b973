// Stand-in for the Helium library (not served by any registry): only what the app calls.
package com.joaquimverges.helium.core.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.joaquimverges.helium.core.event.ViewEvent
import com.joaquimverges.helium.core.state.ViewState
import com.joaquimverges.helium.core.viewdelegate.BaseViewDelegate
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

/**
 * Holds the logic of a screen: takes its delegate's events in onViewEvent and pushes states back to
 * it. It observes the owner's lifecycle, so a subclass's @OnLifecycleEvent methods run with it.
 */
abstract class BasePresenter<S : ViewState, E : ViewEvent> : LifecycleObserver {

    private val states = PublishSubject.create<S>()
    private val disposables = CompositeDisposable()

    abstract fun onViewEvent(event: E)

    fun pushState(state: S) = states.onNext(state)

    fun autoDispose(disposable: Disposable) {
        disposables.add(disposable)
    }

    /**
     * Joins a delegate to this presenter for the owner's lifetime: states reach its render, its
     * events reach onViewEvent.
     */
    fun attachDelegate(owner: LifecycleOwner, delegate: BaseViewDelegate<S, E>) {
        autoDispose(states.subscribe { delegate.render(it) })
        autoDispose(delegate.observer().subscribe { onViewEvent(it) })
        owner.lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun dispose() = disposables.clear()
}
