/*
 * Holds the endpoint, identities, access token, scan and power-saving settings that one tracking
 * session runs with, as an immutable value.
 */
package com.example.gpsapp_mobile.tracking

data class TrackingConfig(
    val apiBaseUrl: String,
    val deviceId: String,
    val userId: String,
    val projectId: String,
    val accessToken: String,
    val scanIntervalMs: Long,
    val powerSavingThresholdPercent: Int,
    val sessionGeneration: String,
    val dataCollectionStartTime: String = "",
    val dataCollectionEndTime: String = "",
)
