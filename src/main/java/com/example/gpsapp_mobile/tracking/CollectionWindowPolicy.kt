/*
 * Checks times against a daily HH:mm window evaluated at a fixed UTC+8 offset, and computes the
 * wait until the window next opens. Malformed times make contains false and msUntilNextWindowStart
 * null.
 */
package com.example.gpsapp_mobile.tracking

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset

object CollectionWindowPolicy {
    private fun minutes(value: String): Int? {
        // Accepts only two-digit 24-hour times such as 07:05 (425 minutes); 24:00 or 7:05 fail.
        if (!Regex("^([01]\\d|2[0-3]):[0-5]\\d$").matches(value)) return null
        return value.substring(0, 2).toInt() * 60 + value.substring(3).toInt()
    }

    fun valid(start: String, end: String): Boolean = minutes(start) != null && minutes(end) != null

    fun contains(timestampMs: Long, start: String, end: String): Boolean {
        val startMinutes = minutes(start) ?: return false
        val endMinutes = minutes(end) ?: return false
        val time = Instant.ofEpochMilli(timestampMs)
            .atOffset(ZoneOffset.ofHours(8))
        val nowMinutes = time.hour * 60 + time.minute
        return when {
            // Equal start and end means the whole day; when end precedes start the window wraps
            // midnight, so 22:00–06:00 contains 23:30.
            startMinutes == endMinutes -> true
            startMinutes < endMinutes -> nowMinutes in startMinutes..endMinutes
            else -> nowMinutes >= startMinutes || nowMinutes <= endMinutes
        }
    }

    fun msUntilNextWindowStart(nowMs: Long, start: String, end: String): Long? {
        val startMinutes = minutes(start) ?: return null
        val endMinutes = minutes(end) ?: return null
        if (contains(nowMs, start, end)) return 0L
        val time = Instant.ofEpochMilli(nowMs).atOffset(ZoneOffset.ofHours(8))
        val currentSeconds = time.hour * 3600 + time.minute * 60 + time.second
        val startSeconds = startMinutes * 60
        val delaySeconds = if (startSeconds > currentSeconds) {
            startSeconds - currentSeconds
        } else {
            // Otherwise wait for tomorrow's start: now 20:00:00 with start 08:00 gives 86400 −
            // 72000 + 28800 = 43200 s.
            86_400 - currentSeconds + startSeconds
        }
        return (delaySeconds * 1_000L).coerceAtLeast(1_000L).takeIf { endMinutes >= 0 }
    }
}
