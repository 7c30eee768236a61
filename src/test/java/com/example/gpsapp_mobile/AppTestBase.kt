/*
 * Starts the app as Android does (the manifest's application, then MainActivity) with the
 * stand-ins in place, and plays Dart through the engine's executor for the tests that extend it.
 */
package com.example.gpsapp_mobile

import android.app.Application
import android.content.Context
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.example.gpsapp_mobile.stubs.AndroidSystem
import com.example.gpsapp_mobile.stubs.Backend
import com.example.gpsapp_mobile.tracking.AndroidNativePreviewStream
import io.flutter.embedding.engine.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.platform.PlatformViewsController
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder

/**
 * Gives each Robolectric test a running app. Before each test it prepares the device, starts the
 * local backend, builds MainActivity through setup, and keeps its engine's DartExecutor and
 * platform views controller; after each test it tears these down again. The helpers play the Dart
 * side: call sends a method call and settles queued work before returning the reply's value, and
 * listen collects an event channel's events into a list. sensor and fix push readings through
 * Robolectric shadows, each settling afterwards so that assertions see the result.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val backend = Backend(token = "token-1")
    protected val system = AndroidSystem(app)
    protected val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    protected val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * These are set only in startApp, so reading them before it runs throws.
     */
    protected lateinit var activity: MainActivity
    protected lateinit var dart: DartExecutor
    protected lateinit var views: PlatformViewsController
    /** Calls native code made on Dart, as "channel method arguments". */
    protected val dartCalls = mutableListOf<String>()

    @Before
    fun startApp() {
        system.prepareDevice()
        // The device, the certificate and the backend are all in place before the activity is
        // built, so whatever the activity does during setup finds them ready.
        Backend.trustCertificate()
        backend.start()
        // setup drives the activity to resumed, so the Flutter engine exists when its executor is
        // read below.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = activity.flutterEngine!!.dartExecutor
        views = activity.flutterEngine!!.platformViewsController
        // Every native-to-Dart call gets a null reply; only its text is recorded.
        dart.dartHandler = { channel, call: MethodCall -> dartCalls += "$channel ${call.method} ${call.arguments}"; null }
    }

    @After
    fun stopApp() {
        // clearSink is called on the object rather than on an instance, so a sink from this test
        // would otherwise outlive the activity.
        AndroidNativePreviewStream.clearSink()
        // service is null when the test never started one. settle then runs what destroy queued,
        // before the backend stops.
        system.service?.destroy()
        system.settle()
        backend.stop()
    }

    protected fun consent(value: Boolean) {
        // commit writes synchronously, so the next read sees the value; flutter. is the prefix
        // Flutter's shared preferences plugin puts on its keys.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.privacy_location_consent_v1", value).commit()
    }

    /** Dart calls [method]; the reply's value, after queued work ran. */
    protected fun call(channel: String, method: String, args: Any? = null): Any? =
        dart.call(channel, method, args).also { system.settle() }?.value

    /** Dart listens on [channel]; the events it receives. */
    protected fun listen(channel: String): MutableList<Any?> = mutableListOf<Any?>().also { events ->
        dart.listen(channel, null, object : EventChannel.EventSink {
            // Errors are recorded by their code alone, in the same list as events.
            override fun success(event: Any?) { events += event }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events += errorCode }
            override fun endOfStream() = Unit
        })
        // Settling lets the listen request reach native code before the test sends anything.
        system.settle()
    }

    protected fun sensor(type: Int, vararg values: Float) {
        // Each sample is stamped with the current elapsed-realtime clock, and settle runs the
        // listener's queued work.
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), values)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(),
        )
        system.settle()
    }

    /**
     * time is taken from uptime, not wall-clock time, accuracy is fixed at 5 m, and mock sets
     * isMock.
     */
    protected fun fix(latitude: Double, longitude: Double, mock: Boolean = false) {
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 5f
            time = SystemClock.uptimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            isMock = mock
        })
        system.settle()
    }
}
