/*
 * Hands the running SDK level and deferred readers for both platform mock flags and the extras
 * entry to the policy, which combines them into one nullable result.
 */
package com.example.gpsapp_mobile.tracking

import android.location.Location
import android.os.Build

/**
 * Reads whether a location is mocked, combining the platform mock flags with
 * the supplemental "mockLocation" extra.
 */
internal fun readMockedLocationState(location: Location): Boolean? =
    AndroidLocationIntegrityPolicy.mockState(
        AndroidLocationIntegrityPolicy.readPlatformMockState(
            sdkInt = Build.VERSION.SDK_INT,
            modernReader = { location.isMock },
            legacyReader = { location.isFromMockProvider },
        ),
        AndroidLocationIntegrityPolicy.readSupplementalMockState {
            // A null extras bundle passes null on.
            location.extras?.get("mockLocation")
        },
    )
