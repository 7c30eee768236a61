/*
 * Derives the storage key for an owner's pending-upload queue, in either a length-prefixed current
 * form or an older underscore-joined form, and recognises any queue key.
 */
package com.example.gpsapp_mobile.tracking

object TrackingPendingKeyPolicy {
    private const val LEGACY_KEY = "pending_uploads"
    private const val LEGACY_PREFIX = "pending_uploads_"
    private const val CURRENT_PREFIX = "pending_uploads_v2_"

    fun isQueueKey(key: String): Boolean {
        // The v2 prefix also starts with the legacy prefix, so current keys match here too.
        return key == LEGACY_KEY || key.startsWith(LEGACY_PREFIX)
    }

    fun current(userId: String?, projectId: String?, deviceId: String?): String {
        val scope = TrackingOwnerScope.suffix(userId, projectId, deviceId)
            ?: return LEGACY_KEY
        return "$CURRENT_PREFIX$scope"
    }

    fun legacy(userId: String?, projectId: String?, deviceId: String?): String {
        fun safe(value: String): String {
            return value.replace(Regex("[^A-Za-z0-9._-]"), "_").take(96)
        }

        val user = userId?.trim().orEmpty()
        val project = projectId?.trim().orEmpty()
        val device = deviceId?.trim().orEmpty()
        if (user.isEmpty() || project.isEmpty() || device.isEmpty()) return LEGACY_KEY
        // Disallowed characters become underscores and each part is cut to 96 characters, so "u
        // 1", "p", "d" gives "pending_uploads_u_1_p_d".
        return LEGACY_PREFIX + listOf(user, project, device).joinToString("_") { safe(it) }
    }
}
