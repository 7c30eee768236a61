/*
 * Stand-in for the part of Android's system that Robolectric leaves to the test: it hands each
 * service intent the app started to BackgroundLocationUploadService (creating the service when
 * needed and destroying it once it stopped itself), restarts it as the system restarts a sticky
 * service, reboots (ending the service, then delivering boot), sets whether the app is in the
 * foreground, and lets device time pass while the main looper and the service's worker run what is
 * queued. prepareDevice sets the device up as a phone has it before the app starts.
 */
package com.example.gpsapp_mobile.stubs

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import com.example.gpsapp_mobile.tracking.BackgroundLocationUploadService
import java.time.Duration
import java.time.Instant
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSensor

class AndroidSystem(private val app: Application) {
    var service: ServiceController<BackgroundLocationUploadService>? = null
        private set
    private var startId = 0

    /**
     * The clock (which app code reads as System.currentTimeMillis) at today, the key store, an
     * accelerometer and a magnetometer, and the battery at 80 %.
     */
    fun prepareDevice() {
        // Instant.now is the host's clock: System.currentTimeMillis here already reads the device's.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
        MemoryAndroidKeyStore.install()
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD).forEach {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(it))
        }
        app.getSystemService(BatteryManager::class.java)?.let {
            shadowOf(it).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        }
    }

    /** Runs queued work and delivers started services until nothing is left to do now. */
    fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(100) {
            BackgroundLocationUploadService.worker.submit {}.get()
            val busy = !looper.isIdle
            looper.idle()
            val intent = shadowOf(app).nextStartedService
            if (intent != null) deliver(intent)
            val stopped = service?.let { shadowOf(it.get()).isStoppedBySelf } == true
            if (stopped) destroyService()
            if (!busy && intent == null && !stopped) return
        }
    }

    /** Lets [millis] of device time pass in steps, settling after each. */
    fun advance(millis: Long, stepMs: Long = 1_000L) {
        var left = millis
        while (left > 0) {
            val step = minOf(stepMs, left)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            settle()
            left -= step
        }
    }

    /**
     * The user leaves the app or comes back to it, as the importance this process reports: a
     * foreground service's when in the background.
     */
    fun setAppInForeground(foreground: Boolean) {
        val importance = if (foreground) RunningAppProcessInfo.IMPORTANCE_FOREGROUND else RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
        val process = RunningAppProcessInfo(app.packageName, Process.myPid(), null).also { it.importance = importance }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
        settle()
    }

    /** A reboot: the running service ends with the old boot, then BOOT_COMPLETED is delivered. */
    fun boot() {
        destroyService()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        settle()
    }

    /** The system killing the service and restarting it as sticky, without the start extras. */
    fun restartService() {
        destroyService()
        deliver(Intent(app, BackgroundLocationUploadService::class.java))
        settle()
    }

    private fun deliver(intent: Intent) {
        val controller = service ?: Robolectric.buildService(BackgroundLocationUploadService::class.java, intent)
            .create().also { service = it }
        controller.withIntent(intent).startCommand(0, ++startId)
    }

    private fun destroyService() {
        service?.destroy()
        service = null
    }
}
