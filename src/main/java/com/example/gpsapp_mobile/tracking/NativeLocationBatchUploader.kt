/*
 * Serializes pending points into one JSON batch, posts it with the config's bearer token, and
 * returns only when the server's accepted count equals the batch size. Every point is validated
 * before any request is made, so one unsupported provider or mocked point fails the whole batch.
 * Failures surface as exceptions the caller must sort: PermanentUploadFailure,
 * RetryableUploadFailure carrying any Retry-After delay, or IllegalStateException from the count
 * check.
 */
package com.example.gpsapp_mobile.tracking

import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Uploads a batch of pending points, requires the server to confirm every
 * point, and classifies failures as retryable or permanent.
 */
internal class NativeLocationBatchUploader(private val httpClient: OkHttpClient) {
    fun upload(config: TrackingConfig, points: List<PendingUploadPoint>) {
        // An empty list returns without a request.
        if (points.isEmpty()) return
        val pointArray = JSONArray()
        points.forEach { point ->
            // Only known location providers are accepted; anything else is a
            // permanent failure.
            val providerKey = point.provider.trim().lowercase(Locale.US)
            if (providerKey !in ACCEPTED_PROVIDERS) throw PermanentUploadFailure(400, "unsupported location provider")
            if (point.isMocked) throw PermanentUploadFailure(400, "mocked location cannot be uploaded")
            pointArray.put(JSONObject().apply {
                put("clientEventId", point.clientEventId)
                put("userId", point.userId)
                put("projectId", point.projectId)
                put("recordedAt", point.recordedAt)
                put("latitude", point.latitude)
                put("longitude", point.longitude)
                put("accuracy", point.accuracy)
                put("speed", point.speed)
                // Optional values are omitted from the JSON when null rather than sent as null.
                point.batteryLevel?.let { put("batteryLevel", it) }
                put("isOffline", point.isOffline)
                put("isMocked", point.isMocked)
                put("provider", providerKey)
                point.mapLatitude?.let { put("mapLatitude", it) }
                point.mapLongitude?.let { put("mapLongitude", it) }
            })
        }
        val body = JSONObject()
            .put("deviceId", config.deviceId)
            // The batch is replayed from the local pending queue.
            .put("replay", true)
            .put("points", pointArray)
        val request = Request.Builder()
            .url("${config.apiBaseUrl}/api/locations/batch")
            .header("Authorization", "Bearer ${config.accessToken}")
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        // execute blocks the calling thread; use closes the response on every path.
        httpClient.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                val accepted = runCatching {
                    // A missing, non-JSON or count-less body becomes -1, which fails the check
                    // below.
                    JSONObject(response.body?.string().orEmpty()).optInt("accepted", -1)
                }.getOrDefault(-1)
                check(accepted == points.size) { "upload response did not confirm all points" }
                return
            }
            val retryAfterMs = TrackingRetryBackoff.parseRetryAfterMs(response.header("Retry-After"))
            // Rate limiting and server errors are retryable; other 4xx codes are permanent, and
            // anything else non-successful, such as a 3xx, is retried.
            if (response.code == 429 || response.code >= 500) {
                throw RetryableUploadFailure(response.code, retryAfterMs)
            }
            if (response.code in 400..499) throw PermanentUploadFailure(response.code)
            throw RetryableUploadFailure(response.code, retryAfterMs)
        }
    }

    private companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        private val ACCEPTED_PROVIDERS = setOf(
            "geolocator",
            "android-native",
            "ios-native",
            "live-preview",
            "live-snapshot",
        )
    }
}
