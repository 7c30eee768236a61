/*
 * Pure checks over session generation strings. Every comparison uses trimmed values, which must be
 * 1 to 160 characters of letters, digits and : . _ -.
 */
package com.example.gpsapp_mobile.tracking

object TrackingSessionGenerationPolicy {
    private val allowed = Regex("^[A-Za-z0-9:._-]{1,160}$")

    fun isValid(value: String?): Boolean = value?.trim()?.let { allowed.matches(it) } == true

    fun canActivate(
        candidate: String?,
        tombstoneSet: Boolean,
        revokedGeneration: String?,
    ): Boolean {
        if (!isValid(candidate)) return false
        if (isValid(revokedGeneration) && candidate!!.trim() == revokedGeneration!!.trim()) return false
        // With a tombstone set, activation also needs a valid revoked generation on record, which
        // the candidate is already known to differ from.
        return !tombstoneSet || isValid(revokedGeneration)
    }

    fun canMutateActive(
        candidate: String?,
        storedGeneration: String?,
        tombstoneSet: Boolean,
        revokedForProcess: Boolean,
    ): Boolean = !tombstoneSet &&
        !revokedForProcess &&
        isValid(candidate) &&
        candidate!!.trim() == storedGeneration?.trim()

    /**
     * Revocation is allowed when nothing valid is stored, or when the candidate matches the stored
     * generation.
     */
    fun canRevoke(candidate: String?, storedGeneration: String?): Boolean =
        isValid(candidate) && (!isValid(storedGeneration) || candidate!!.trim() == storedGeneration!!.trim())
}
