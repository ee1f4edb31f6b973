/*
 * Holds small helpers for screens: input format checks, a connectivity test, screen-reader
 * announcements and view sizing and visibility. Each extension with a Context or String receiver
 * has a plain twin. The twin carries a different @JvmName, because both forms would otherwise
 * compile to the same static signature.
 */
package com.galralin.careeraction.shared

import android.content.Context
import android.net.ConnectivityManager
import android.util.Patterns
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

/**
 * False when there is no active network, since the safe call yields null and null is not true.
 */
fun Context.isNetworkAvailable(): Boolean =
    (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

@JvmName("isNetworkAvailableOf")
fun isNetworkAvailable(context: Context): Boolean = context.isNetworkAvailable()

/**
 * Surrounding whitespace is trimmed only for matching; the caller's string keeps it.
 */
fun String.isValidEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(trim()).matches()

@JvmName("isValidEmailOf")
fun isValidEmail(email: String): Boolean = email.isValidEmail()

/**
 * At least six characters, with a letter and a digit among them.
 */
fun String.isValidPassword(): Boolean = length >= 6 && any { it.isLetter() } && any { it.isDigit() }

@JvmName("isValidPasswordOf")
fun isValidPassword(password: String): Boolean = password.isValidPassword()

/**
 * Has a screen reader speak the text; does nothing while accessibility is off.
 */
fun Context.sendAccessibilityAnnoucement(text: String) {
    val manager = getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    if (manager.isEnabled) {
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT)
        event.text.add(text)
        manager.sendAccessibilityEvent(event)
    }
}

@JvmName("sendAccessibilityAnnoucementOf")
fun sendAccessibilityAnnoucement(context: Context, text: String) = context.sendAccessibilityAnnoucement(text)

/**
 * Truncates toward zero: 5 dp at density 1.5 gives 7.5, returned as 7.
 */
fun convertDpToPixel(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).toInt()

fun View.setVisibleOrGone(visible: Boolean) {
    // GONE also frees the view's space in layout, unlike INVISIBLE.
    visibility = if (visible) View.VISIBLE else View.GONE
}
