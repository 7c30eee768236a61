/*
 * update() never creates the channel, so on Android O and later it relies on build() having run
 * first. update() reposts under NOTIFICATION_ID, which replaces the shown notification instead of
 * adding another. Both carry the same content intent, so tapping the notification opens MainActivity
 * after an update too.
 */
package com.example.gpsapp_mobile.tracking

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.example.gpsapp_mobile.MainActivity
import com.example.gpsapp_mobile.R

/**
 * Builds and updates the ongoing notification shown while locations are uploaded in the
 * background. Tapping it opens MainActivity.
 */
class TrackingForegroundNotificationController(context: Context) {
    /**
     * Keeps the application context so that no Activity is held, and falls back to the given
     * context if that is null.
     */
    private val appContext = context.applicationContext ?: context

    fun build(): Notification {
        createChannel()
        return builder(
            title = "GPSAPP 后台定位",
            text = "正在持续上传当前位置",
        ).build()
    }

    fun update(title: String, text: String) {
        notificationManager().notify(NOTIFICATION_ID, builder(title, text).build())
    }

    /**
     * build and update both use this builder; it is ongoing, low priority and alert-once, so
     * repeated updates stay silent, and tapping it opens MainActivity.
     */
    private fun builder(title: String, text: String): NotificationCompat.Builder {
        val launchIntent = Intent(appContext, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(
            appContext,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pendingIntent)
    }

    private fun createChannel() {
        // Channels exist only from Android O onward, and re-creating an existing channel keeps the
        // user's settings, so calling this on every build is harmless.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = notificationManager()
        val channel = NotificationChannel(
            CHANNEL_ID,
            "GPSAPP 后台定位",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "持续上传当前设备位置"
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    private fun notificationManager(): NotificationManager =
        appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        private const val CHANNEL_ID = "gpsapp_background_upload"
        /**
         * update() posts under this id, so the notification already on screen is replaced rather
         * than duplicated.
         */
        const val NOTIFICATION_ID = 41_021
    }
}
