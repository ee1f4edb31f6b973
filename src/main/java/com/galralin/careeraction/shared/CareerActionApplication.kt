/*
 * Keeps the running Application in a static field so code without a Context can reach the app
 * context, and registers the high-importance channel on Android O and later.
 */
package com.galralin.careeraction.shared

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

class CareerActionApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        // FieldListViewDelegate posts the download notifications to this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("com.galralin.careeraction", "Downloads", NotificationManager.IMPORTANCE_HIGH))
        }
    }

    companion object {
        private lateinit var instance: CareerActionApplication

        /**
         * Throws if called before onCreate has set instance, since it is lateinit.
         */
        fun applicationContext(): Context = instance.applicationContext
    }
}
