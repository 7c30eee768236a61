/*
 * Hosts an AMap TextureMapView inside a Flutter platform view and drives it only from
 * MethodChannel pushes. Location points feed a custom LocationSource so that AMap's built-in blue
 * marker draws them, and geofence lists become circle and polygon overlays. Every incoming
 * coordinate passes through wgs84ToGcj02 before the map sees it. A touch-down on the full map
 * leaves follow mode and buffers pushes until the finger lifts. An inactive view pauses rendering
 * and only caches the last location, then replays it on reactivation. The mini-map variant freezes
 * gestures, stays in mode 2 and frames the current geofence rather than the user.
 */
package com.example.gpsapp_mobile

import android.content.Context
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.LocationSource
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.Polygon
import com.amap.api.maps.model.PolygonOptions
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 高德实况地图（Platform View）
 *
 *  - 蓝色气泡定位样式，按跟随模式切换定位类型
 *  - 跟随模式切换即生效，无位置时仅调整地图朝向
 *  - 仅响应 Flutter MethodChannel 推送的位置/电子围栏数据
 */
class AMapLiveMapView(
    private val context: Context,
    messenger: BinaryMessenger,
    viewId: Int,
    creationParams: Map<String, Any?>,
) : PlatformView, MethodChannel.MethodCallHandler, SensorEventListener {

    /**
     * Container returned by getView; the map view is added to it only when the privacy checks in
     * init pass, so it can stay empty.
     */
    private val rootView = FrameLayout(context)
    /**
     * The channel name ends in the view id, so each instance talks to Flutter on its own channel.
     */
    private val channel = MethodChannel(messenger, "com.example.gpsapp_mobile/amap_live_map_$viewId")

    /**
     * Both stay null when the map was not created; every map method checks them and returns early.
     */
    private var mapView: TextureMapView? = null
    private var map: AMap? = null
    /**
     * Set by AMap through LocationSource.activate and cleared on deactivate. Locations reach the
     * marker only while it is set.
     */
    private var locationChangedListener: LocationSource.OnLocationChangedListener? = null

    /**
     * Kept so that dispose can remove the same listener instance it added.
     */
    private var layoutChangeListener: View.OnLayoutChangeListener? = null

    /** 0 无跟随 / 1 标准跟随 / 2 地磁旋转 */
    private var trackingMode = 1
    /**
     * Both are overwritten by each geofence push and decide which fence is drawn as highlighted.
     */
    private var currentGeofenceId: String? = null
    private var insideGeofence: Boolean = false

    /**
     * Every overlay currently on the map, kept so the next push or dispose can remove them.
     */
    private val geofenceCircles = mutableListOf<Circle>()
    private val geofencePolygons = mutableListOf<Polygon>()
    /**
     * The overlay whose id matches currentGeofenceId. It is preferred when framing or focusing,
     * and it is reset whenever the overlays are cleared.
     */
    private var currentGeofenceCircle: Circle? = null
    private var currentGeofencePolygon: Polygon? = null

    // 罗盘/地磁
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Either sensor can be null on devices without it; startCompass then refuses to register.
     */
    private val accelerometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val magnetometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    private var compassRegistered = false
    /**
     * The latest raw readings from each sensor. A bearing is computed only once both are non-null.
     */
    private var gravity: FloatArray? = null
    private var geomagnetic: FloatArray? = null
    /**
     * Last accepted compass bearing in degrees [0, 360), together with the time of the last
     * computation, which is used for throttling.
     */
    private var compassBearing = 0f
    private var lastCompassUpdateMs = 0L

    /**
     * Read once from the creation params; it changes gestures, framing and tracking behaviour for
     * the whole life of the view.
     */
    private val isMiniMap: Boolean = creationParams["miniMapMode"] as? Boolean ?: false
    /** 是否为当前激活屏（后台页置 false） */
    private var isActive: Boolean = creationParams["active"] as? Boolean ?: true
    /**
     * Padding in dp, converted to pixels in applyMapPadding. It can be replaced later through
     * setMapPadding.
     */
    private var topPaddingDp: Float = (creationParams["topPadding"] as? Number)?.toFloat() ?: 0f
    private var bottomPaddingDp: Float = (creationParams["bottomPadding"] as? Number)?.toFloat() ?: 0f

    /**
     * The last converted fix, kept even when the view is inactive so it can be replayed on
     * activate or reactivation.
     */
    private var latestLocation: Location? = null
    private var latestLatLng: LatLng? = null
    /**
     * False until the first fix has been shown, so the camera jumps to the user only once and does
     * not fight later panning.
     */
    private var hasReceivedLocation = false

    /** 地图手势进行中：缓存推送，抬手后再应用 */
    private var gestureInProgress = false
    /**
     * Only the newest push of each kind is kept during a gesture; earlier ones are overwritten.
     */
    private var pendingLocationPayload: Map<String, Any?>? = null
    private var pendingGeofencesPayload: Map<String, Any?>? = null

    override fun getView(): View = rootView

    /**
     * The handler is set before anything else, so calls are answered even if the map is never
     * built. When either privacy call returns false, map stays null and every command becomes a
     * no-op that still returns success.
     */
    init {
        channel.setMethodCallHandler(this)

        if (AMapPrivacyInitializer.isConsented(context) && AMapPrivacyInitializer.initializeIfConsented(context)) {
            val tv = TextureMapView(context)
            rootView.addView(tv, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
            // The view's lifecycle is driven by hand here; pauseRendering, setActive and dispose
            // call the matching onPause, onResume and onDestroy.
            tv.onCreate(null)
            tv.onResume()
            mapView = tv
            map = tv.map
            // configureMap runs before the location source exists and while my-location is
            // disabled, so its mode-2 switch on the mini-map only records the mode.
            configureMap()
            setupNativeLocationStyle()
            applyMapPadding()
            // The view has zero size before layout, so the padding is applied again on every
            // layout change to place the center once real dimensions exist.
            val listener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> applyMapPadding() }
            tv.addOnLayoutChangeListener(listener)
            layoutChangeListener = listener
            // Initial data is applied before any pause, so an inactive view still caches its
            // starting location and overlays.
            applyCreationParams(creationParams)
            if (!isActive) pauseRendering()
        }
    }

    // ── Platform View lifecycle ──────────────────────────────────────────────

    override fun dispose() {
        // The handler is cleared first, so no channel call can reach the map while it is being
        // torn down.
        channel.setMethodCallHandler(null)
        stopCompass()
        geofenceCircles.forEach { it.remove() }
        geofencePolygons.forEach { it.remove() }
        // Turning off my-location and dropping the source come before onDestroy, so AMap stops
        // calling into the listener first.
        map?.isMyLocationEnabled = false
        // 释放定位源
        map?.setLocationSource(null)
        locationChangedListener = null
        mapView?.let { tv ->
            layoutChangeListener?.let { tv.removeOnLayoutChangeListener(it) }
            layoutChangeListener = null
            tv.onPause()
            tv.onDestroy()
        }
        mapView = null
        map = null
    }

    // ── Flutter MethodChannel ────────────────────────────────────────────────

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "updateLocation" -> {
                // A null payload is never buffered. It is applied at once, even mid-gesture, and
                // clears the location state.
                val payload = call.arguments as? Map<String, Any?>
                if (gestureInProgress && payload != null) {
                    // 手势拖动中延后处理
                    pendingLocationPayload = payload
                } else {
                    applyLocationPayload(payload)
                }
                result.success(null)
            }
            "updateGeofences" -> {
                // As with location, a null payload is applied at once and removes all overlays.
                val payload = call.arguments as? Map<String, Any?>
                if (gestureInProgress && payload != null) {
                    pendingGeofencesPayload = payload
                } else {
                    applyGeofencesPayload(payload)
                }
                result.success(null)
            }
            "zoomIn" -> {
                // Zoom animations last 500 ms; both are ignored when there is no map.
                map?.animateCamera(CameraUpdateFactory.zoomIn(), CAMERA_ANIM_MS, null)
                result.success(null)
            }
            "zoomOut" -> {
                map?.animateCamera(CameraUpdateFactory.zoomOut(), CAMERA_ANIM_MS, null)
                result.success(null)
            }
            "setFollowing" -> {
                val args = call.arguments as? Map<String, Any?> ?: emptyMap()
                // Out-of-range modes are clamped (for example 5 becomes 2), and a missing or
                // non-numeric mode falls back to 0.
                val mode = (args["mode"] as? Number)?.toInt()?.coerceIn(0, 2) ?: 0
                // 点击即生效，无需已有位置（缺位置时仅调整地图朝向）
                flushPendingPayloadsIfNeeded()
                setTrackingMode(mode)
                result.success(null)
            }
            "getTrackingMode" -> result.success(trackingMode)
            "setMapPadding" -> {
                val payload = call.arguments as? Map<String, Any?> ?: emptyMap()
                // A key that is absent keeps its previous value, so a caller can update only one
                // edge.
                topPaddingDp = (payload["top"] as? Number)?.toFloat() ?: topPaddingDp
                bottomPaddingDp = (payload["bottom"] as? Number)?.toFloat() ?: bottomPaddingDp
                applyMapPadding()
                result.success(null)
            }
            "setActive" -> {
                val payload = call.arguments as? Map<String, Any?> ?: emptyMap()
                // A missing flag means active.
                val active = payload["active"] as? Boolean ?: true
                setActive(active)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Stores the mode, restyles the marker, and tells Flutter before moving the camera. Leaving
     * mode 2 undoes the map rotation that mode produced.
     */
    private fun setTrackingMode(newMode: Int) {
        val previousMode = trackingMode
        trackingMode = newMode
        applyTrackingMode()
        notifyTrackingModeChanged()
        when (newMode) {
            0 -> {
                stopCompass()
                // Going from 2 to 0 only straightens the map, leaving its position where it is.
                if (previousMode == 2) resetBearingToNorth()
            }
            1 -> {
                stopCompass()
                // With a fix, the camera centers on it at zoom 16 or more and resets the bearing
                // if mode 2 had rotated it. Without a fix, it only resets the bearing when leaving
                // mode 2.
                latestLatLng?.let { focusPoint(it, preserveZoom = true, resetBearing = previousMode == 2) }
                    ?: if (previousMode == 2) resetBearingToNorth() else Unit
            }
            2 -> {
                if (isActive) {
                    startCompass()
                    // The last location is pushed again so the map-rotate location type takes
                    // effect at once. Nothing is pushed while inactive, because the marker is then
                    // disabled.
                    latestLocation?.let { loc -> locationChangedListener?.onLocationChanged(loc) }
                }
            }
            else -> Unit
        }
    }

    private fun startCompass() {
        // Idempotent through compassRegistered. The mini-map never registers sensors.
        if (isMiniMap || compassRegistered) return
        if (accelerometer == null || magnetometer == null) {
            Log.w("AMapLive", "Compass sensors not available")
            return
        }
        // Both sensors report to this same listener; onSensorChanged separates them by sensor
        // type.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI)
        compassRegistered = true
        Log.d("AMapLive", "Compass started")
    }

    private fun stopCompass() {
        if (!compassRegistered) return
        // The readings are cleared, so a restart never pairs a stale vector with a fresh one.
        sensorManager.unregisterListener(this)
        compassRegistered = false
        gravity = null
        geomagnetic = null
    }

    /** 徽标、顶栏与底栏避让 */
    private fun applyMapPadding() {
        val m = map ?: return
        val tv = mapView ?: return
        val density = context.resources.displayMetrics.density
        val top = (topPaddingDp * density).toInt().coerceAtLeast(0)
        val bottom = (bottomPaddingDp * density).toInt().coerceAtLeast(0)
        m.uiSettings.setLogoBottomMargin(bottom)
        // Size checks avoid a zero-size center before layout. The mini-map keeps the default
        // center.
        if (!isMiniMap && tv.width > 0 && tv.height > 0) {
            // 用 setPointToCenter 把地图中心移到顶栏与底栏之间的可见区域中点
            val centerY = ((top + (tv.height - bottom)) / 2).coerceAtLeast(1)
            m.setPointToCenter(tv.width / 2, centerY)
        }
    }

    /** 离屏暂停渲染并关闭定位蓝点；回到前台时恢复 */
    private fun setActive(active: Boolean) {
        if (isActive == active) return
        isActive = active
        val tv = mapView ?: return
        val amap = map ?: return
        if (!active) {
            pauseRendering()
        } else {
            // 恢复渲染
            tv.onResume()
            flushPendingPayloadsIfNeeded()
            // The mini-map's mode is set directly, without notifying Flutter.
            // enableMyLocationWithStyle then builds the matching style.
            if (isMiniMap) trackingMode = 2
            if (trackingMode == 2) startCompass()
            latestLocation?.let { loc ->
                enableMyLocationWithStyle(amap)
                locationChangedListener?.onLocationChanged(loc)
            }
            // A fix that arrived while inactive set latestLatLng but not hasReceivedLocation, so
            // the first focus happens here, with animation.
            latestLatLng?.let { latLng ->
                if (!hasReceivedLocation) {
                    hasReceivedLocation = true
                    if (isMiniMap) zoomToFitCurrentGeofence()
                    else focusPoint(latLng, preserveZoom = false)
                }
            }
        }
    }

    /**
     * Used both when creation starts inactive and when setActive(false) is called; the cached
     * location survives for resumption.
     */
    private fun pauseRendering() {
        stopCompass()
        map?.isMyLocationEnabled = false
        // 离屏时暂停 TextureMapView 渲染
        mapView?.onPause()
    }

    // ── SensorEventListener（罗盘/地磁）──────────────────────────────────────

    override fun onSensorChanged(event: SensorEvent?) {
        // Each event refreshes one of the two vectors; copies are stored so the sensor's reused
        // array cannot change them later.
        event ?: return
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> gravity = event.values.copyOf()
            Sensor.TYPE_MAGNETIC_FIELD -> geomagnetic = event.values.copyOf()
        }
        val g = gravity ?: return
        val m = geomagnetic ?: return

        val now = System.currentTimeMillis()
        // Computes at most one bearing every 100 ms; samples in between only refresh the stored
        // vectors.
        if (now - lastCompassUpdateMs < 100) return
        lastCompassUpdateMs = now

        val rotationMatrix = FloatArray(9)
        val orientation = FloatArray(3)
        // getRotationMatrix returns false when the readings cannot yield a matrix, and that sample
        // is then dropped.
        if (SensorManager.getRotationMatrix(rotationMatrix, null, g, m)) {
            SensorManager.getOrientation(rotationMatrix, orientation)
            // orientation[0] is the azimuth in radians within [-π, π]. It is normalised to [0,
            // 360), so -90° becomes 270°.
            var bearingDeg = Math.toDegrees(orientation[0].toDouble()).toFloat()
            bearingDeg = (bearingDeg + 360f) % 360f

            // The shortest angular difference handles wrap-around: going from 350° to 5° gives a
            // raw delta of 345 and a minimum of 15, which counts as a change. Changes under 5° are
            // ignored.
            val delta = abs(bearingDeg - compassBearing)
            val minDelta = if (delta > 180f) 360f - delta else delta
            if (minDelta < 5f) return
            compassBearing = bearingDeg
            // Without a fix the camera keeps its target, so only the map's orientation turns.
            applyHeadingCamera(latestLatLng ?: map?.cameraPosition?.target ?: return, bearingDeg)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Centers on the target with a flat tilt and the given bearing over 300 ms. The zoom never
     * drops below 16, and nothing happens when there is no camera position.
     */
    private fun applyHeadingCamera(target: LatLng, bearing: Float) {
        val m = map ?: return
        val currentZoom = m.cameraPosition?.zoom ?: return
        m.animateCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder()
                    .target(target)
                    .zoom(currentZoom.coerceAtLeast(DEFAULT_ZOOM))
                    .tilt(0f)
                    .bearing(bearing)
                    .build(),
            ),
            HEADING_CAMERA_MS,
            null,
        )
    }

    // ── 地图配置与样式 ────────────────────────────────────────────────────────

    private fun configureMap() {
        // The mini-map disables scroll, zoom and rotate gestures and hides the compass. Tilt
        // gestures are off for both variants.
        map?.let { amap ->
            amap.uiSettings.apply {
                isZoomControlsEnabled = false
                isScaleControlsEnabled = false
                isMyLocationButtonEnabled = false
                isCompassEnabled = !isMiniMap
                isTiltGesturesEnabled = false
                isRotateGesturesEnabled = !isMiniMap
                // 小地图冻结手势
                isScrollGesturesEnabled = !isMiniMap
                isZoomGesturesEnabled = !isMiniMap
            }
            // 用户手动拖动地图时自动退出视图跟随：按下接管、抬手/取消后才 flush 缓存推送
            if (!isMiniMap) {
                // The listener only watches touches; AMap still handles the gesture itself.
                amap.setOnMapTouchListener { event ->
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            gestureInProgress = true
                            // A touch-down in any follow mode drops to mode 0 so the drag is not
                            // pulled back. That switch also notifies Flutter.
                            if (trackingMode > 0) setTrackingMode(0)
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            // Lift and cancel both end the gesture and apply any buffered pushes.
                            flushPendingPayloadsIfNeeded()
                        }
                    }
                    // 不消费事件：地图手势照常由 AMap 内部处理
                }
            }
            // Starting zoom is 16 before any data arrives.
            amap.moveCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM))
            if (isMiniMap) setTrackingMode(2) // 小地图固定地磁跟随
        }
    }

    /**
     * Locations come only from the channel: activate stores AMap's listener and replays the cached
     * fix, so enabling my-location shows the marker at once.
     */
    private fun setupNativeLocationStyle() {
        val amap = map ?: return
        amap.setLocationSource(object : LocationSource {
            override fun activate(listener: LocationSource.OnLocationChangedListener?) {
                locationChangedListener = listener
                // 激活时若已有缓存位置，立刻喂给高德
                latestLocation?.let { listener?.onLocationChanged(it) }
            }

            override fun deactivate() {
                locationChangedListener = null
            }
        })
        // Kept off until a fix exists; applyLocationPayload and setActive turn it on.
        amap.isMyLocationEnabled = false
    }

    /**
     * Translucent blue accuracy ring and outline. The location type is taken from trackingMode
     * each time the style is built.
     */
    private fun buildMyLocationStyle(): MyLocationStyle {
        return MyLocationStyle()
            .strokeColor(Color.argb(60, 33, 150, 243))
            .radiusFillColor(Color.argb(25, 33, 150, 243))
            .strokeWidth(1.5f)
            .showMyLocation(true)
            .also { style -> applyLocationTypeToStyle(style) }
    }

    private fun enableMyLocationWithStyle(amap: AMap) {
        // The guard means only the first enable builds a style here; later mode changes restyle
        // through applyTrackingMode.
        if (amap.isMyLocationEnabled) return
        amap.isMyLocationEnabled = true
        applyTrackingMode()
    }

    /**
     * Does nothing while my-location is off, so a mode change before any fix only records the
     * mode, and the style is built once the marker is enabled.
     */
    private fun applyTrackingMode() {
        val amap = map ?: return
        if (!amap.isMyLocationEnabled) return

        amap.setMyLocationStyle(buildMyLocationStyle())

        when (trackingMode) {
            // Map-rotate mode also forces a flat view.
            2 -> amap.moveCamera(CameraUpdateFactory.changeTilt(0f))
            1, 0 -> Unit
        }
    }

    /**
     * Mode 2 rotates the map, mode 1 rotates the marker and keeps it centered, and anything else
     * rotates the marker without moving the camera.
     */
    private fun applyLocationTypeToStyle(style: MyLocationStyle) {
        when (trackingMode) {
            2 -> style.myLocationType(MyLocationStyle.LOCATION_TYPE_MAP_ROTATE)
            1 -> style.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE)
            else -> style.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER)
        }
    }

    /**
     * Keeps target and zoom and animates only bearing and tilt to 0. It does nothing when the
     * bearing is already 0.
     */
    private fun resetBearingToNorth() {
        val m = map ?: return
        val currentCamera = m.cameraPosition ?: return
        if (currentCamera.bearing == 0f) return
        m.animateCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder()
                    .target(currentCamera.target)
                    .zoom(currentCamera.zoom)
                    .tilt(0f)
                    .bearing(0f)
                    .build(),
            ),
            CAMERA_ANIM_MS,
            null,
        )
    }

    // ── 数据应用 ─────────────────────────────────────────────────────────────

    private fun applyCreationParams(creationParams: Map<String, Any?>) {
        // Geofences are applied before the location. With no fix yet, the full map first focuses a
        // fence, and the location that follows then recenters on the user without animation.
        currentGeofenceId = creationParams["currentGeofenceId"] as? String
        insideGeofence = creationParams["insideGeofence"] as? Boolean ?: false

        val geofences = creationParams["geofences"] as? List<Map<String, Any?>>
        applyGeofencesPayload(
            mapOf(
                "geofences" to (geofences ?: emptyList<Map<String, Any?>>()),
                "insideGeofence" to insideGeofence,
                "currentGeofenceId" to currentGeofenceId,
            ),
        )

        val point = creationParams["latestPoint"] as? Map<String, Any?>
        applyLocationPayload(point)
    }

    /**
     * A null payload clears all location state and hides the marker. A payload without numeric
     * latitude and longitude is ignored and the previous fix remains.
     */
    private fun applyLocationPayload(payload: Map<String, Any?>?) {
        val m = map ?: return
        if (payload == null) {
            hasReceivedLocation = false
            latestLatLng = null
            latestLocation = null
            pendingLocationPayload = null
            m.isMyLocationEnabled = false
            return
        }

        val lat = (payload["latitude"] as? Number)?.toDouble() ?: return
        val lng = (payload["longitude"] as? Number)?.toDouble() ?: return
        // Missing accuracy defaults to 10 m, and missing heading to 0.
        val accuracy = (payload["accuracy"] as? Number)?.toFloat() ?: 10f
        val bearing = (payload["heading"] as? Number)?.toFloat() ?: 0f

        val gcj = wgs84ToGcj02(lat, lng)
        val latLng = LatLng(gcj.first, gcj.second)

        latestLatLng = latLng
        // Non-finite headings such as NaN become 0.
        val safeBearing = if (bearing.isFinite() && bearing != 0f) bearing else 0f

        val location = Location("flutter").apply {
            latitude = gcj.first
            longitude = gcj.second
            // Accuracy is clamped to 5–100 m: 2 becomes 5 and 250 becomes 100.
            this.accuracy = accuracy.coerceIn(5f, 100f)
            this.bearing = safeBearing
            time = System.currentTimeMillis()
        }
        latestLocation = location

        // 离屏时仅缓存，不触发地图操作
        if (!isActive) return

        // Enabling may call activate, which replays latestLocation (already this fix); the
        // explicit push below covers the case where the source was already active.
        enableMyLocationWithStyle(m)
        locationChangedListener?.onLocationChanged(location)

        // The first shown fix centers the full map at zoom 16 without animation. The mini-map
        // frames its geofence instead.
        if (!hasReceivedLocation) {
            hasReceivedLocation = true
            if (isMiniMap) zoomToFitCurrentGeofence()
            else focusPoint(latLng, preserveZoom = false, animated = false)
        }
        // 跟随镜头（高德 aMap 旋转/跟随由定位蓝点 + LocationSource 自动完成）
    }

    /**
     * Every push removes all overlays and rebuilds them, so the payload must always carry the
     * complete list.
     */
    private fun applyGeofencesPayload(payload: Map<String, Any?>?) {
        val m = map ?: return
        if (payload == null) {
            clearGeofenceOverlays()
            pendingGeofencesPayload = null
            return
        }

        currentGeofenceId = payload["currentGeofenceId"] as? String
        insideGeofence = payload["insideGeofence"] as? Boolean ?: false
        clearGeofenceOverlays()

        val geofences = payload["geofences"] as? List<Map<String, Any?>> ?: emptyList()
        geofences.forEach { geofence ->
            val fenceId = geofence["id"] as? String
            // A fence is highlighted only when its id matches currentGeofenceId; fences without an
            // id are never highlighted.
            val isCurrent = fenceId != null && fenceId == currentGeofenceId
            val riskLevel = resolveGeofenceRiskLevel(geofence)
            val strokeColor = resolveGeofenceStrokeColor(riskLevel)
            // Fill opacity rises with relevance: the current fence while inside is 68, the current
            // fence while outside is 52, restricted or major fences are 46, and all others are 36.
            val fillAlpha = when {
                isCurrent && insideGeofence -> 68
                isCurrent -> 52
                riskLevel == "restricted" || riskLevel == "major" -> 46
                else -> 36
            }
            val fillColor = Color.argb(
                fillAlpha,
                Color.red(strokeColor),
                Color.green(strokeColor),
                Color.blue(strokeColor),
            )
            val zIndex = resolveGeofenceZIndex(riskLevel, isCurrent)

            val fenceType = geofence["fenceType"] as? String ?: "circle"
            // Missing fenceType means circle. A polygon needs three vertices both before and after
            // entries without numeric coordinates are dropped; otherwise it is skipped.
            if (fenceType == "polygon") {
                val vertices = geofence["polygonVertices"] as? List<Map<String, Any?>> ?: emptyList()
                if (vertices.size >= 3) {
                    val points = vertices.mapNotNull { vertex ->
                        val vLat = (vertex["latitude"] as? Number)?.toDouble() ?: return@mapNotNull null
                        val vLng = (vertex["longitude"] as? Number)?.toDouble() ?: return@mapNotNull null
                        val gcj = wgs84ToGcj02(vLat, vLng)
                        LatLng(gcj.first, gcj.second)
                    }
                    if (points.size >= 3) {
                        val polygon = m.addPolygon(
                            PolygonOptions()
                                .addAll(points)
                                .strokeWidth(if (isCurrent) 8f else 5f)
                                .strokeColor(strokeColor)
                                .fillColor(fillColor)
                                .zIndex(zIndex),
                        )
                        geofencePolygons.add(polygon)
                        if (isCurrent) currentGeofencePolygon = polygon
                    }
                }
                // Polygon fences never fall through to the circle path.
                return@forEach
            }

            // A circle without center or radius is skipped.
            val centerLat = (geofence["centerLat"] as? Number)?.toDouble() ?: return@forEach
            val centerLng = (geofence["centerLng"] as? Number)?.toDouble() ?: return@forEach
            val radiusMeters = (geofence["radiusMeters"] as? Number)?.toDouble() ?: return@forEach

            val gcj = wgs84ToGcj02(centerLat, centerLng)
            val circle = m.addCircle(
                CircleOptions()
                    .center(LatLng(gcj.first, gcj.second))
                    .radius(radiusMeters)
                    .strokeWidth(if (isCurrent) 8f else 5f)
                    .strokeColor(strokeColor)
                    .fillColor(fillColor)
                    .zIndex(zIndex),
            )
            geofenceCircles.add(circle)
            if (isCurrent) currentGeofenceCircle = circle
        }

        // The mini-map reframes after every push. The full map focuses a fence only until the
        // first fix has been shown.
        if (isMiniMap) zoomToFitCurrentGeofence()
        else if (!hasReceivedLocation) focusHighlightedGeofence()
    }

    // ── 电子围栏：riskLevel 优先 ──────────────────────────────────────────────

    private fun resolveGeofenceRiskLevel(geofence: Map<String, Any?>): String {
        // A non-blank riskLevel from the payload wins, then isRestricted. Otherwise crccAttribute
        // is mapped, and a missing value counts as 1, which gives "normal".
        val fromApi = geofence["riskLevel"] as? String
        if (!fromApi.isNullOrBlank()) return fromApi

        if (geofence["isRestricted"] as? Boolean == true) return "restricted"
        return when ((geofence["crccAttribute"] as? Number)?.toInt() ?: 1) {
            2, 3 -> "major"
            4 -> "general"
            5 -> "low"
            else -> "normal"
        }
    }

    /**
     * Restricted and major share red. Any unknown level gets the default colour.
     */
    private fun resolveGeofenceStrokeColor(riskLevel: String): Int = when (riskLevel) {
        "restricted", "major" -> Color.rgb(220, 38, 38)
        "general" -> Color.rgb(217, 119, 6)
        "low" -> Color.rgb(202, 138, 4)
        else -> Color.rgb(16, 185, 129)
    }

    /**
     * Higher risk draws above lower, and the current fence gets an extra 0.5. Example: a current
     * major fence gets 3.5, which is still below a non-current restricted fence at 4.
     */
    private fun resolveGeofenceZIndex(riskLevel: String, isCurrent: Boolean): Float {
        val base = when (riskLevel) {
            "restricted" -> 4f
            "major" -> 3f
            "general" -> 2f
            "low" -> 1.5f
            else -> 1f
        }
        return if (isCurrent) base + 0.5f else base
    }

    /**
     * Prefers the highlighted overlay, then the first one of each kind. With a live fix it changes
     * only the zoom, so the camera keeps its center.
     */
    private fun zoomToFitCurrentGeofence() {
        val m = map ?: return
        val polygon = currentGeofencePolygon ?: geofencePolygons.firstOrNull()
        val circle = currentGeofenceCircle ?: geofenceCircles.firstOrNull()

        // 当前围栏是多边形，或没有任何圆形围栏时，按多边形取景
        if (currentGeofencePolygon != null || (circle == null && polygon != null)) {
            val points = polygon?.points.orEmpty()
            if (points.isNotEmpty()) {
                val centerLat = points.map { p -> p.latitude }.average()
                val centerLng = points.map { p -> p.longitude }.average()
                val center = LatLng(centerLat, centerLng)

                // 无实时定位时按围栏范围取景；有定位时只用 zoomTo 调层级，保留当前视口中心
                if (latestLatLng == null) {
                    // With no fix, the polygon's bounds are fitted with 48 px padding. If that
                    // throws, the camera centers on the vertex average at 17.5.
                    try {
                        val bounds = LatLngBounds.builder().also { b ->
                            points.forEach { p -> b.include(p) }
                        }.build()
                        m.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 48))
                    } catch (_: Throwable) {
                        m.moveCamera(CameraUpdateFactory.newLatLngZoom(center, MINI_MAP_ZOOM))
                    }
                    return
                }
                // With a fix, the zoom follows the polygon's size while the center stays.
                m.moveCamera(CameraUpdateFactory.zoomTo(zoomForPolygonPoints(points)))
                return
            }
        }
        // Circle framing: zoom comes from the radius, and the camera also moves to the center only
        // when there is no fix.
        circle?.let { c ->
            val zoom = zoomForRadiusMeters(c.radius)
            val center = c.center
            if (latestLatLng == null && center != null) {
                m.moveCamera(CameraUpdateFactory.newLatLngZoom(center, zoom))
            } else {
                m.moveCamera(CameraUpdateFactory.zoomTo(zoom))
            }
            return
        }
        // With no overlays at all, only the zoom is set.
        m.moveCamera(CameraUpdateFactory.zoomTo(MINI_MAP_ZOOM))
    }

    /**
     * Measures the farthest vertex from the vertex average in metres, using flat degree-to-metre
     * factors, and maps it through zoomForRadiusMeters. Example: at latitude 30°, 0.002° of
     * longitude is about 193 m, which gives 16.5.
     */
    private fun zoomForPolygonPoints(points: List<LatLng>): Float {
        if (points.isEmpty()) return MINI_MAP_ZOOM
        val centerLat = points.map { it.latitude }.average()
        val centerLng = points.map { it.longitude }.average()
        val mPerDegLat = 111_320.0
        // The cosine floor of 0.1 keeps the longitude scale from collapsing at very high
        // latitudes.
        val mPerDegLng = mPerDegLat * cos(Math.toRadians(centerLat)).coerceAtLeast(0.1)
        var maxDist = 0.0
        points.forEach { p ->
            val dy = (p.latitude - centerLat) * mPerDegLat
            val dx = (p.longitude - centerLng) * mPerDegLng
            val d = sqrt(dx * dx + dy * dy)
            if (d > maxDist) maxDist = d
        }
        return zoomForRadiusMeters(maxDist)
    }

    /**
     * The current references are cleared as well, so framing never uses overlays that were
     * removed.
     */
    private fun clearGeofenceOverlays() {
        geofenceCircles.forEach { it.remove() }
        geofenceCircles.clear()
        geofencePolygons.forEach { it.remove() }
        geofencePolygons.clear()
        currentGeofenceCircle = null
        currentGeofencePolygon = null
    }

    /**
     * The current fence is focused first. Without one, the first polygon is focused before the
     * first circle.
     */
    private fun focusHighlightedGeofence() {
        val polygon = currentGeofencePolygon ?: geofencePolygons.firstOrNull()?.takeIf { currentGeofenceCircle == null }
        val polyPts = polygon?.points
        if (!polyPts.isNullOrEmpty()) {
            val centerLat = polyPts.map { it.latitude }.average()
            val centerLng = polyPts.map { it.longitude }.average()
            focusPoint(LatLng(centerLat, centerLng), preserveZoom = false)
            return
        }
        val circle = currentGeofenceCircle ?: geofenceCircles.firstOrNull()
        circle?.center?.let { focusPoint(it, preserveZoom = false) }
    }

    /**
     * The gesture flag is cleared first so the applied payloads are not buffered again. Each slot
     * is emptied before it is applied, and location goes before geofences.
     */
    private fun flushPendingPayloadsIfNeeded() {
        gestureInProgress = false
        pendingLocationPayload?.let {
            pendingLocationPayload = null
            applyLocationPayload(it)
        }
        pendingGeofencesPayload?.let {
            pendingGeofencesPayload = null
            applyGeofencesPayload(it)
        }
    }

    /**
     * A preserved zoom never drops below 16 (18 stays 18, 12 becomes 16); otherwise the zoom is
     * 16. resetBearing also flattens tilt and bearing, and animated motion lasts 500 ms.
     */
    private fun focusPoint(point: LatLng, preserveZoom: Boolean, resetBearing: Boolean = false, animated: Boolean = true) {
        val m = map ?: return
        val targetZoom = if (preserveZoom) {
            (m.cameraPosition?.zoom ?: DEFAULT_ZOOM).coerceAtLeast(DEFAULT_ZOOM)
        } else {
            DEFAULT_ZOOM
        }
        val update = if (resetBearing) {
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder()
                    .target(point)
                    .zoom(targetZoom)
                    .tilt(0f)
                    .bearing(0f)
                    .build(),
            )
        } else {
            CameraUpdateFactory.newLatLngZoom(point, targetZoom)
        }
        if (animated) m.animateCamera(update, CAMERA_ANIM_MS, null)
        else m.moveCamera(update)
    }

    /**
     * Only the full map reports mode changes back to Flutter.
     */
    private fun notifyTrackingModeChanged() {
        if (isMiniMap) return
        channel.invokeMethod("onTrackingModeChanged", mapOf("mode" to trackingMode))
    }

    // ── WGS84 → GCJ-02 坐标转换（中国区）────────────────────────────────────

    private fun zoomForRadiusMeters(radiusMeters: Double): Float = when {
        radiusMeters <= 100 -> 17.5f
        radiusMeters <= 300 -> 16.5f
        radiusMeters <= 500 -> 15.5f
        radiusMeters <= 1000 -> 14.5f
        else -> 13.5f
    }

    /**
     * Returns (lat, lng). Points outside the outOfChina box pass through unchanged. Otherwise the
     * two series give offsets that are scaled to degrees by the latitude-dependent factors below
     * and added to the input.
     */
    private fun wgs84ToGcj02(latitude: Double, longitude: Double): Pair<Double, Double> {
        if (outOfChina(latitude, longitude)) return latitude to longitude
        var dLat = transformLatitude(longitude - 105.0, latitude - 35.0)
        var dLng = transformLongitude(longitude - 105.0, latitude - 35.0)
        val radLat = latitude / 180.0 * PI
        var magic = sin(radLat)
        magic = 1 - ECCENTRICITY_SQUARED * magic * magic
        val sqrtMagic = sqrt(magic)
        dLat = dLat * 180.0 / ((SEMI_MAJOR_AXIS * (1 - ECCENTRICITY_SQUARED)) / (magic * sqrtMagic) * PI)
        dLng = dLng * 180.0 / (SEMI_MAJOR_AXIS / sqrtMagic * cos(radLat) * PI)
        return (latitude + dLat) to (longitude + dLng)
    }

    /**
     * A plain latitude and longitude rectangle test.
     */
    private fun outOfChina(lat: Double, lng: Double): Boolean =
        lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271

    /**
     * x and y are the shifted longitude and latitude passed from wgs84ToGcj02. The result is a sum
     * of polynomial and sine terms.
     */
    private fun transformLatitude(x: Double, y: Double): Double {
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        ret += (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return ret
    }

    /**
     * Same structure as transformLatitude, with its own coefficients and with sine terms in x
     * only.
     */
    private fun transformLongitude(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return ret
    }

    companion object {
        private const val MINI_MAP_ZOOM = 17.5f

        private const val DEFAULT_ZOOM = 16f
        private const val HEADING_CAMERA_MS = 300L
        private const val CAMERA_ANIM_MS = 500L

        // WGS84 椭球体 / GCJ-02 偏移模型常量
        private const val ECCENTRICITY_SQUARED = 0.00669342162296594323
        private const val SEMI_MAJOR_AXIS = 6378245.0
    }
}
