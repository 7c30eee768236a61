/*
 * Reads a consent flag that the Flutter side keeps in its shared preferences and, only when it is
 * true, marks the privacy notice as shown and agreed in both the AMap maps SDK and the AMap
 * location SDK. initializeIfConsented plugs the real SDK calls into applyIfConsented, which skips
 * everything without consent. apply then runs the show step before the agree step and turns any
 * exception into a false result.
 */
package com.example.gpsapp_mobile

import android.content.Context
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.MapsInitializer
import com.example.gpsapp_mobile.tracking.TrackingLogSanitizer

object AMapPrivacyInitializer {
    const val FLUTTER_PREFS_NAME = "FlutterSharedPreferences"
    /**
     * The Flutter shared_preferences plugin stores its keys with a "flutter." prefix in this file,
     * so this key matches a value written from Dart.
     */
    const val CONSENT_PREF_KEY = "flutter.privacy_location_consent_v1"

    fun isConsented(context: Context): Boolean {
        return try {
            context.getSharedPreferences(FLUTTER_PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(CONSENT_PREF_KEY, false)
        } catch (error: Exception) {
            TrackingLogSanitizer.error("AMapLive", "privacy consent lookup failed", error)
            // A failed lookup counts as no consent, so the SDK privacy calls are skipped.
            false
        }
    }

    fun initializeIfConsented(context: Context): Boolean {
        return applyIfConsented(
            consented = isConsented(context),
            updatePrivacyShow = {
                MapsInitializer.updatePrivacyShow(context, true, true)
                AMapLocationClient.updatePrivacyShow(context, true, true)
            },
            updatePrivacyAgree = {
                MapsInitializer.updatePrivacyAgree(context, true)
                AMapLocationClient.updatePrivacyAgree(context, true)
            },
            onFailure = { error ->
                TrackingLogSanitizer.error("AMapLive", "privacy initialization failed", error)
            },
        )
    }

    fun initialize(context: Context): Boolean = initializeIfConsented(context)

    internal fun applyIfConsented(
        consented: Boolean,
        updatePrivacyShow: () -> Unit,
        updatePrivacyAgree: () -> Unit,
        onFailure: (Throwable) -> Unit,
    ): Boolean {
        // The && short-circuits: without consent neither callback runs and the result is false.
        return consented && apply(updatePrivacyShow, updatePrivacyAgree, onFailure)
    }

    internal fun apply(
        updatePrivacyShow: () -> Unit,
        updatePrivacyAgree: () -> Unit,
        onFailure: (Throwable) -> Unit,
    ): Boolean {
        return try {
            // Show must run before agree; if it throws, agree is skipped and the result is false.
            updatePrivacyShow()
            updatePrivacyAgree()
            true
        } catch (error: Exception) {
            onFailure(error)
            false
        }
    }
}
