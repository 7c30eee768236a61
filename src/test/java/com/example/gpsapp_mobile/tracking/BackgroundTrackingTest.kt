/*
 * Jobs 8 to 16: background tracking as Dart drives it through MainActivity's channel, with the
 * service, the boot receiver and the backend stand-in running as the app runs them.
 */
package com.example.gpsapp_mobile.tracking

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.LocationManager
import android.os.SystemClock
import com.example.gpsapp_mobile.AppTestBase
import com.example.gpsapp_mobile.MainActivity
import com.example.gpsapp_mobile.stubs.Backend
import java.time.Instant
import java.time.ZoneOffset
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BackgroundTrackingTest : AppTestBase() {
    /**
     * Name of the method channel that carries start and stop; `call` returns that channel's reply.
     */
    private val channel = "com.example.gpsapp_mobile/background_tracking"
    /**
     * Name of the event channel that `listen` subscribes to for live fixes.
     */
    private val preview = "com.example.gpsapp_mobile/background_tracking_stream"
    /**
     * Owner key for u1, p1 and d1, the same user, project and device as in `config`, so `queued`
     * counts only this session's points.
     */
    private val ownerKey = TrackingPendingKeyPolicy.current("u1", "p1", "d1")

    /**
     * The later pair wins when maps are added, so an override replaces just that key; for example,
     * `start("g", "userId" to "a/b")` keeps every other field valid.
     */
    private fun config(generation: String, vararg overrides: Pair<String, Any?>) = mapOf(
        "apiBaseUrl" to backend.url, "deviceId" to "d1", "userId" to "u1", "projectId" to "p1",
        "accessToken" to "token-1", "scanIntervalMs" to 60_000, "sessionGeneration" to generation,
    ) + overrides

    /**
     * The health test grants only coarse location instead, to show what happens when fine and
     * background location are missing.
     */
    private fun grant() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
    )

    private fun start(generation: String, vararg overrides: Pair<String, Any?>) =
        call(channel, "start", config(generation, *overrides))

    private fun stop(generation: String, userId: String = "u1") =
        call(channel, "stop", mapOf("sessionGeneration" to generation, "userId" to userId, "projectId" to "p1", "deviceId" to "d1"))

    /**
     * Gives the interval of every GPS-provider request now registered; an empty list means no
     * location updates are being requested.
     */
    private fun intervals() = shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).map { it.intervalMillis }

    private fun queued() = TrackingPendingQueueDb(app).countForOwner(ownerKey)

    /**
     * Gives null when nothing has been posted under the controller's notification id.
     */
    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(TrackingForegroundNotificationController.NOTIFICATION_ID)

    private fun notificationText() = notification()?.extras?.getString(Notification.EXTRA_TEXT)

    /** HH:mm in UTC+8 of the device clock plus [offsetMs]. */
    private fun clockIn(offsetMs: Long) = Instant.ofEpochMilli(SystemClock.uptimeMillis() + offsetMs)
        .atOffset(ZoneOffset.ofHours(8)).let { String.format("%02d:%02d", it.hour, it.minute) }

    /** Starts a session whose collection window opens in two hours and closes in three. */
    private fun startBeforeTheWindow(generation: String) =
        start(generation, "dataCollectionStartTime" to clockIn(2 * 3_600_000), "dataCollectionEndTime" to clockIn(3 * 3_600_000))

    /**
     * The token must come back in clear through TrackingConfigStore.load, yet no value in either
     * preferences file may contain its text.
     */
    @Test
    fun startRunsTheForegroundServiceAndKeepsTheConfigWithItsTokenEncrypted() {
        grant()
        assertEquals(true, start("gen-start"))
        // `system.service` is null when no service is running, so the `!!` also checks that start
        // brought one up.
        val service = system.service!!.get()
        assertEquals(TrackingForegroundNotificationController.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertEquals(listOf(60_000L), intervals())
        assertEquals("token-1", TrackingConfigStore(app).load()?.accessToken)
        listOf(AppSessionTokenStore.PREFERENCES_NAME, "gpsapp_tracking_config").forEach { name ->
            val values = app.getSharedPreferences(name, Context.MODE_PRIVATE).all.values
            assertFalse(values.any { it.toString().contains("token-1") })
        }
    }

    @Test
    fun anInvalidConfigStartsNothing() {
        grant()
        // Each pair breaks exactly one field of an otherwise valid config. Every one of them must
        // make start return false and leave no service running.
        listOf(
            "apiBaseUrl" to "http://localhost:1",
            "userId" to "a/b",
            "accessToken" to "  ",
            "sessionGeneration" to "bad generation",
        ).forEach { bad ->
            assertEquals(false, start("gen-invalid", bad))
            assertNull(system.service)
        }
        // None of the four rejected starts left tracking enabled in the store.
        assertFalse(TrackingConfigStore(app).isEnabled())
    }

    /**
     * In the foreground the first fix is sent at once and nothing is queued. In the background, a
     * fix 0.00002° of latitude (about 2 m) from the uploaded one is held: 1 sent and 1 queued. It
     * goes out within the next minute, giving 2 sent and 0 queued. A mocked fix is neither sent
     * nor queued.
     */
    @Test
    fun eachFixIsUploadedAndNotifiedAStandingDeviceIsBatchedInTheBackgroundAndMockedFixesStayOut() {
        grant()
        start("gen-upload")
        fix(31.2301, 121.4701)
        val sent = backend.points.values.single()
        assertEquals(31.2301, sent.getDouble("latitude"), 0.0)
        assertEquals("android-native", sent.getString("provider"))
        assertEquals(0, queued())
        assertTrue(notificationText()!!.startsWith("最近上传"))
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity::class.java.name, notification()!!.contentIntent?.let { shadowOf(it).savedIntent.component?.className })
        // Lets a full 60 s scan interval pass before the app goes to the background.
        system.advance(60_000, stepMs = 10_000)
        system.setAppInForeground(false)
        fix(31.23012, 121.4701)
        assertEquals(listOf(1, 1), listOf(backend.points.size, queued()))
        system.advance(60_000, stepMs = 10_000)
        assertEquals(listOf(2, 0), listOf(backend.points.size, queued()))
        fix(31.2401, 121.4801, mock = true)
        assertEquals(listOf(2, 0), listOf(backend.points.size, queued()))
    }

    /**
     * While the backend is down, the failed upload goes to the SQLite queue. The row outlives a
     * service restart, and after 61 s (just over one 60 s tick) it is sent and deleted.
     */
    @Test
    fun pointsQueuedOfflineSurviveARestartAndAreSentLater() {
        grant()
        start("gen-offline")
        backend.stop()
        fix(31.2301, 121.4701)
        assertEquals(1, queued())
        system.restartService()
        backend.start()
        system.advance(61_000, stepMs = 10_000)
        assertEquals(1, backend.points.size)
        assertEquals(0, queued())
    }

    /**
     * The window opens in two hours, so tracking registers no request. A preview listener alone
     * adds a 2 s request and gets each fix as a map. Cancelling the listener removes that request
     * again.
     */
    @Test
    fun previewListenersGetEachFixAndFastUpdatesEvenOutsideTheWindow() {
        grant()
        startBeforeTheWindow("gen-preview")
        assertEquals(emptyList<Long>(), intervals())
        val events = listen(preview)
        assertEquals(listOf(2_000L), intervals())
        fix(31.2301, 121.4701)
        val event = events.single() as Map<*, *>
        assertEquals(31.2301, event["latitude"])
        assertEquals(false, event["isMocked"])
        dart.cancel(preview, null)
        // Lets the cancellation be processed before the requests are read.
        system.settle()
        assertEquals(emptyList<Long>(), intervals())
    }

    /**
     * The backend's 30 s setting is applied both to the GPS request and to the stored config.
     */
    @Test
    fun runtimeSettingsChangeTheIntervalAndA401HaltsUploads() {
        grant()
        backend.setSettings("p1", 30, "00:00", "23:59")
        start("gen-settings")
        assertEquals(listOf(30_000L), intervals())
        assertEquals(30_000L, TrackingConfigStore(app).load()?.scanIntervalMs)
        // For these 18 minutes the backend no longer accepts token-1, so calls in that span get
        // 401. Uploads stay halted after the token is accepted again: the later fix is only
        // queued.
        backend.token = "rotated"
        system.advance(18 * 60_000L, stepMs = 60_000)
        backend.token = "token-1"
        // Cleared so that only requests made after the token is restored are checked.
        backend.log.clear()
        fix(31.2301, 121.4701)
        system.advance(5 * 60_000L, stepMs = 60_000)
        assertFalse(backend.log.any { it.startsWith("POST /api/locations/batch") })
        assertEquals(1, queued())
    }

    /**
     * The window opens at +120 min. No request exists at +110 min, and the 60 s request is back by
     * +135 min.
     */
    @Test
    fun outsideTheCollectionWindowUpdatesStopUntilItOpens() {
        grant()
        startBeforeTheWindow("gen-window")
        assertEquals(emptyList<Long>(), intervals())
        system.advance(110 * 60_000L, stepMs = 5 * 60_000)
        assertEquals(emptyList<Long>(), intervals())
        system.advance(25 * 60_000L, stepMs = 5 * 60_000)
        assertEquals(listOf(60_000L), intervals())
    }

    /**
     * With only coarse location, the service still runs but requests no GPS updates. It posts a
     * location_permission_missing heartbeat, and the next one comes no sooner than the fourth
     * minute and by the sixth.
     */
    @Test
    fun trackingProblemsArePostedAsHeartbeatsWithACooldown() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        start("gen-health")
        assertNotNull(system.service)
        assertEquals(emptyList<Long>(), intervals())
        val health = backend.heartbeats.single().getJSONArray("trackingHealth").getJSONObject(0)
        assertEquals("location_permission_missing", health.getString("reason"))
        system.advance(4 * 60_000L, stepMs = 60_000)
        assertEquals(1, backend.heartbeats.size)
        system.advance(2 * 60_000L, stepMs = 60_000)
        assertEquals(2, backend.heartbeats.size)
    }

    /**
     * gen-new supersedes gen-old. Stopping gen-old, or an unknown generation of user u2, leaves
     * the service running. Stopping gen-other for u1 retires the active session: the service, its
     * requests and the stored config are gone. After that, neither a new start of gen-new nor a
     * boot brings tracking back.
     */
    @Test
    fun stopRetiresOnlyTheActiveGenerationAndARevokedOneCannotStartAgain() {
        grant()
        start("gen-old")
        start("gen-new")
        assertEquals("ALREADY_SUPERSEDED", stop("gen-old"))
        assertEquals("REJECT", stop("gen-unknown", userId = "u2"))
        assertNotNull(system.service)
        assertEquals("RETIRE_ACTIVE", stop("gen-other"))
        assertNull(system.service)
        assertEquals(emptyList<Long>(), intervals())
        assertNull(TrackingConfigStore(app).load())
        start("gen-new")
        assertNull(system.service)
        system.boot()
        assertNull(system.service)
    }

    /**
     * The config stored by start is enough for a boot to bring the service and its 60 s request
     * back.
     */
    @Test
    fun bootResumesTheStoredSession() {
        grant()
        start("gen-boot")
        system.boot()
        assertNotNull(system.service)
        assertEquals(listOf(60_000L), intervals())
    }

    @Test
    fun uploadFailuresBackOffHonourRetryAfterDropRefusedBatchesAndHaltOn401() {
        // Replies queued here are served to batch uploads in order. Once the queue is empty, each
        // batch is answered with one accepted point, and any other path gets 404.
        val replies = ArrayDeque<MockResponse>()
        var batches = 0
        val server = MockWebServer().apply {
            useHttps(Backend.serverCertificates.sslSocketFactory(), false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    if (request.path == "/api/locations/batch") {
                        batches++
                        replies.removeFirstOrNull() ?: MockResponse().setBody("""{"accepted":1}""")
                    } else {
                        MockResponse().setResponseCode(404)
                    }
            }
            start()
        }
        grant()
        start("gen-failures", "apiBaseUrl" to "https://localhost:${server.port}")
        // The first batch gets 429 and the second gets 503, each with Retry-After 120 s.
        replies += MockResponse().setResponseCode(429).setHeader("Retry-After", "120")
        replies += MockResponse().setResponseCode(503).setHeader("Retry-After", "120")
        fix(31.2301, 121.4701)
        // 115 s is still short of the 120 s Retry-After, so only the first attempt has been made.
        system.advance(115_000, stepMs = 5_000)
        assertEquals(1, batches)
        // 145 s in total passes 120 s: the second attempt fails too, and the point stays queued.
        system.advance(30_000, stepMs = 5_000)
        assertEquals(2, batches)
        assertEquals(1, queued())
        // The second delay grows to at most five minutes.
        system.advance(285_000, stepMs = 5_000)
        assertEquals(3, batches)
        assertEquals(0, queued())
        // A 400 refuses the next batch, and the point is dropped instead of queued.
        replies += MockResponse().setResponseCode(400)
        fix(31.2401, 121.4801)
        assertEquals(0, queued())
        // The 401 answers the batch of the fix after it, making 5 batches. No batch follows in the
        // next ten minutes, and that point stays queued.
        replies += MockResponse().setResponseCode(401)
        system.advance(60_000, stepMs = 10_000)
        fix(31.2501, 121.4901)
        system.advance(10 * 60_000L, stepMs = 60_000)
        assertEquals(5, batches)
        assertEquals(1, queued())
        server.shutdown()
    }
}
