/*
 * The rules background tracking rests on: the SQLite queue's order and cap, micro-batching while
 * standing still, tick spacing by window and battery, the runtime settings a reply may change, the
 * health cooldown and the capture interval bounds.
 */
package com.example.gpsapp_mobile.tracking

import java.time.OffsetDateTime
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Checks each tracking rule directly, without the service: the per-owner SQLite queue, the
 * stationary micro-batch policy, the tick delay from scan interval, battery and collection window,
 * the runtime settings fetch, the health cooldown and the capture interval. Each test works on
 * fresh objects, except that they share one base config with a 60 s scan interval, a 40 %
 * power-saving threshold and no window. The settings test runs its own MockWebServer. Expected
 * values are written as traced numbers, so the thresholds can be read off the assertions.
 */
@RunWith(RobolectricTestRunner::class)
class TrackingRulesTest {
    private val config = TrackingConfig(
        apiBaseUrl = "https://example.invalid", deviceId = "d1", userId = "u1", projectId = "p1",
        accessToken = "t", scanIntervalMs = 60_000L, powerSavingThresholdPercent = 40, sessionGeneration = "g1",
    )

    /**
     * Points differ only in id and recordedAt, so comparing a peeked point with `point("3")`
     * checks every stored column.
     */
    private fun point(id: String, recordedAt: String = "2026-01-01T00:00:00Z") = PendingUploadPoint(
        clientEventId = id, userId = "u1", projectId = "p1", recordedAt = recordedAt,
        latitude = 31.0, longitude = 121.0, accuracy = null, speed = 1.5, batteryLevel = null, isOffline = false,
    )

    @Test
    fun sqliteQueueKeepsOrderMovesReenqueuedPointsToTheTailAndCapsEachOwner() {
        val queue = TrackingPendingQueueDb(RuntimeEnvironment.getApplication())
        queue.enqueueAll("a", listOf(point("1"), point("2"), point("3")), maxPerOwner = 3)
        // Re-enqueuing 2 moves it to the tail, and 4 is appended. The cap of 3 then drops the
        // oldest row, 1, which leaves 3, 2, 4.
        queue.enqueueAll("a", listOf(point("2"), point("4", "2026-01-02T00:00:00+08:00")), maxPerOwner = 3)
        queue.enqueue("b", point("9"))
        assertEquals(listOf("3", "2", "4"), queue.loadAll("a").map { it.clientEventId })
        assertEquals(listOf("3", "2"), queue.peek("a", 2).map { it.clientEventId })
        assertEquals(point("3"), queue.peek("a", 1).single())
        // Point 4's midnight at +08:00 is 16:00 UTC of the day before, which is later than the
        // others' midnight UTC. This shows that offsets are honoured.
        assertEquals(OffsetDateTime.parse("2026-01-01T16:00:00Z").toInstant().toEpochMilli(), queue.maxRecordedAtMs("a"))
        queue.deleteIds("a", listOf("3", "4"))
        assertEquals(listOf("2"), queue.loadAll("a").map { it.clientEventId })
        // Even with a cap of 0, the newest row (6) is kept, and owner b is left alone.
        queue.replaceForOwner("a", listOf(point("5"), point("6")), maxPerOwner = 0)
        assertEquals(listOf("6"), queue.loadAll("a").map { it.clientEventId })
        assertEquals(1, queue.countForOwner("b"))
        // An unparseable time counts as 0 ms.
        assertEquals(0L, TrackingPendingQueueDb.parseRecordedAtMs("yesterday"))
    }

    @Test
    fun standingStillHoldsPointsUntilTheBatchOrTheHoldTimeIsFull() {
        val policy = StationaryMicroBatchPolicy()
        // With no upload recorded yet, nothing is held back.
        assertFalse(policy.shouldDeferUpload(31.0, 121.0, 1, 1_000, isForeground = false))
        policy.recordUploadSuccess(31.0, 121.0)
        // 0.00005° (about 5.6 m) from the last upload counts as standing still.
        assertTrue(policy.shouldDeferUpload(31.00005, 121.0, 1, 1_000, isForeground = false))
        assertTrue(policy.shouldDeferUpload(31.00005, 121.0, 2, 40_000, isForeground = false))
        // With 2 pending at 51 s, the hold time has run out, so the batch is sent.
        assertFalse(policy.shouldDeferUpload(31.00005, 121.0, 2, 51_000, isForeground = false))
        // At 52 s a single pending point is held again.
        assertTrue(policy.shouldDeferUpload(31.00005, 121.0, 1, 52_000, isForeground = false))
        // Three pending points fill the batch, and they are sent.
        assertFalse(policy.shouldDeferUpload(31.00005, 121.0, 3, 53_000, isForeground = false))
        // 0.001° (about 111 m) counts as movement, and the point is sent at once.
        assertFalse(policy.shouldDeferUpload(31.001, 121.0, 1, 54_000, isForeground = false))
        // In the foreground nothing is held back.
        assertFalse(policy.shouldDeferUpload(31.00005, 121.0, 1, 55_000, isForeground = true))
    }

    @Test
    fun ticksFollowTheScanIntervalTheBatteryAndTheCollectionWindow() {
        val noon = OffsetDateTime.parse("2026-06-01T12:00:00+08:00").toInstant().toEpochMilli()
        assertEquals(60_000L, TrackingPowerPolicy.nextTickDelayMs(config, 80, noon))
        // A 1 s scan interval is raised to 5 s; a null battery level changes nothing.
        assertEquals(5_000L, TrackingPowerPolicy.nextTickDelayMs(config.copy(scanIntervalMs = 1_000L), null, noon))
        // At 35 %, below the 40 % threshold, a 10 s interval becomes 60 s.
        assertEquals(60_000L, TrackingPowerPolicy.nextTickDelayMs(config.copy(scanIntervalMs = 10_000L), 35, noon))
        // Lower battery stretches a 60 s interval to 180 s at 20 % and to 300 s at 10 %.
        assertEquals(180_000L, TrackingPowerPolicy.nextTickDelayMs(config, 20, noon))
        assertEquals(300_000L, TrackingPowerPolicy.nextTickDelayMs(config, 10, noon))
        val window = config.copy(dataCollectionStartTime = "12:10", dataCollectionEndTime = "18:00")
        assertTrue(TrackingPowerPolicy.isOutsideCollectionWindow(window, noon))
        // Ten minutes before the window opens, the next tick lands on the opening: 600 000 ms.
        assertEquals(600_000L, TrackingPowerPolicy.nextTickDelayMs(window, 80, noon))
        val tomorrow = window.copy(dataCollectionStartTime = "08:00")
        // An hour before the 08:00 opening, the delay is OFF_WINDOW_MAX_SLEEP_MS.
        assertEquals(TrackingPowerPolicy.OFF_WINDOW_MAX_SLEEP_MS, TrackingPowerPolicy.nextTickDelayMs(tomorrow, 80, noon - 5 * 3_600_000L))
        // An end time of 25:00 does not put noon outside the window.
        assertFalse(TrackingPowerPolicy.isOutsideCollectionWindow(window.copy(dataCollectionEndTime = "25:00"), noon))
    }

    @Test
    fun runtimeSettingsApplyOnlyForThisProjectWithAValidIntervalAndWindow() {
        val server = MockWebServer().apply { start() }
        val fetcher = TrackingRuntimeConfigFetcher(OkHttpClient())
        // The slash is trimmed so the fetched path has no double slash.
        val local = config.copy(apiBaseUrl = server.url("").toString().trimEnd('/'))
        fun reply(projectId: String, seconds: Int, start: String) = server.enqueue(MockResponse().setBody(
            """{"projectId":"$projectId","mobileUploadIntervalSeconds":$seconds,"dataCollectionStartTime":"$start","dataCollectionEndTime":"20:00"}""",
        ))
        var unauthorized = 0
        reply("p1", 30, "07:00")
        val updated = fetcher.fetchLatestRuntimeConfig(local) { unauthorized++ }
        assertEquals(local.copy(scanIntervalMs = 30_000L, dataCollectionStartTime = "07:00", dataCollectionEndTime = "20:00"), updated)
        assertEquals("/api/dashboard-settings/p1", server.takeRequest().path)
        reply("p2", 30, "07:00")
        // Rejected in turn: another project, a 4 s interval and a start time without a leading
        // zero. Each gives null.
        reply("p1", 4, "07:00")
        reply("p1", 30, "7:00")
        server.enqueue(MockResponse().setResponseCode(401))
        repeat(4) { assertNull(fetcher.fetchLatestRuntimeConfig(local) { unauthorized++ }) }
        // Only the 401 reached the unauthorized callback.
        assertEquals(1, unauthorized)
        server.shutdown()
    }

    @Test
    fun healthReportsAreCooledDownAcrossReasonsAndNewFixIsNeverReported() {
        val at = 10 * 60_000L
        assertTrue(TrackingHealthCooldownPolicy.shouldReport("upload_backoff", 0L, at))
        assertFalse(TrackingHealthCooldownPolicy.shouldReport("upload_backoff", at - 60_000L, at))
        // Exactly GLOBAL_COOLDOWN_MS after the last report, reporting is allowed again.
        assertTrue(TrackingHealthCooldownPolicy.shouldReport("upload_backoff", at - TrackingHealthCooldownPolicy.GLOBAL_COOLDOWN_MS, at))
        // A last report later than now also allows reporting.
        assertTrue(TrackingHealthCooldownPolicy.shouldReport("upload_backoff", at + 60_000L, at))
        assertFalse(TrackingHealthCooldownPolicy.shouldReport("new_fix", 0L, at))
    }

    @Test
    fun captureIntervalFollowsTheUploadIntervalWithinItsBoundsUnlessPreviewing() {
        assertEquals(60_000L, AndroidLocationProviderPolicy.effectiveCaptureIntervalMs(60_000L, false))
        // Outside preview, the upload interval is held between 5 s and 300 s; preview always
        // captures every 2 s.
        assertEquals(5_000L, AndroidLocationProviderPolicy.effectiveCaptureIntervalMs(1_000L, false))
        assertEquals(300_000L, AndroidLocationProviderPolicy.effectiveCaptureIntervalMs(3_600_000L, false))
        assertEquals(2_000L, AndroidLocationProviderPolicy.effectiveCaptureIntervalMs(60_000L, true))
    }
}
