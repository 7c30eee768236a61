/*
 * Lets an asynchronous result apply only while the durable generation is active and the captured
 * generation is valid and equals the in-memory generation after both are trimmed.
 */
package com.example.gpsapp_mobile.tracking

object TrackingAsyncGenerationPolicy {
    fun canApply(
        capturedGeneration: String?,
        inMemoryGeneration: String?,
        durableGenerationIsActive: Boolean,
    ): Boolean {
        return durableGenerationIsActive &&
            TrackingSessionGenerationPolicy.isValid(capturedGeneration) &&
            capturedGeneration!!.trim() == inMemoryGeneration?.trim()
    }
}
