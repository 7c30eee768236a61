/*
 * Decides whether an upload result may still be applied. The service must be running, and the
 * worker generation must be unchanged since capture. TrackingAsyncGenerationPolicy must also
 * accept the captured session generation.
 */
package com.example.gpsapp_mobile.tracking

object TrackingUploadContinuationContract {
    fun canApply(
        capturedWorkerGeneration: Long,
        activeWorkerGeneration: Long,
        serviceRunning: Boolean,
        capturedSessionGeneration: String?,
        inMemorySessionGeneration: String?,
        durableGenerationIsActive: Boolean,
    ): Boolean = serviceRunning &&
        capturedWorkerGeneration == activeWorkerGeneration &&
        TrackingAsyncGenerationPolicy.canApply(
            capturedSessionGeneration,
            inMemorySessionGeneration,
            durableGenerationIsActive,
        )
}
