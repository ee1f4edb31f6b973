// Stand-in for the Helium library (not served by any registry): only what the app calls.
package com.joaquimverges.helium.ui.repository

import io.reactivex.Single

interface BaseRepository<T> {
    fun getData(): Single<T>
}
