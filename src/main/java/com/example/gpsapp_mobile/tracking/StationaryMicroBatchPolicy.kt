/*
 * Decides whether a background location upload may be held back while the device stays near its
 * last successful upload. shouldDeferUpload measures each new point against the anchor that
 * recordUploadSuccess stores. While the device is stationary, it starts a hold timer and releases
 * the batch once enough points are pending or enough time has passed. Callers must report each
 * success so the anchor moves, and reset clears the anchor so nothing is deferred until the next
 * success. Every method is synchronized because all four fields are shared mutable state.
 */
package com.example.gpsapp_mobile.tracking

class StationaryMicroBatchPolicy(
    private val stationaryRadiusMeters: Double = DEFAULT_STATIONARY_RADIUS_METERS,
    private val maxBatchSize: Int = DEFAULT_MAX_BATCH_SIZE,
    private val maxHoldMs: Long = DEFAULT_MAX_HOLD_MS,
) {
    private var lastUploadedLat = 0.0
    private var lastUploadedLng = 0.0
    private var hasLastUploaded = false
    /**
     * Zero means no hold is in progress; every branch that does not defer sets it back to zero.
     */
    private var firstHeldElapsedMs = 0L

    @Synchronized
    fun shouldDeferUpload(
        latitude: Double,
        longitude: Double,
        pendingCount: Int,
        nowElapsedMs: Long,
        isForeground: Boolean,
        forceFlush: Boolean = false,
        fenceChanged: Boolean = false,
    ): Boolean {
        // Never defer in foreground, when flush is forced or the fence changed
        if (isForeground || forceFlush || fenceChanged) {
            firstHeldElapsedMs = 0L
            return false
        }

        // Need a prior upload to compare against
        if (!hasLastUploaded) {
            firstHeldElapsedMs = 0L
            return false
        }

        val distanceMeters = haversineMeters(
            lastUploadedLat, lastUploadedLng, latitude, longitude,
        )

        // Device has moved (or distance is not finite) — upload normally
        if (!distanceMeters.isFinite() || distanceMeters >= stationaryRadiusMeters) {
            firstHeldElapsedMs = 0L
            return false
        }

        // Stationary: check batch/time thresholds
        if (firstHeldElapsedMs <= 0L) {
            firstHeldElapsedMs = nowElapsedMs
        }

        val holdDuration = nowElapsedMs - firstHeldElapsedMs
        val holdLimitReached = pendingCount >= maxBatchSize || holdDuration >= maxHoldMs

        if (holdLimitReached) {
            // Time to flush — allow upload
            firstHeldElapsedMs = 0L
            return false
        }

        // Hold the point
        return true
    }

    /**
     * Moves the stationary anchor to the uploaded position and ends any hold in progress.
     */
    @Synchronized
    fun recordUploadSuccess(latitude: Double, longitude: Double) {
        lastUploadedLat = latitude
        lastUploadedLng = longitude
        hasLastUploaded = true
        firstHeldElapsedMs = 0L
    }

    @Synchronized
    fun reset() {
        lastUploadedLat = 0.0
        lastUploadedLng = 0.0
        hasLastUploaded = false
        firstHeldElapsedMs = 0L
    }

    companion object {
        const val DEFAULT_STATIONARY_RADIUS_METERS = 15.0
        const val DEFAULT_MAX_BATCH_SIZE = 3
        const val DEFAULT_MAX_HOLD_MS = 50_000L

        internal fun haversineMeters(
            lat1: Double, lng1: Double,
            lat2: Double, lng2: Double,
        ): Double {
            val EARTH_RADIUS_METERS = 6_371_000.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            val rLat1 = Math.toRadians(lat1)
            val rLat2 = Math.toRadians(lat2)
            val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(rLat1) * Math.cos(rLat2) *
                Math.sin(dLng / 2) * Math.sin(dLng / 2)
            // Clamping 1 - a at zero keeps floating-point rounding from giving the square root a
            // negative argument for nearly antipodal points.
            val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt((1 - a).coerceAtLeast(0.0)))
            return EARTH_RADIUS_METERS * c
        }
    }
}
