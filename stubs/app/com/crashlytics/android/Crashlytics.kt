// Stand-in for the Crashlytics crash-reporting service, which is not rebuilt here: the three
// setters that AuthPresenter calls, doing nothing.
package com.crashlytics.android

object Crashlytics {
    fun setUserIdentifier(identifier: String) {}
    fun setUserEmail(email: String) {}
    fun setUserName(name: String) {}
}
