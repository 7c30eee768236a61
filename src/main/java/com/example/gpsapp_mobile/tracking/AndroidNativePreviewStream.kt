/*
 * Sends native location fixes to Dart as maps over an event channel and tells
 * BackgroundLocationUploadService whenever a listener appears or goes away. The sink is set by
 * channel callbacks but read by emit, which can run on another thread, so the field is volatile
 * and each delivery is posted to the main looper. clearSink drops the listener from the native
 * side in the same way as a cancel.
 */
package com.example.gpsapp_mobile.tracking

import android.location.Location
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import java.time.Instant

internal object AndroidNativePreviewStream : EventChannel.StreamHandler {
    const val CHANNEL_NAME = "com.example.gpsapp_mobile/background_tracking_stream"

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    @Volatile
    private var eventSink: EventChannel.EventSink? = null
    val hasListener: Boolean get() = eventSink != null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        BackgroundLocationUploadService.onPreviewListenerChanged(events != null)
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
        BackgroundLocationUploadService.onPreviewListenerChanged(false)
    }

    fun clearSink() {
        eventSink = null
        BackgroundLocationUploadService.onPreviewListenerChanged(false)
    }

    fun emit(location: Location, mocked: Boolean) {
        // With no listener, the payload is never built.
        if (eventSink == null) return
        val payload = encodePreviewPayload(
            recordedAtMs = location.time,
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = location.accuracy.takeIf { location.hasAccuracy() }?.toDouble(),
            speed = location.speed.takeIf { location.hasSpeed() }?.toDouble(),
            heading = location.bearing.takeIf { location.hasBearing() }?.toDouble(),
            mocked = mocked,
        )
        // The sink is read again on the main thread, so an event queued before a cancel is dropped
        // instead of being sent to a closed sink.
        mainHandler.post { eventSink?.success(payload) }
    }

    /**
     * recordedAt is an ISO-8601 UTC instant. The map coordinates are the same raw values, with no
     * conversion applied.
     */
    fun encodePreviewPayload(
        recordedAtMs: Long,
        latitude: Double,
        longitude: Double,
        accuracy: Double?,
        speed: Double?,
        heading: Double?,
        mocked: Boolean,
    ): Map<String, Any?> = mapOf(
        "recordedAt" to Instant.ofEpochMilli(recordedAtMs).toString(),
        "latitude" to latitude,
        "longitude" to longitude,
        "mapLatitude" to latitude,
        "mapLongitude" to longitude,
        "accuracy" to accuracy,
        "speed" to speed,
        "heading" to heading,
        "provider" to "android-native",
        "isMocked" to mocked,
    )
}
