/*
 * Schedules the next runtime-settings refresh on the elapsed clock as a fixed 15-minute TTL plus
 * up to two minutes of random jitter.
 */
package com.example.gpsapp_mobile.tracking

import kotlin.random.Random

object RuntimeSettingsRefreshPolicy {
    const val BASE_TTL_MS = 15L * 60L * 1000L
    const val MAX_JITTER_MS = 2L * 60L * 1000L

    fun nextRefreshElapsedMs(
        nowElapsedMs: Long,
        randomDouble: () -> Double = { Random.nextDouble() },
    ): Long {
        // Clamping keeps the jitter within 0..120000 ms; for example, a random 0.5 gives 60000, so
        // now=1000 returns 1000 + 900000 + 60000 = 961000.
        val jitter = (randomDouble().coerceIn(0.0, 1.0) * MAX_JITTER_MS).toLong()
        return nowElapsedMs + BASE_TTL_MS + jitter
    }
}
