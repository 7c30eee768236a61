/*
 * Stand-in for the AMap maps SDK's AMap controller (the real one is a native renderer): keeps the
 * camera, overlays, my-location state, style, touch listener and centre point so that a run can
 * read them back. Camera updates apply at once; zoom stays within 3 to 20.
 */
package com.amap.api.maps

import android.graphics.Point
import android.location.Location
import android.view.MotionEvent
import android.view.View
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.Polygon
import com.amap.api.maps.model.PolygonOptions

class AMap internal constructor(private val view: View) {
    fun interface OnMapTouchListener {
        fun onTouch(event: MotionEvent)
    }

    interface CancelableCallback {
        fun onFinish()
        fun onCancel()
    }

    val uiSettings = UiSettings()
    var cameraPosition = CameraPosition(LatLng(39.909187, 116.397451), 10f, 0f, 0f)
        private set
    val circles = mutableListOf<Circle>()
    val polygons = mutableListOf<Polygon>()
    var locationSource: LocationSource? = null
        private set
    /** The last location the location source gave the map: where the my-location marker stands. */
    var myLocation: Location? = null
        private set
    var myLocationStyle: MyLocationStyle? = null
        private set
    var touchListener: OnMapTouchListener? = null
        private set
    var pointToCenter: Point? = null
        private set

    private val locationListener = object : LocationSource.OnLocationChangedListener {
        override fun onLocationChanged(location: Location) {
            if (isMyLocationEnabled) myLocation = location
        }
    }

    /** Enabling activates the location source; disabling deactivates it and hides the marker. */
    var isMyLocationEnabled = false
        set(enabled) {
            if (field == enabled) return
            field = enabled
            if (enabled) {
                locationSource?.activate(locationListener)
            } else {
                locationSource?.deactivate()
                myLocation = null
            }
        }

    fun moveCamera(update: CameraUpdate) {
        val next = update.transform(cameraPosition, view.width, view.height)
        cameraPosition = next.copy(zoom = next.zoom.coerceIn(3f, 20f))
    }

    fun animateCamera(update: CameraUpdate, durationMs: Long, callback: CancelableCallback?) {
        moveCamera(update)
        callback?.onFinish()
    }

    fun setLocationSource(source: LocationSource?) {
        if (isMyLocationEnabled) locationSource?.deactivate()
        locationSource = source
        if (isMyLocationEnabled) source?.activate(locationListener)
    }

    fun setMyLocationStyle(style: MyLocationStyle) {
        myLocationStyle = style
    }

    fun setOnMapTouchListener(listener: OnMapTouchListener?) {
        touchListener = listener
    }

    fun setPointToCenter(x: Int, y: Int) {
        pointToCenter = Point(x, y)
    }

    fun addCircle(options: CircleOptions): Circle = Circle(options) { circles.remove(it) }.also { circles += it }

    fun addPolygon(options: PolygonOptions): Polygon = Polygon(options) { polygons.remove(it) }.also { polygons += it }

    /** What the renderer does with a touch on the map: hands it to the touch listener. */
    internal fun dispatchTouch(event: MotionEvent) {
        touchListener?.onTouch(event)
    }
}
