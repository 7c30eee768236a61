/*
 * Jobs 1 and 2: the privacy gate at process start and the motion channel as MainActivity
 * registers it, then the rules beneath (privacy call order, the motion window's statistics and
 * gravity crossings).
 */
package com.example.gpsapp_mobile

import android.hardware.Sensor
import android.os.SystemClock
import com.amap.api.maps.MapsInitializer
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Runs against the app started by AppTestBase and checks three things: the map SDK privacy flags
 * across repeated Application.onCreate calls, the order and failure handling of
 * AMapPrivacyInitializer, and the motion method channel with its event stream. The motion tests
 * feed accelerometer samples through the sensor helper and move the clock with system.advance.
 * Each reads a single window after a sample that follows at least a second of advanced time.
 */
class AppStartTest : AppTestBase() {
    private val motion = "com.example.gpsapp_mobile/motion"

    @Test
    fun privacyIsShownAndAgreedAtProcessStartOnlyWithConsent() {
        // Resetting both flags first keeps the result independent of whatever the application's
        // earlier onCreate already applied.
        MapsInitializer.updatePrivacyShow(app, false, false)
        MapsInitializer.updatePrivacyAgree(app, false)
        app.onCreate()
        assertFalse(MapsInitializer.privacyShown || MapsInitializer.privacyAgreed)
        // consent commits the flag to Flutter's preferences before the second onCreate reads it.
        consent(true)
        app.onCreate()
        assertTrue(MapsInitializer.privacyShown && MapsInitializer.privacyAgreed)
    }

    @Test
    fun privacyShowRunsBeforeAgreeAndAFailureGivesFalse() {
        val steps = mutableListOf<String>()
        // show throws, so agree is skipped and onFailure runs instead, and apply returns false.
        val failed = AMapPrivacyInitializer.apply(
            updatePrivacyShow = { steps += "show"; error("sdk") },
            updatePrivacyAgree = { steps += "agree" },
            onFailure = { steps += "failure" },
        )
        assertFalse(failed)
        assertEquals(listOf("show", "failure"), steps)
        // Without consent, applyIfConsented returns false before calling either lambda, so steps
        // keeps its two entries.
        assertFalse(AMapPrivacyInitializer.applyIfConsented(false, { steps += "show" }, { steps += "agree" }, {}))
        assertEquals(2, steps.size)
    }

    @Test
    fun motionSendsOneSecondWindowsUntilStopped() {
        val events = listen("$motion/events")
        val startedAt = SystemClock.uptimeMillis()
        assertEquals(true, call(motion, "start"))
        sensor(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9f)
        system.advance(500)
        sensor(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 11f)
        system.advance(600)
        sensor(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9f)
        // Samples at 0, 500 and 1100 ms have magnitudes 9, 11 and 9, giving a mean of 29/3 and a
        // population standard deviation of sqrt(8/9), about 0.9428. The rise 9 to 11 and the fall
        // 11 to 9 each cross gravity, which makes pk 2.
        val window = events.single() as Map<*, *>
        // ms is the uptime when start was called, not the time of the closing sample.
        assertEquals(startedAt, window["ms"])
        assertEquals(29f / 3, window["mAbs"] as Float, 1e-5f)
        assertEquals(0.9428f, window["sd"] as Float, 1e-4f)
        assertEquals(2, window["pk"])
        assertEquals(true, call(motion, "stop"))
        // After stop, no MotionChannel listener remains on the sensor manager.
        assertFalse(shadowOf(sensors).getListeners().any { it is MotionChannel })
    }

    @Test
    fun motionSkipsRejectedSamplesAndCountsOnlyTrueCrossings() {
        val events = listen("$motion/events")
        call(motion, "start")
        sensor(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9f)
        // The samples of 3000 and NaN are rejected and leave no trace, while the one exactly at
        // gravity is kept.
        sensor(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 3_000f)
        sensor(Sensor.TYPE_ACCELEROMETER, 0f, 0f, Float.NaN)
        sensor(Sensor.TYPE_ACCELEROMETER, 0f, 0f, SensorManagerGravity)
        system.advance(1_000)
        sensor(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9f)
        val window = events.single() as Map<*, *>
        // 9 to g to 9 touches gravity without crossing it, so pk stays 0, while the mean still
        // includes g.
        assertEquals(0, window["pk"])
        assertEquals((9f + SensorManagerGravity + 9f) / 3, window["mAbs"] as Float, 1e-5f)
    }

    @Test
    fun motionStartAnswersFalseWithoutAnAccelerometer() {
        // With no default accelerometer, start on a freshly registered engine answers false.
        shadowOf(sensors).removeSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
        val engine = FlutterEngine(app)
        MotionChannel(app).register(engine)
        assertEquals(false, engine.dartExecutor.call(motion, "start", null)?.value)
    }

    private companion object {
        const val SensorManagerGravity = android.hardware.SensorManager.GRAVITY_EARTH
    }
}
