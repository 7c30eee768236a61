/*
 * Reduces mock-location readings to three states: true for mocked, false for not mocked, null for
 * unknown. The readers are passed in as lambdas so that the SDK choice and any RuntimeException or
 * LinkageError from an absent API turn into null instead of a crash.
 */
package com.example.gpsapp_mobile.tracking

import android.os.Build

internal object AndroidLocationIntegrityPolicy {
    fun readPlatformMockState(
        sdkInt: Int,
        modernReader: () -> Boolean,
        legacyReader: () -> Boolean
    ): Boolean? =
        try {
            when {
                sdkInt >= Build.VERSION_CODES.S -> modernReader()
                sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR2 -> legacyReader()
                else -> null
            }
        } catch (error: RuntimeException) {
            null
        } catch (error: LinkageError) {
            null
        }

    fun mockState(platformMock: Boolean?, legacyExtraMock: Boolean?): Boolean? =
        when {
            // Either source reporting true wins. Only the platform reading can give false, so a
            // legacy false with an unknown platform reading stays null.
            platformMock == true || legacyExtraMock == true -> true
            platformMock == false -> false
            else -> null
        }

    fun readSupplementalMockState(reader: () -> Any?): Boolean? =
        try {
            reader() as? Boolean
        } catch (error: RuntimeException) {
            null
        } catch (error: LinkageError) {
            null
        }
}
