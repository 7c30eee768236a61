/*
 * Both checks trim their input and reject null, and the URL check returns false instead of
 * throwing when URI parsing fails.
 */
package com.example.gpsapp_mobile.tracking

import java.net.URI

/**
 * Validators for persisted tracking endpoint and identity values.
 *
 * A base URL must use https, have a host, and carry no userinfo, query or fragment.
 */
internal object TrackingEndpointPolicy {
    /**
     * Allows 1 to 256 letters, digits, dots, underscores or hyphens, so a value such as "a/b" or a
     * blank one fails.
     */
    private val safeIdentityPattern = Regex("^[A-Za-z0-9._-]{1,256}$")

    fun isSecureBaseUrl(value: String?): Boolean {
        val trimmed = value?.trim() ?: return false
        val uri = runCatching { URI(trimmed) }.getOrNull() ?: return false
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        if (uri.host.isNullOrBlank()) return false
        if (!uri.userInfo.isNullOrBlank()) return false
        if (!uri.query.isNullOrBlank()) return false
        if (!uri.fragment.isNullOrBlank()) return false
        return true
    }

    fun isSafeIdentity(value: String?): Boolean {
        val trimmed = value?.trim() ?: return false
        // Dot-only names match the pattern, so "." and ".." are rejected separately, while "..."
        // still passes.
        return trimmed != "." && trimmed != ".." && safeIdentityPattern.matches(trimmed)
    }
}
