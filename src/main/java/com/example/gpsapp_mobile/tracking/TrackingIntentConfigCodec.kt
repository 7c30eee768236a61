/*
 * Turns the extras of an Intent into a TrackingConfig. It returns null when any required extra is
 * missing, blank, or rejected by the endpoint, identity or session-generation policies. Optional
 * extras fall back to defaults or are clamped.
 */
package com.example.gpsapp_mobile.tracking

import android.content.Intent

object TrackingIntentConfigCodec {
    fun decode(intent: Intent?): TrackingConfig? {
        intent ?: return null
        val apiBaseUrl = intent.getStringExtra("apiBaseUrl")
            ?.trim()
            ?.trimEnd('/')
            ?.takeIf(TrackingEndpointPolicy::isSecureBaseUrl)
            ?: return null

        // Identity fields must be present and safe.
        val deviceId = identity(intent, "deviceId") ?: return null
        val userId = identity(intent, "userId") ?: return null
        val projectId = identity(intent, "projectId") ?: return null
        val accessToken = intent.getStringExtra("accessToken")
            ?.trim()
            ?.takeIf(String::isNotBlank)
            ?: return null
        val sessionGeneration =
            intent.getStringExtra("sessionGeneration")
                ?.trim()
                ?.takeIf(TrackingSessionGenerationPolicy::isValid)
                ?: return null

        return TrackingConfig(
            apiBaseUrl = apiBaseUrl,
            deviceId = deviceId,
            userId = userId,
            projectId = projectId,
            accessToken = accessToken,
            scanIntervalMs = intent.getLongExtra("scanIntervalMs", 60_000L),
            powerSavingThresholdPercent = intent.getIntExtra(
                "powerSavingThresholdPercent",
                0,
            ).coerceIn(0, 50),
            sessionGeneration = sessionGeneration,
            dataCollectionStartTime = intent.getStringExtra(
                "dataCollectionStartTime",
            ).orEmpty(),
            dataCollectionEndTime = intent.getStringExtra(
                "dataCollectionEndTime",
            ).orEmpty(),
        )
    }

    private fun identity(intent: Intent, key: String): String? =
        intent.getStringExtra(key)?.trim()?.takeIf(TrackingEndpointPolicy::isSafeIdentity)
}
