// Stand-in for the Helium library (not served by any registry): only what the app calls.
package com.joaquimverges.helium.ui.util

import java.util.concurrent.TimeUnit

/** Data counts as stale when it was never loaded, or loaded more than five minutes ago. */
class RefreshPolicy {
    private var lastRefreshed = 0L

    fun shouldRefresh(): Boolean =
        lastRefreshed == 0L || System.currentTimeMillis() - lastRefreshed > TimeUnit.MINUTES.toMillis(5)

    fun updateLastRefreshedTime() {
        lastRefreshed = System.currentTimeMillis()
    }
}
