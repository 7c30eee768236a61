/*
 * Chooses how often the service asks the system for a fix when no preview listener is attached.
 */
package com.example.gpsapp_mobile.tracking

internal object NativeSamplePolicy {
    const val MIN_CAPTURE_INTERVAL_MS = 5_000L
    const val MAX_CAPTURE_INTERVAL_MS = 300_000L

    /**
     * One fix per upload interval, bounded to the 5 to 300 seconds that runtime settings accept:
     * 60 s stays 60 s, 1 s becomes 5 s and an hour becomes 5 min.
     */
    fun captureIntervalMs(uploadIntervalMs: Long): Long =
        uploadIntervalMs.coerceIn(MIN_CAPTURE_INTERVAL_MS, MAX_CAPTURE_INTERVAL_MS)
}
