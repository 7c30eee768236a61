/*
 * Builds log text that carries only whitelisted provider names, formatted accuracy and exception
 * class names. Warnings and errors go through Android Log without any exception messages.
 */
package com.example.gpsapp_mobile.tracking

import android.location.LocationManager
import android.util.Log
import java.util.Locale

object TrackingLogSanitizer {
    private val allowedProviders = setOf(
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER,
        LocationManager.PASSIVE_PROVIDER,
        "fused",
        "gnss",
        "android-native",
    )

    // Only bounded provider/accuracy metadata is logged; coordinates and
    // timestamps are never included.
    fun locationSummary(provider: String?, accuracy: Float?): String {
        // The name is lowercased before the lookup, so "GPS" matches; any name not in the set
        // becomes "unknown".
        val safeProvider = provider
            ?.trim()
            ?.lowercase(Locale.US)
            ?.takeIf(allowedProviders::contains)
            ?: "unknown"
        // NaN, infinite or negative accuracy becomes "n/a", and 3.46f becomes "3.5".
        val safeAccuracy = accuracy
            ?.takeIf(Float::isFinite)
            ?.takeIf { it >= 0f }
            ?.let { String.format(Locale.US, "%.1f", it) }
            ?: "n/a"
        return "provider=$safeProvider accuracy=$safeAccuracy"
    }

    fun errorType(error: Throwable): String {
        val name = error::class.java.simpleName
        // Anonymous classes have an empty simple name, which fails the length bound, so they are
        // logged as UnknownError.
        return if (name.matches(Regex("[A-Za-z0-9_]{1,80}"))) name else "UnknownError"
    }

    fun warning(tag: String, operation: String, error: Throwable) {
        Log.w(tag, "$operation type=${errorType(error)}")
    }

    fun error(tag: String, operation: String, error: Throwable) {
        Log.e(tag, "$operation type=${errorType(error)}")
    }
}
