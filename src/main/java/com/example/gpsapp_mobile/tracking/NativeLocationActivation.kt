/*
 * Pairs a worker generation number with whether to clear a cached location.
 */
package com.example.gpsapp_mobile.tracking

internal data class NativeLocationActivation(
    val workerGeneration: Long,
    val clearCachedLocation: Boolean,
)
