/*
 * Stand-in for the AMap maps SDK's CameraUpdate and CameraUpdateFactory: each update turns the
 * current camera and the map's size in pixels into the next camera.
 */
package com.amap.api.maps

import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import kotlin.math.log2
import kotlin.math.min

class CameraUpdate internal constructor(
    internal val transform: (camera: CameraPosition, widthPx: Int, heightPx: Int) -> CameraPosition,
)

object CameraUpdateFactory {
    @JvmStatic
    fun zoomIn() = CameraUpdate { c, _, _ -> c.copy(zoom = c.zoom + 1f) }

    @JvmStatic
    fun zoomOut() = CameraUpdate { c, _, _ -> c.copy(zoom = c.zoom - 1f) }

    @JvmStatic
    fun zoomTo(zoom: Float) = CameraUpdate { c, _, _ -> c.copy(zoom = zoom) }

    @JvmStatic
    fun changeTilt(tilt: Float) = CameraUpdate { c, _, _ -> c.copy(tilt = tilt) }

    @JvmStatic
    fun newLatLngZoom(target: LatLng, zoom: Float) = CameraUpdate { c, _, _ -> c.copy(target = target, zoom = zoom) }

    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { _, _, _ -> position }

    /**
     * Centres the bounds and picks the zoom at which they fit the map less [padding] on each side
     * (256-pixel world at zoom 0). A map without a size cannot be fitted and throws.
     */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { c, width, height ->
        val usableWidth = width - 2 * padding
        val usableHeight = height - 2 * padding
        check(usableWidth > 0 && usableHeight > 0) { "map size can't be 0" }
        val lngSpan = (bounds.northeast.longitude - bounds.southwest.longitude).coerceAtLeast(1e-9)
        val latSpan = (bounds.northeast.latitude - bounds.southwest.latitude).coerceAtLeast(1e-9)
        val zoom = min(log2(usableWidth * 360.0 / (256.0 * lngSpan)), log2(usableHeight * 180.0 / (256.0 * latSpan)))
        c.copy(target = bounds.center, zoom = zoom.toFloat())
    }
}
