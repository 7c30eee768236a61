/*
 * Fetches the project's dashboard settings over HTTP and folds the upload interval and collection
 * window into a copy of the given TrackingConfig. Any error, rejected field or non-2xx reply
 * yields null, so the caller keeps the config it already has. The response is closed by use on
 * every path.
 */
package com.example.gpsapp_mobile.tracking

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class TrackingRuntimeConfigFetcher(private val httpClient: OkHttpClient) {
    fun fetchLatestRuntimeConfig(config: TrackingConfig, onUnauthorized: () -> Unit): TrackingConfig? {
        return try {
            val req = Request.Builder()
                .url("${config.apiBaseUrl}/api/dashboard-settings/${config.projectId}")
                .header("Authorization", "Bearer ${config.accessToken}")
                .get()
                .build()
            httpClient.newCall(req).execute().use { res ->
                if (!res.isSuccessful) {
                    // Only a 401 triggers onUnauthorized; other failure codes are just logged.
                    if (res.code == 401) onUnauthorized()
                    Log.w(TAG, "failed to refresh runtime settings status=${res.code}")
                    return@use null
                }
                val body = res.body?.string().orEmpty()
                if (body.isBlank()) return@use null
                val json = JSONObject(body)
                val intervalSeconds = json.optInt("mobileUploadIntervalSeconds", -1)
                val windowStart = json.optString("dataCollectionStartTime", "")
                val windowEnd = json.optString("dataCollectionEndTime", "")
                // The interval must be 5 to 300 seconds, so 30 becomes 30000 ms. A missing key
                // gives -1 and fails, and a reply for a different projectId is discarded.
                if (intervalSeconds !in 5..300 || json.optString("projectId") != config.projectId) return@use null
                // The window also has to pass CollectionWindowPolicy.valid, or the copy is not
                // made.
                if (!CollectionWindowPolicy.valid(windowStart, windowEnd)) return@use null
                config.copy(
                    scanIntervalMs = intervalSeconds * 1000L,
                    dataCollectionStartTime = windowStart,
                    dataCollectionEndTime = windowEnd,
                )
            }
        } catch (error: Throwable) {
            // Network and JSON exceptions land here and become null, as does anything thrown by
            // onUnauthorized.
            TrackingLogSanitizer.warning(TAG, "runtime settings bootstrap refresh failed", error)
            null
        }
    }

    private companion object {
        const val TAG = "GPSAPP_BG"
    }
}
