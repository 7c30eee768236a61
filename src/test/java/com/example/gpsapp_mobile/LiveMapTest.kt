/*
 * Jobs 3 to 7: the live map view as Dart creates it through MainActivity's factory and drives it on
 * its own channel, read back from the AMap stand-in; then the rules beneath (coordinate conversion,
 * risk colour and z-order, framing and zoom).
 */
package com.example.gpsapp_mobile

import android.graphics.Color
import android.hardware.Sensor
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import com.amap.api.maps.AMap
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MyLocationStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Creates the live map platform view through the views controller with creation params, drives it
 * on its per-view channel amap_live_map_<id>, and reads back the resulting AMap state: circles,
 * polygons, my-location, camera and UI settings. Expected positions such as pointGcj are the
 * converted coordinates the map must show for the raw latitude and longitude sent from Dart, and
 * assertNear checks them to 1e-9 degrees. Touch tests dispatch MotionEvents to the TextureMapView
 * inside the view's container. Every call settles queued work, so map state is read after the view
 * has handled the push.
 */
class LiveMapTest : AppTestBase() {
    /**
     * Sent as Dart would send it, with accuracy as an int; pointGcj is where the map is expected
     * to place it.
     */
    private val point = mapOf("latitude" to 31.2301, "longitude" to 121.4701, "accuracy" to 8)
    private val pointGcj = LatLng(31.228167263945544, 121.4746345930616)
    private val point2 = mapOf("latitude" to 31.2311, "longitude" to 121.4711)
    private val point2Gcj = LatLng(31.229165070554114, 121.47563150361304)

    /**
     * All circles share one centre. The extra pairs add or replace keys such as riskLevel, since
     * map plus pairs keeps the later value.
     */
    private fun circle(id: String, radius: Double, vararg extra: Pair<String, Any?>) =
        mapOf("id" to id, "centerLat" to 31.2304, "centerLng" to 121.4737, "radiusMeters" to radius) + extra

    /**
     * A polygon fence is marked by fenceType and carries latitude and longitude maps as its
     * vertices, with no centre or radius.
     */
    private fun polygon(id: String, vararg vertices: Pair<Double, Double>) = mapOf(
        "id" to id, "fenceType" to "polygon",
        "polygonVertices" to vertices.map { (lat, lng) -> mapOf("latitude" to lat, "longitude" to lng) },
    )

    /**
     * The map is the first child of the created container, so this throws when the container is
     * empty, as it is without consent.
     */
    private fun createMap(id: Int, params: Map<String, Any?>): AMap {
        views.createView(MainActivity.AMAP_VIEW_TYPE, id, params)
        system.settle()
        return texture(id).map
    }

    private fun texture(id: Int) = (views.views[id]!!.getView() as ViewGroup).getChildAt(0) as TextureMapView

    private fun mapCall(method: String, args: Any? = null, id: Int = 1) =
        call("com.example.gpsapp_mobile/amap_live_map_$id", method, args)

    /**
     * The event goes to the TextureMapView at a fixed point, and settle lets held pushes apply
     * after ACTION_UP.
     */
    private fun touch(action: Int, id: Int = 1) {
        texture(id).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10f, 10f, 0))
        system.settle()
    }

    private fun assertNear(expected: LatLng, actual: LatLng?) {
        assertEquals(expected.latitude, actual!!.latitude, 1e-9)
        assertEquals(expected.longitude, actual.longitude, 1e-9)
    }

    @Test
    fun creationParamsDrawFencesInGcjWithRiskStylesAndFrameTheFix() {
        consent(true)
        val polygon = polygon("g2", 31.231 to 121.475, 31.232 to 121.476, 31.231 to 121.477) + ("crccAttribute" to 4)
        val map = createMap(1, mapOf(
            "geofences" to listOf(circle("g1", 200.0, "riskLevel" to "major"), polygon),
            "currentGeofenceId" to "g1", "insideGeofence" to true, "latestPoint" to point,
        ))
        // Only the circle fence appears in circles. As the current fence with insideGeofence true
        // and riskLevel major, it gets width 8 and fill alpha 68; later, the current fence with
        // insideGeofence false keeps width 8 but gets alpha 52.
        val fence = map.circles.single()
        assertNear(LatLng(31.22845773757727, 121.47822305927693), fence.center)
        assertEquals(Color.rgb(220, 38, 38), fence.options.strokeColor)
        assertEquals(68, Color.alpha(fence.options.fillColor))
        assertEquals(3.5f, fence.options.zIndex)
        assertEquals(8f, fence.options.strokeWidth)
        val drawn = map.polygons.single().options
        // The polygon's crccAttribute 4 gives a stroke of its own at zIndex 2, with the same 36
        // alpha as the default-risk circles.
        assertEquals(Color.rgb(217, 119, 6), drawn.strokeColor)
        assertEquals(2f, drawn.zIndex)
        assertEquals(36, Color.alpha(drawn.fillColor))
        // With both a fix and a current fence, the marker and the camera land on the converted fix
        // at zoom 16, not on the fence.
        assertNear(pointGcj, map.myLocation?.let { LatLng(it.latitude, it.longitude) })
        assertNear(pointGcj, map.cameraPosition.target)
        assertEquals(16f, map.cameraPosition.zoom)
    }

    @Test
    fun withoutConsentTheViewStaysEmptyAndStillAnswers() {
        consent(false)
        views.createView(MainActivity.AMAP_VIEW_TYPE, 1, mapOf("latestPoint" to point))
        // Without consent the container has no map child, yet the channel still replies success
        // and getTrackingMode answers 1.
        assertEquals(0, (views.views[1]!!.getView() as ViewGroup).childCount)
        assertEquals("success", dart.call("com.example.gpsapp_mobile/amap_live_map_1", "updateLocation", point)?.kind)
        assertEquals(1, mapCall("getTrackingMode"))
    }

    @Test
    fun riskLevelPrefersPayloadThenRestrictedThenCrccAttribute() {
        consent(true)
        val map = createMap(1, mapOf("geofences" to listOf(
            circle("a", 50.0, "riskLevel" to "low", "isRestricted" to true),
            circle("b", 50.0, "isRestricted" to true),
            circle("c", 50.0, "crccAttribute" to 3),
            circle("d", 50.0),
            circle("e", 50.0, "riskLevel" to "unheard-of"),
        )))
        // a: the payload riskLevel low outranks isRestricted, giving zIndex 1.5. b: isRestricted
        // alone gives zIndex 4. c: crccAttribute 3 gives the same stroke as b at 3. d, with
        // nothing set, and e, with an unknown level, fall back to the default stroke at 1.
        val styles = map.circles.map { it.options.strokeColor to it.options.zIndex }
        assertEquals(listOf(
            Color.rgb(202, 138, 4) to 1.5f,
            Color.rgb(220, 38, 38) to 4f,
            Color.rgb(220, 38, 38) to 3f,
            Color.rgb(16, 185, 129) to 1f,
            Color.rgb(16, 185, 129) to 1f,
        ), styles)
        // The fill alpha is 46 for b and c, the two fences sharing the restricted stroke, and 36
        // for the rest.
        assertEquals(listOf(36, 46, 46, 36, 36), map.circles.map { Color.alpha(it.options.fillColor) })
    }

    @Test
    fun coordinatesOutsideChinaPassThroughUnconverted() {
        consent(true)
        val map = createMap(1, mapOf("latestPoint" to mapOf("latitude" to 48.8566, "longitude" to 2.3522)))
        // This point lies outside the conversion's range, so the camera keeps its raw values
        // exactly.
        assertNear(LatLng(48.8566, 2.3522), map.cameraPosition.target)
    }

    @Test
    fun updateLocationMovesTheMarkerCentresOnlyTheFirstFixAndNullClears() {
        consent(true)
        val map = createMap(1, emptyMap())
        assertFalse(map.isMyLocationEnabled)
        // The first fix also centres the camera.
        mapCall("updateLocation", point)
        assertNear(pointGcj, map.cameraPosition.target)
        mapCall("updateLocation", point2)
        assertNear(point2Gcj, map.myLocation?.let { LatLng(it.latitude, it.longitude) })
        // Later fixes move only the marker; the camera stays on the first fix.
        assertNear(pointGcj, map.cameraPosition.target)
        // A non-numeric latitude is ignored, and the marker stays at point2.
        mapCall("updateLocation", mapOf("latitude" to "bad"))
        assertNear(point2Gcj, map.myLocation?.let { LatLng(it.latitude, it.longitude) })
        mapCall("updateLocation", null)
        // null turns my-location off and clears it.
        assertFalse(map.isMyLocationEnabled)
        assertNull(map.myLocation)
    }

    @Test
    fun pushesDuringATouchWaitForTheFingerToLift() {
        consent(true)
        val map = createMap(1, mapOf("latestPoint" to point))
        touch(MotionEvent.ACTION_DOWN)
        mapCall("updateLocation", point2)
        mapCall("updateGeofences", mapOf("geofences" to listOf(circle("x", 80.0))))
        // While a finger is down, both pushes are held, and nothing changes until ACTION_UP
        // applies them.
        assertNear(pointGcj, map.myLocation?.let { LatLng(it.latitude, it.longitude) })
        assertTrue(map.circles.isEmpty())
        touch(MotionEvent.ACTION_UP)
        assertNear(point2Gcj, map.myLocation?.let { LatLng(it.latitude, it.longitude) })
        assertEquals(1, map.circles.size)
        touch(MotionEvent.ACTION_DOWN)
        mapCall("updateLocation", null)
        // A null location clears the marker at once, even with the finger down.
        assertNull(map.myLocation)
        mapCall("updateGeofences", mapOf("geofences" to listOf(circle("y", 80.0))))
        mapCall("updateGeofences", null)
        touch(MotionEvent.ACTION_UP)
        // Of the two held fence pushes, the later one, null, decides, so no circles remain after
        // the lift.
        assertTrue(map.circles.isEmpty())
    }

    @Test
    fun updateGeofencesRebuildsOverlaysAndHighlightsTheCurrentFence() {
        consent(true)
        val map = createMap(1, mapOf(
            "geofences" to listOf(polygon("p", 31.0 to 121.0, 31.0 to 121.01, 31.01 to 121.0), circle("a", 50.0), circle("b", 50.0)),
            "currentGeofenceId" to "b",
        ))
        // Without a fix, the camera centres on the current fence b, the second circle, since the
        // polygon is not in circles.
        assertNear(map.circles[1].center!!, map.cameraPosition.target)
        mapCall("updateGeofences", mapOf(
            "geofences" to listOf(circle("b", 50.0), circle("c", 50.0)),
            "currentGeofenceId" to "c", "insideGeofence" to false,
        ))
        // b is drawn at width 5, while c, now current, gets width 8 and alpha 52 because
        // insideGeofence is false.
        assertEquals(listOf(5f, 8f), map.circles.map { it.options.strokeWidth })
        assertEquals(listOf(36, 52), map.circles.map { Color.alpha(it.options.fillColor) })
        mapCall("updateGeofences", null)
        assertTrue(map.circles.isEmpty())
    }

    @Test
    fun theMiniMapReframesItsFenceOnEveryPush() {
        consent(true)
        val map = createMap(1, mapOf("miniMapMode" to true, "geofences" to listOf(circle("a", 90.0)), "currentGeofenceId" to "a"))
        // Mini-map mode disables scroll gestures and frames the current fence. The zoom falls as
        // the radius grows: 90 m gives 17.5, 900 m gives 14.5 and 5000 m gives 13.5.
        assertFalse(map.uiSettings.isScrollGesturesEnabled)
        assertEquals(17.5f, map.cameraPosition.zoom)
        assertNear(map.circles.single().center!!, map.cameraPosition.target)
        mapCall("updateGeofences", mapOf("geofences" to listOf(circle("a", 900.0)), "currentGeofenceId" to "a"))
        assertEquals(14.5f, map.cameraPosition.zoom)
        mapCall("updateGeofences", mapOf("geofences" to listOf(circle("a", 5000.0)), "currentGeofenceId" to "a"))
        assertEquals(13.5f, map.cameraPosition.zoom)
    }

    @Test
    fun withAFixTheMiniMapSizesAPolygonFenceAndKeepsItsCentre() {
        consent(true)
        val map = createMap(1, mapOf(
            "miniMapMode" to true, "latestPoint" to point, "currentGeofenceId" to "p",
            "geofences" to listOf(polygon("p", 30.0 to 120.0, 30.0 to 120.004, 30.003 to 120.002)),
        ))
        val centre = map.cameraPosition.target
        // With a fix, the polygon fence is framed at zoom 16.5.
        assertEquals(16.5f, map.cameraPosition.zoom)
        mapCall("updateGeofences", mapOf("geofences" to emptyList<Any>()))
        // Emptying the fence list sets the zoom to 17.5 but keeps the earlier target.
        assertEquals(17.5f, map.cameraPosition.zoom)
        assertEquals(centre, map.cameraPosition.target)
    }

    @Test
    fun followModesAreClampedReportedToDartAndLeftOnTouch() {
        consent(true)
        val map = createMap(1, mapOf("latestPoint" to point))
        // Creation with a fix starts in the rotating location style, which getTrackingMode reports
        // as 1.
        assertEquals(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE, map.myLocationStyle?.locationType)
        mapCall("setFollowing", mapOf("mode" to 5))
        // Mode 5 is clamped to 2, the map-rotate style.
        assertEquals(2, mapCall("getTrackingMode"))
        assertEquals(MyLocationStyle.LOCATION_TYPE_MAP_ROTATE, map.myLocationStyle?.locationType)
        mapCall("setFollowing", mapOf("mode" to "x"))
        // A non-numeric mode becomes 0.
        assertEquals(0, mapCall("getTrackingMode"))
        mapCall("setFollowing", mapOf("mode" to 1))
        touch(MotionEvent.ACTION_DOWN)
        assertEquals(0, mapCall("getTrackingMode"))
        // Each change reaches Dart as onTrackingModeChanged: 2 and 0 from the calls, then 1, then
        // the 0 caused by the touch.
        assertEquals(
            listOf(2, 0, 1, 0).map { "com.example.gpsapp_mobile/amap_live_map_1 onTrackingModeChanged {mode=$it}" },
            dartCalls,
        )
    }

    @Test
    fun modeTwoTurnsTheMapWithTheCompassUntilItIsLeft() {
        consent(true)
        val map = createMap(1, emptyMap())
        val target = map.cameraPosition.target
        mapCall("setFollowing", mapOf("mode" to 2))
        sensor(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f)
        sensor(Sensor.TYPE_MAGNETIC_FIELD, 20f, 20f, -40f)
        // With gravity along z and a field of (20, 20, -40), the bearing is 315 degrees; the
        // target stays put because no fix has arrived yet.
        assertEquals(315f, map.cameraPosition.bearing, 0.5f)
        assertEquals(target, map.cameraPosition.target)
        mapCall("updateLocation", point)
        system.advance(200)
        sensor(Sensor.TYPE_MAGNETIC_FIELD, -20f, 20f, -40f)
        // With x flipped to -20 the bearing becomes 45, and now that there is a fix, the camera
        // follows it as well.
        assertEquals(45f, map.cameraPosition.bearing, 0.5f)
        assertNear(pointGcj, map.cameraPosition.target)
        mapCall("setFollowing", mapOf("mode" to 0))
        // Leaving mode 2 resets the bearing to 0 and unregisters the view from the sensors.
        assertEquals(0f, map.cameraPosition.bearing)
        assertFalse(shadowSensors().hasListener(views.views[1] as android.hardware.SensorEventListener))
    }

    private fun shadowSensors() = org.robolectric.Shadows.shadowOf(sensors)

    @Test
    fun zoomPaddingAndActiveStateDriveTheMap() {
        consent(true)
        val map = createMap(1, mapOf("latestPoint" to point))
        mapCall("zoomIn")
        // Zoom steps by 1 from 16: in to 17, then out twice to 15.
        assertEquals(17f, map.cameraPosition.zoom)
        mapCall("zoomOut")
        mapCall("zoomOut")
        assertEquals(15f, map.cameraPosition.zoom)
        val view = texture(1)
        val density = app.resources.displayMetrics.density
        mapCall("setMapPadding", mapOf("top" to 40, "bottom" to 60))
        assertEquals((60 * density).toInt(), map.uiSettings.logoBottomMarginPx)
        // Padding arrives in dp. The logo margin is bottom times density, and the centre's y is
        // the middle of the unpadded band, (top + height - bottom) / 2.
        assertEquals(((40 * density).toInt() + view.height - (60 * density).toInt()) / 2, map.pointToCenter?.y)
        mapCall("setActive", mapOf("active" to false))
        assertEquals("paused", view.lifecycleState)
        // Going inactive pauses the view and turns my-location off; a fix pushed meanwhile is
        // shown after resume.
        assertFalse(map.isMyLocationEnabled)
        mapCall("updateLocation", point2)
        assertNull(map.myLocation)
        mapCall("setActive", mapOf("active" to true))
        assertEquals("resumed", view.lifecycleState)
        assertNear(point2Gcj, map.myLocation?.let { LatLng(it.latitude, it.longitude) })
    }
}
