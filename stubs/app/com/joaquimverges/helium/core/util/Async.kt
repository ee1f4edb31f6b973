// Stand-in for the Helium library (not served by any registry): only what the app calls.
package com.joaquimverges.helium.core.util

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Does the work off the main thread and delivers the result on it. */
fun <T> Single<T>.async(): Single<T> = subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
