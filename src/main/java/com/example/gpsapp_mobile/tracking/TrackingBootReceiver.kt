/*
 * On device boot, starts the background upload service as a foreground service if the stored
 * configuration has tracking enabled, and logs any start failure instead of letting it propagate.
 */
package com.example.gpsapp_mobile.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

class TrackingBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val config = TrackingConfigStore(context)
        if (!config.isEnabled()) return
        val serviceIntent = Intent(context, BackgroundLocationUploadService::class.java).apply {
            action = BackgroundLocationUploadService.ACTION_START
        }
        // Starting a foreground service from the background can throw on newer Android versions,
        // and catching it stops the receiver from crashing during boot.
        try {
            ContextCompat.startForegroundService(context, serviceIntent)
        } catch (throwable: Throwable) {
            TrackingLogSanitizer.warning(TAG, "boot tracking resume failed", throwable)
        }
    }

    private companion object {
        private const val TAG = "GPSAPP_BOOT"
    }
}
