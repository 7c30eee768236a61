/*
 * Groups the user, project and device ids of one tracker.
 */
package com.example.gpsapp_mobile.tracking

data class TrackingIdentity(
    val userId: String,
    val projectId: String,
    val deviceId: String,
)
