/*
 * Holds one partial wake lock for background uploads and reads the battery level as a fraction.
 */
package com.example.gpsapp_mobile.tracking

import android.content.Context
import android.os.BatteryManager
import android.os.PowerManager

class TrackingPowerHelper(context: Context) {
    private val appContext = context.applicationContext
    private val powerManager by lazy { appContext.getSystemService(Context.POWER_SERVICE) as PowerManager }
    private var wakeLock: PowerManager.WakeLock? = null

    fun acquireTimedWakeLock() {
        // The lock is created once and is not reference counted, so repeated acquires only renew
        // the 20-second timeout and a single release frees it.
        wakeLock = (wakeLock ?: powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "GPSAPP:BackgroundLocationUpload",
        ).apply { setReferenceCounted(false) })
            .also {
                // Acquire failures are swallowed without logging.
                runCatching { it.acquire(TrackingPowerPolicy.UPLOAD_WAKELOCK_TIMEOUT_MS) }
            }
    }

    fun releaseWakeLock() {
        runCatching { wakeLock?.takeIf { it.isHeld }?.release() }
            .onFailure { TrackingLogSanitizer.warning(TAG, "wakelock release failed", it) }
        // Clearing the field makes the next acquire build a fresh lock.
        wakeLock = null
    }

    fun getBatteryLevel(): Double? {
        val manager = appContext.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager ?: return null
        // A negative value means the data is unavailable/unsupported.
        // Sending it as 0% would masquerade as a real zero-percent battery.
        val capacity = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            .takeIf { it >= 0 } ?: return null
        // A capacity of 42 becomes 0.42.
        return capacity.toDouble() / 100.0
    }

    private companion object {
        const val TAG = "GPSAPP_BG"
    }
}
