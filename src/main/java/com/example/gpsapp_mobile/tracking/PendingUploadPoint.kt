/*
 * Immutable record of one location fix waiting to be uploaded. It carries identity fields,
 * coordinates, optional accuracy, speed and battery readings, and flags; deviceId, the map
 * coordinates, provider and isMocked take defaults when omitted.
 */
package com.example.gpsapp_mobile.tracking

data class PendingUploadPoint(
    val clientEventId: String,
    val deviceId: String = "",
    val userId: String,
    val projectId: String,
    val recordedAt: String,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double?,
    val speed: Double?,
    val batteryLevel: Double?,
    val isOffline: Boolean,
    val mapLatitude: Double? = null,
    val mapLongitude: Double? = null,
    val provider: String = "android-native",
    val isMocked: Boolean = false,
)
