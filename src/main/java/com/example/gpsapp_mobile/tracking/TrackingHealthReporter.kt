/*
 * Queues device health entries in shared preferences, keyed per user, project and device, and
 * posts the recent queue to the heartbeat endpoint. report() checks current() before doing any
 * work, before saving and after the response, so a replaced session drops out. The queue is saved
 * before the network call and is cleared only after a successful response, so failed sends are
 * carried into the next report. Network errors are swallowed, and execute() blocks the calling
 * thread for up to four seconds.
 */
package com.example.gpsapp_mobile.tracking

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.util.Base64

import java.time.Instant
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

internal class TrackingHealthReporter(
    context: Context,
    private val client: OkHttpClient,
) {
    private val preferences = context.getSharedPreferences("gpsapp_tracking_health", Context.MODE_PRIVATE)

    fun report(
        config: TrackingConfig,
        reason: String,
        location: Location?,
        pending: Int,
        current: () -> Boolean,
    ) {
        if (!current() || !TrackingHealthCooldownPolicy.isAllowedReason(reason)) return
        // JSON-encoding the three ids keeps their boundaries unambiguous, and URL-safe, unwrapped
        // Base64 turns the result into a single-line key that the .at, .any_at and .reason entries
        // extend.
        val scope = JSONArray(listOf(config.userId, config.projectId, config.deviceId)).toString()
        val key = Base64.encodeToString(scope.toByteArray(Charsets.UTF_8), Base64.NO_WRAP or Base64.URL_SAFE)
        val now = System.currentTimeMillis()
        // Fall back to the per-reason timestamp when no global one is stored yet.
        val legacyLastAt = preferences.getLong("$key.at", 0)
        val lastAnyAt = preferences.getLong("$key.any_at", legacyLastAt)
        if (!TrackingHealthCooldownPolicy.shouldReport(reason, lastAnyAt, now)) return
        // A corrupt stored queue is replaced by an empty one instead of failing the report.
        val queued = runCatching { JSONArray(preferences.getString(key, "[]")) }.getOrElse { JSONArray() }
        val retained = JSONArray()
        for (index in 0 until queued.length()) {
            val item = queued.optJSONObject(index) ?: continue
            val reportedAt = runCatching { Instant.parse(item.optString("reportedAt")).toEpochMilli() }.getOrDefault(0L)
            // Keeps entries up to seven days old; future timestamps give a negative gap, and
            // unparsable ones become 0 and give a huge gap, so both are dropped.
            if (now - reportedAt in 0..(7L * 24L * 60L * 60L * 1000L)) retained.put(item)
        }
        val processInfo = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(processInfo)
        val entry = JSONObject().apply {
            put("reason", reason)
            put("reportedAt", Instant.ofEpochMilli(now).toString())
            // Clamped into range, so -3 becomes 0 and 50000 becomes 10000.
            put("pendingCount", pending.coerceIn(0, TrackingPendingQueueStore.DEFAULT_MAX_PENDING_UPLOADS))
            // Any importance above IMPORTANCE_FOREGROUND, such as a visible or service process, is
            // reported as background.
            put("background", processInfo.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            if (location != null) {
                if (location.time > 0) put("sampleAt", Instant.ofEpochMilli(location.time).toString())
                // Only a finite accuracy from 0 to 100 km is sent.
                if (location.hasAccuracy() && location.accuracy.isFinite() && location.accuracy in 0f..100_000f) {
                    put("accuracyM", location.accuracy.toDouble())
                }
            }
        }
        retained.put(entry)
        val body = JSONArray()
        // Keeps only the newest 20 entries; with 25 retained, indices 5 through 24 are kept, and
        // older ones are also dropped from storage.
        for (index in (retained.length() - 20).coerceAtLeast(0) until retained.length()) body.put(retained.get(index))
        // commit() writes synchronously, and if it fails or the session is no longer current,
        // nothing is sent.
        if (!current() || !preferences.edit()
                .putString(key, body.toString())
                .putString("$key.reason", reason)
                .putLong("$key.at", now)
                .putLong("$key.any_at", now)
                .commit()
        ) return
        try {
            val request = Request.Builder()
                .url("${config.apiBaseUrl}/api/devices/heartbeat")
                .header("Authorization", "Bearer ${config.accessToken}")
                .post(JSONObject().put("trackingHealth", body).toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // The four-second timeout covers the whole call; after success the queue is emptied,
            // while the cooldown timestamps stay in place.
            client.newCall(request).apply { timeout().timeout(4, TimeUnit.SECONDS) }.execute().use { response ->
                if (response.isSuccessful && current()) preferences.edit().putString(key, "[]").commit()
            }
        } catch (_: Exception) {
        }
    }
}
