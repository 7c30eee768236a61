/*
 * Spaces out tracking retries with jittered, growing delays on an elapsed clock, honours server
 * Retry-After hints, and halts entirely on a 401. Callers check canAttempt or remainingBackoffMs
 * before a request, then report the outcome with recordFailure or recordSuccess. Every method that
 * reads or changes the state synchronizes on the instance.
 */
package com.example.gpsapp_mobile.tracking

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

class TrackingRetryBackoff(
    private val baseDelayMs: Long = DEFAULT_BASE_DELAY_MS,
    private val maxDelayMs: Long = DEFAULT_MAX_DELAY_MS,
    private val maxRetryAfterMs: Long = DEFAULT_MAX_RETRY_AFTER_MS,
    private val randomDouble: () -> Double = { Random.nextDouble() },
) {
    // Upper bound of the next jitter window; each failure's delay becomes the next one's, clamped
    // to the base-to-max range.
    private var previousDelayMs = baseDelayMs
    // Elapsed-clock time before which canAttempt returns false; 0 means no wait.
    private var nextAllowedElapsedMs = 0L
    @Volatile
    var authHalted: Boolean = false
        private set

    @Synchronized
    fun canAttempt(nowElapsedMs: Long): Boolean = !authHalted && nowElapsedMs >= nextAllowedElapsedMs

    @Synchronized
    fun remainingBackoffMs(nowElapsedMs: Long): Long = if (authHalted) maxDelayMs else (nextAllowedElapsedMs - nowElapsedMs).coerceAtLeast(0L)

    @Synchronized
    fun recordSuccess() {
        previousDelayMs = baseDelayMs
        nextAllowedElapsedMs = 0L
        authHalted = false
    }

    @Synchronized
    fun reset() = recordSuccess()

    @Synchronized
    fun recordFailure(
        nowElapsedMs: Long,
        statusCode: Int? = null,
        retryAfterMs: Long? = null,
    ): Long {
        // Rejected credentials: stop attempting until the backoff is reset.
        if (statusCode == 401) {
            authHalted = true
            nextAllowedElapsedMs = Long.MAX_VALUE
            // Returns -1 instead of a delay, since no retry time is scheduled.
            return -1L
        }
        // With the defaults and previous 15 s: triple is 45 s, range 30 s, and a random 0.5 gives
        // jitter 15 s and delay 30 s. The next failure then draws from 15 to 90 s, until triple
        // reaches the 5 min cap.
        val triple = min(maxDelayMs, previousDelayMs * 3)
        val range = (max(baseDelayMs, triple) - baseDelayMs).coerceAtLeast(0L)
        val jitter = (range * randomDouble().coerceIn(0.0, 1.0)).toLong()
        var delay = baseDelayMs + jitter
        if (retryAfterMs != null && retryAfterMs > 0L) {
            // Adds up to 3 s of random spread to the server hint and caps the sum at
            // maxRetryAfterMs. The result can only lengthen the computed delay.
            val wake = (randomDouble().coerceIn(0.0, 1.0) * 3_000).toLong()
            delay = max(delay, (retryAfterMs + wake).coerceAtMost(maxRetryAfterMs))
        }
        // A Retry-After delay can exceed maxDelayMs, so it is clamped before it sets the next
        // window.
        previousDelayMs = delay.coerceIn(baseDelayMs, maxDelayMs)
        nextAllowedElapsedMs = nowElapsedMs + delay
        return delay
    }

    companion object {
        const val DEFAULT_BASE_DELAY_MS = 15_000L
        const val DEFAULT_MAX_DELAY_MS = 5 * 60_000L
        const val DEFAULT_MAX_RETRY_AFTER_MS = 10 * 60_000L

        /** Accepts a Retry-After value given either in seconds or as an RFC 1123 date. */
        fun parseRetryAfterMs(
            headerValue: String?,
            nowEpochMs: Long = System.currentTimeMillis(),
            maxMs: Long = DEFAULT_MAX_RETRY_AFTER_MS,
        ): Long? {
            val value = headerValue?.trim().orEmpty()
            if (value.isEmpty()) return null
            // "120" gives 120000 ms capped at maxMs, and "0" or "-5" gives 0. Text that is not a
            // number falls through to date parsing.
            value.toLongOrNull()?.let { seconds ->
                if (seconds <= 0) return 0L
                return min(seconds * 1_000L, maxMs)
            }
            return runCatching {
                val retryAt = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
                val delta = retryAt - nowEpochMs
                // A date in the past gives 0, and a date that fails to parse gives null.
                if (delta > 0L) min(delta, maxMs) else 0L
            }.getOrNull()
        }
    }
}
