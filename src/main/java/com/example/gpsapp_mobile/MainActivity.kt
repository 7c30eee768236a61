/*
 * The launcher activity and the Flutter host. configureFlutterEngine registers the app's native
 * parts with the engine: the motion channel, the live map platform view, the native preview
 * stream, and the background tracking channel that starts and stops
 * BackgroundLocationUploadService.
 */
package com.example.gpsapp_mobile

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.example.gpsapp_mobile.tracking.AndroidNativePreviewStream
import com.example.gpsapp_mobile.tracking.BackgroundLocationUploadService
import com.example.gpsapp_mobile.tracking.TrackingIntentConfigCodec
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MotionChannel(this).register(flutterEngine)
        flutterEngine.platformViewsController.registry.registerViewFactory(
            AMAP_VIEW_TYPE,
            object : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
                @Suppress("UNCHECKED_CAST")
                override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
                    AMapLiveMapView(context, messenger, viewId, args as? Map<String, Any?> ?: emptyMap())
            },
        )
        EventChannel(messenger, AndroidNativePreviewStream.CHANNEL_NAME)
            .setStreamHandler(AndroidNativePreviewStream)
        MethodChannel(messenger, BACKGROUND_TRACKING_CHANNEL).setMethodCallHandler { call, result ->
            val args = call.arguments as? Map<*, *> ?: emptyMap<String, Any?>()
            when (call.method) {
                "start" -> result.success(startTracking(args))
                "stop" -> result.success(stopTracking(args).name)
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Puts the args into the service intent typed as TrackingIntentConfigCodec reads them, and
     * starts the service only when the codec accepts them.
     */
    private fun startTracking(args: Map<*, *>): Boolean {
        val intent = serviceIntent(BackgroundLocationUploadService.ACTION_START, args)
        TrackingIntentConfigCodec.decode(intent) ?: return false
        ContextCompat.startForegroundService(this, intent)
        return true
    }

    /** Answers how the service will treat the stop, and hands it the stop request. */
    private fun stopTracking(args: Map<*, *>) =
        serviceIntent(BackgroundLocationUploadService.ACTION_STOP, args).let { intent ->
            BackgroundLocationUploadService.stopDisposition(this, intent).also { startService(intent) }
        }

    private fun serviceIntent(action: String, args: Map<*, *>) =
        Intent(this, BackgroundLocationUploadService::class.java).setAction(action).apply {
            args.forEach { (name, value) ->
                val key = name as? String ?: return@forEach
                when (key) {
                    "scanIntervalMs" -> (value as? Number)?.let { putExtra(key, it.toLong()) }
                    "powerSavingThresholdPercent" -> (value as? Number)?.let { putExtra(key, it.toInt()) }
                    else -> value?.let { putExtra(key, it.toString()) }
                }
            }
        }

    companion object {
        const val AMAP_VIEW_TYPE = "com.example.gpsapp_mobile/amap_live_map"
        const val BACKGROUND_TRACKING_CHANNEL = "com.example.gpsapp_mobile/background_tracking"
    }
}
