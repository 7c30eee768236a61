/*
 * Gates health reports: suppressed reasons never pass, and otherwise only one report per five
 * minutes is allowed across all reasons.
 */
package com.example.gpsapp_mobile.tracking

object TrackingHealthCooldownPolicy {
    const val GLOBAL_COOLDOWN_MS = 5 * 60 * 1000L

    // Reasons that are never reported as health events.
    private val SUPPRESSED_REASONS = setOf("new_fix")

    fun isAllowedReason(reason: String): Boolean = reason !in SUPPRESSED_REASONS

    fun shouldReport(reason: String, lastAnyReportedAtMs: Long, nowMs: Long): Boolean {
        if (!isAllowedReason(reason)) return false
        // Zero means nothing has been reported yet, and a clock moved backwards gives a negative
        // gap, which also allows a report.
        if (lastAnyReportedAtMs > 0 && nowMs - lastAnyReportedAtMs in 0 until GLOBAL_COOLDOWN_MS) {
            return false
        }
        return true
    }
}
