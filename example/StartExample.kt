/*
 * The start example: launches the app under Robolectric as Android does (the manifest's
 * GpsAppApplication, then MainActivity) and plays the host's part from a JSON-lines file of steps
 * (system property "steps"), printing each reply, each event and each call native code makes on
 * Dart as it comes. The step format is in the README; "{{backend}}" in a step stands for the
 * backend stand-in's URL.
 */
package com.example.gpsapp_mobile.example

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import com.amap.api.maps.MapsInitializer
import com.amap.api.maps.TextureMapView
import com.example.gpsapp_mobile.MainActivity
import com.example.gpsapp_mobile.stubs.AndroidSystem
import com.example.gpsapp_mobile.stubs.Backend
import com.example.gpsapp_mobile.tracking.TrackingForegroundNotificationController
import io.flutter.plugin.common.EventChannel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class StartExample {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val backend = Backend()
    private val system = AndroidSystem(app)
    private val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Test
    fun run() {
        system.prepareDevice()
        Backend.trustCertificate()
        backend.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor
        val views = activity.flutterEngine!!.platformViewsController
        dart.dartHandler = { channel, call -> println("dart $channel.${call.method} ${call.arguments}"); null }
        File(System.getProperty("steps")!!).readLines().filter { it.isNotBlank() }.forEach { line ->
            val step = JSONObject(line.replace("{{backend}}", backend.url))
            println("> $line")
            when {
                step.has("call") -> {
                    val reply = dart.call(step.getString("call"), step.getString("method"), plain(step.opt("args")))
                    system.settle()
                    println("reply ${step.getString("method")} ${reply?.kind} ${reply?.value}")
                }
                step.has("listen") -> dart.listen(step.getString("listen"), null, sink(step.getString("listen")))
                    .also { system.settle() }
                step.has("cancel") -> dart.cancel(step.getString("cancel"), null).also { system.settle() }
                step.has("view") -> views.createView(MainActivity.AMAP_VIEW_TYPE, step.getInt("view"), plain(step.opt("params")))
                    .also { shadowOf(android.os.Looper.getMainLooper()).idle() }
                step.has("prefs") -> app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().apply {
                    step.getJSONObject("prefs").let { values -> values.keys().forEach { putBoolean(it, values.getBoolean(it)) } }
                }.commit()
                step.has("grant") -> shadowOf(app).grantPermissions(*plainList(step.getJSONArray("grant")).map { it.toString() }.toTypedArray())
                step.has("battery") -> app.getSystemService(BatteryManager::class.java)?.let {
                    shadowOf(it).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, step.getInt("battery"))
                }
                step.has("fix") -> fix(step.getJSONObject("fix"))
                step.has("sensor") -> {
                    val type = if (step.getString("sensor") == "magnetic") Sensor.TYPE_MAGNETIC_FIELD else Sensor.TYPE_ACCELEROMETER
                    val values = plainList(step.getJSONArray("values")).map { (it as Number).toFloat() }.toFloatArray()
                    shadowOf(sensors).sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(),
                    )
                    system.settle()
                }
                step.has("touch") -> mapView(views.views[step.getInt("touch")]?.getView())?.dispatchTouchEvent(
                    MotionEvent.obtain(0, SystemClock.uptimeMillis(), if (step.getString("action") == "down") 0 else 1, 100f, 100f, 0),
                ).also { system.settle() }
                step.has("app") -> system.setAppInForeground(step.getString("app") == "foreground")
                step.has("boot") -> system.boot()
                step.has("restart") -> system.restartService()
                step.has("wait") -> system.advance(step.getLong("wait"))
                step.has("backend") -> step.getJSONObject("backend").let { b ->
                    if (b.has("token")) backend.token = b.getString("token")
                    b.optJSONObject("settings")?.let {
                        backend.setSettings(it.getString("projectId"), it.getInt("intervalSeconds"), it.getString("start"), it.getString("end"))
                    }
                    when (b.optString("state")) { "down" -> backend.stop(); "up" -> backend.start() }
                }
                step.has("show") -> show(step.getString("show"), views.views[step.optInt("id")]?.getView())
            }
        }
        backend.stop()
    }

    private fun sink(channel: String) = object : EventChannel.EventSink {
        override fun success(event: Any?) = println("event $channel $event")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("error $channel $errorCode")
        override fun endOfStream() = println("end $channel")
    }

    private fun fix(json: JSONObject) {
        val location = Location(json.optString("provider", LocationManager.GPS_PROVIDER)).apply {
            latitude = json.getDouble("latitude")
            longitude = json.getDouble("longitude")
            accuracy = json.optDouble("accuracy", 10.0).toFloat()
            if (json.has("speed")) speed = json.getDouble("speed").toFloat()
            time = SystemClock.uptimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            isMock = json.optBoolean("mock")
        }
        shadowOf(locations).simulateLocation(location)
        system.settle()
    }

    private fun mapView(root: android.view.View?) = (root as? ViewGroup)?.getChildAt(0) as? TextureMapView

    private fun show(what: String, view: android.view.View?) {
        when (what) {
            "map" -> {
                val texture = mapView(view) ?: return println("map: none (no consent)")
                val map = texture.map
                println("map ${texture.lifecycleState} camera=${map.cameraPosition} myLocationEnabled=${map.isMyLocationEnabled}")
                println("  marker=${map.myLocation?.let { "${it.latitude},${it.longitude}" }} type=${map.myLocationStyle?.locationType}")
                map.circles.forEach { println("  circle center=${it.center} r=${it.radius} stroke=${hex(it.options.strokeColor)} z=${it.options.zIndex}") }
                map.polygons.forEach { println("  polygon points=${it.points.size} stroke=${hex(it.options.strokeColor)} z=${it.options.zIndex}") }
            }
            "privacy" -> println("privacy shown=${MapsInitializer.privacyShown} agreed=${MapsInitializer.privacyAgreed}")
            "notification" -> shadowOf(app.getSystemService(NotificationManager::class.java))
                .getNotification(TrackingForegroundNotificationController.NOTIFICATION_ID)
                .let {
                    println("notification ${it?.extras?.getString(Notification.EXTRA_TITLE)}: ${it?.extras?.getString(Notification.EXTRA_TEXT)}")
                    println("  opens ${it?.contentIntent?.let { tap -> shadowOf(tap).savedIntent.component?.className } ?: "none"}")
                }
            "service" -> println("service running=${system.service != null} updates=${shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).map { it.intervalMillis }}")
            "backend" -> {
                println("backend points=${backend.points.size} heartbeats=${backend.heartbeats.size}")
                backend.log.forEach { println("  $it") }
                backend.log.clear()
            }
        }
    }

    private fun hex(color: Int) = String.format("#%08X", color)

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> plainList(value)
        JSONObject.NULL -> null
        else -> value
    }

    private fun plainList(array: JSONArray) = (0 until array.length()).map { plain(array.get(it)) }
}
