/*
 * Pure decision rules for the location service: which providers to register, the capture interval,
 * whether permissions allow running, and whether system updates should run at all. Every platform
 * fact comes in as a parameter, so no Android state is read here.
 */
package com.example.gpsapp_mobile.tracking

import android.location.LocationManager
import android.os.Build

internal object AndroidLocationProviderPolicy {
    fun selectActiveProviders(
        sdkInt: Int,
        gpsEnabled: Boolean,
        fusedEnabled: Boolean,
        networkEnabled: Boolean,
        foregroundInteractive: Boolean,
    ): List<String> = buildList {
        // Fused is used only on Android 12 (S) and later, and only when it is enabled.
        val useFused = sdkInt >= Build.VERSION_CODES.S && fusedEnabled
        if (useFused) add(LocationManager.FUSED_PROVIDER)
        // With fused active, register the GNSS provider directly only while in the foreground.
        if (gpsEnabled && (!useFused || foregroundInteractive)) add(LocationManager.GPS_PROVIDER)
        if (networkEnabled) add(LocationManager.NETWORK_PROVIDER)
    }

    fun selectLastKnownProviders(
        sdkInt: Int,
        gpsEnabled: Boolean,
        fusedEnabled: Boolean,
        networkEnabled: Boolean,
    ): List<String> = buildList {
        // Unlike active registration, this list puts GPS first, with fused second.
        if (gpsEnabled) add(LocationManager.GPS_PROVIDER)
        if (sdkInt >= Build.VERSION_CODES.S && fusedEnabled) add(LocationManager.FUSED_PROVIDER)
        if (networkEnabled) add(LocationManager.NETWORK_PROVIDER)
    }

    fun effectiveCaptureIntervalMs(uploadIntervalMs: Long, hasPreviewSink: Boolean): Long =
        if (hasPreviewSink) FOREGROUND_PREVIEW_INTERVAL_MS
        else NativeSamplePolicy.captureIntervalMs(uploadIntervalMs)

    fun hasLocationPermissionForActiveService(
        sdkInt: Int,
        fineGranted: Boolean,
        coarseGranted: Boolean,
        backgroundGranted: Boolean,
        foregroundInteractive: Boolean,
    ): Boolean = when {
        !fineGranted && !coarseGranted -> false
        // Before Android 10 there is no separate background permission, so fine location alone
        // decides.
        sdkInt < Build.VERSION_CODES.Q -> fineGranted
        // From Android 10, coarse-only access is never enough, even with background granted.
        // Without background, the service may run only while in the interactive foreground.
        backgroundGranted -> fineGranted
        else -> fineGranted && foregroundInteractive
    }

    fun shouldRunSystemLocationUpdates(
        outsideCollectionWindow: Boolean,
        hasPreviewSink: Boolean,
    ): Boolean = hasPreviewSink || !outsideCollectionWindow

    const val FOREGROUND_PREVIEW_INTERVAL_MS = 2_000L
}
