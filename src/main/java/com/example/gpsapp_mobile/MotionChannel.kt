/*
 * Samples the accelerometer and, about once a second, sends Dart the mean, standard deviation and
 * gravity-crossing count of the acceleration magnitude. Dart calls start and stop on the method
 * channel and listens on the events channel. onSensorChanged fills buffer and peakCount, and
 * flushSecond sends them and resets them. A window still closes and resets when no listener is
 * attached, so its data is then dropped.
 */
package com.example.gpsapp_mobile

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import kotlin.math.sqrt

/**
 * 位移引擎所需的"原始数据"层。
 *
 * 只提取佐证，**不做**推理：
 *   - 1 s 窗口的加速度 |a| 的均值
 *   - 同窗口 |a| 的标准差
 *   - 同窗口 |a| 穿越重力值的次数
 */
class MotionChannel(private val context: Context) : SensorEventListener {
    companion object {
        const val CHANNEL = "com.example.gpsapp_mobile/motion"
    }

    private val sensorMgr = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accel: Sensor? = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    /**
     * Holds the magnitudes of the current window, and peakCount counts gravity crossings within
     * the same window.
     */
    private val buffer = mutableListOf<Float>()
    private var lastSecondStart = 0L
    private var eventSink: EventChannel.EventSink? = null

    /**
     * hasPreviousSample stops a crossing from being counted against the initial 0f or a value left
     * over from an earlier run.
     */
    private var lastValue = 0f
    private var peakCount = 0
    private var hasPreviousSample = false

    fun register(flutterEngine: FlutterEngine) {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "start" -> result.success(start())
                    "stop" -> { stop(); result.success(true) }
                    else -> result.notImplemented()
                }
            }

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, "$CHANNEL/events")
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(args: Any?, sink: EventChannel.EventSink?) { eventSink = sink }
                override fun onCancel(args: Any?) { eventSink = null }
            })
    }

    private fun start(): Boolean {
        // Without an accelerometer, Dart gets false and no listener is registered.
        if (accel == null) return false
        buffer.clear()
        peakCount = 0
        hasPreviousSample = false
        lastSecondStart = System.currentTimeMillis()
        // 50 Hz：够过零检测
        return sensorMgr.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME)
    }

    private fun stop() {
        sensorMgr.unregisterListener(this)
        buffer.clear()
        peakCount = 0
        hasPreviousSample = false
    }

    override fun onSensorChanged(event: SensorEvent) {
        val magnitude = sqrt(
            event.values[0] * event.values[0] +
                event.values[1] * event.values[1] +
                event.values[2] * event.values[2]
        )
        // Rejected samples change neither the window nor lastValue, so the crossing check skips
        // over them.
        if (!magnitude.isFinite() || magnitude > 2_000f) {
            return
        }
        buffer.add(magnitude)

        val referenceMagnitude = SensorManager.GRAVITY_EARTH
        val previousCentered = lastValue - referenceMagnitude
        val currentCentered = magnitude - referenceMagnitude
        // A crossing needs the two centred values to have opposite signs. For example, 9.0 then
        // 10.5 gives about -0.81 and +0.69, so the count goes up; a sample exactly at gravity
        // gives a zero product and is not counted.
        if (hasPreviousSample && previousCentered * currentCentered < 0f) peakCount += 1
        lastValue = magnitude
        hasPreviousSample = true

        val now = System.currentTimeMillis()
        // A window closes on the first sample at or after 1000 ms, so it lasts at least a second,
        // and longer after a gap in samples.
        if (now - lastSecondStart >= 1_000L) {
            flushSecond(now)
            // The next window starts at the flush time, so after a long gap only one window is
            // sent.
            lastSecondStart = now
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun flushSecond(nowMs: Long) {
        if (buffer.isEmpty()) return
        // This is the population statistic. For example, samples [9, 11] give a mean of 10, a
        // variance of (1+1)/2 = 1 and an sd of 1.
        val mean = buffer.sum() / buffer.size
        var variance = 0.0
        for (v in buffer) { val d = v - mean; variance += d * d }
        val sd = sqrt(variance / buffer.size).toFloat()

        // "ms" is the window's start time, because lastSecondStart is updated only after this
        // call.
        eventSink?.success(
            mapOf(
                "ms" to lastSecondStart,
                "mAbs" to mean,
                "sd" to sd,
                "pk" to peakCount
            )
        )
        // lastValue is kept, so a crossing between the last sample of one window and the first of
        // the next is counted in the new window.
        buffer.clear()
        peakCount = 0
    }
}
