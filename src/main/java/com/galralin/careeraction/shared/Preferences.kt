/*
 * Reads and writes the user's tokens, credentials, user id and full name in one private
 * SharedPreferences file. The Context argument of each function only selects the overload; storage
 * always goes through the application context. Writes use apply(), so they reach disk in the
 * background, but later reads in the same process see them at once.
 */
package com.galralin.careeraction.shared

import android.content.Context
import android.content.SharedPreferences

// Every saved value lives in the one file "preferences", which the main screen and the preview
// also open by name.
private fun preferences(): SharedPreferences =
    CareerActionApplication.applicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE)

private fun put(key: String, value: String?) = preferences().edit().putString(key, value).apply()

/**
 * Returns an empty string, not null, when no token is saved.
 */
fun Context.getToken(): String? = preferences().getString("token", "")

fun Context.saveToken(token: String) = put("token", token)

fun Context.getTokenMSJC(): String? = preferences().getString("tokenMSJC", "")

fun saveTokenMSJC(context: Context, token: String) = put("tokenMSJC", token)

/**
 * Returns null when absent, which hasSavedCredentials relies on.
 */
fun Context.getSavedUsername(): String? = preferences().getString("username", null)

/**
 * Both forms would compile to a static getSavedUsername(Context), so the plain one needs its own
 * JVM name.
 */
@JvmName("getSavedUsernameOf")
fun getSavedUsername(context: Context): String? = context.getSavedUsername()

fun Context.getSavedPassword(): String? = preferences().getString("password", null)

@JvmName("getSavedPasswordOf")
fun getSavedPassword(context: Context): String? = context.getSavedPassword()

/**
 * One editor writes both keys, so they are applied together.
 */
fun Context.saveUserCredentials(username: String, password: String) {
    preferences().edit().putString("username", username).putString("password", password).apply()
}

fun Context.savePassword(password: String) = put("password", password)

/**
 * True only when both keys exist; a saved empty value still counts.
 */
fun hasSavedCredentials(context: Context): Boolean =
    context.getSavedUsername() != null && context.getSavedPassword() != null

fun Context.clearCredentials() {
    preferences().edit().remove("username").remove("password").apply()
}

/**
 * Leaves the saved credentials in place; clearCredentials removes those.
 */
fun Context.clearToken() {
    preferences().edit().remove("token").remove("tokenMSJC").apply()
}

fun Context.saveUserId(userId: Int) = preferences().edit().putInt("userId", userId).apply()

/**
 * Returns 0 when no id has been saved.
 */
fun getUserId(context: Context): Int = preferences().getInt("userId", 0)

fun Context.setFullName(fullName: String) = put("fullName", fullName)

fun Context.getFullName(): String? = preferences().getString("fullName", "")
