/*
 * Decides when the next tracking tick should run, based on the collection window, the scan
 * interval and the battery level, and reports whether the app is in the foreground.
 */
package com.example.gpsapp_mobile.tracking

import android.app.ActivityManager

object TrackingPowerPolicy {
    const val OFF_WINDOW_MAX_SLEEP_MS = 15 * 60 * 1000L
    const val UPLOAD_WAKELOCK_TIMEOUT_MS = 20_000L
    const val MIN_DISTANCE_METERS = 0.0f

    fun isAppInForeground(): Boolean {
        // Fails closed: any error is treated as not being in the foreground.
        return runCatching {
            ActivityManager.RunningAppProcessInfo().also { appProcessInfo ->
                ActivityManager.getMyMemoryState(appProcessInfo)
            }.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }.getOrDefault(false)
    }

    /**
     * Returns false whenever CollectionWindowPolicy.valid rejects the window times.
     */
    fun isOutsideCollectionWindow(config: TrackingConfig, nowMs: Long): Boolean {
        return CollectionWindowPolicy.valid(
            config.dataCollectionStartTime,
            config.dataCollectionEndTime,
        ) && !CollectionWindowPolicy.contains(
            nowMs,
            config.dataCollectionStartTime,
            config.dataCollectionEndTime,
        )
    }

    fun nextTickDelayMs(config: TrackingConfig, batteryPercent: Int?, nowMs: Long): Long {
        val untilWindowMs = CollectionWindowPolicy.msUntilNextWindowStart(
            nowMs,
            config.dataCollectionStartTime,
            config.dataCollectionEndTime,
        )
        if (untilWindowMs != null && untilWindowMs > 0L) {
            // Sleep until the next window opens, capped at the maximum off-window
            // sleep and never shorter than 30s.
            return untilWindowMs.coerceAtMost(OFF_WINDOW_MAX_SLEEP_MS).coerceAtLeast(30_000L)
        }
        val baseInterval = config.scanIntervalMs.coerceAtLeast(5_000L)
        val threshold = config.powerSavingThresholdPercent.coerceIn(0, 50)
        // A threshold of 0 or an unknown battery level keeps the base interval, which is floored
        // at 5 seconds.
        if (threshold == 0 || batteryPercent == null || batteryPercent > threshold) return baseInterval

        // At or below the threshold, fixed delays replace the base interval: with a threshold of
        // 40, a battery at 35 gives 60 s, at 20 gives 3 min, and at 10 gives 5 min.
        return when {
            batteryPercent <= 15 -> 5 * 60 * 1000L
            batteryPercent <= 30 -> 3 * 60 * 1000L
            else -> 60_000L
        }
    }
}
