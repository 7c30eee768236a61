/*
 * Turns three identity values into one composite suffix. It returns null if any value is null or
 * fails the safe-identity check after trimming.
 */
package com.example.gpsapp_mobile.tracking

// Builds the owner partition suffix from user, project and device ids.
object TrackingOwnerScope {
    fun suffix(userId: String?, projectId: String?, deviceId: String?): String? {
        val safeUser = userId?.trim()?.takeIf(TrackingEndpointPolicy::isSafeIdentity) ?: return null
        val safeProject = projectId?.trim()?.takeIf(TrackingEndpointPolicy::isSafeIdentity) ?: return null
        val safeDevice = deviceId?.trim()?.takeIf(TrackingEndpointPolicy::isSafeIdentity) ?: return null
        // Length-prefix every value to keep the triple unambiguous: separator
        // characters in the allowed identity alphabet must not manufacture a
        // colliding composite boundary.
        return "${safeUser.length}:$safeUser|${safeProject.length}:$safeProject|${safeDevice.length}:$safeDevice"
    }
}
