/*
 * Stand-in for the AMap maps SDK's CameraPosition: target, zoom, tilt and bearing of the camera.
 */
package com.amap.api.maps.model

data class CameraPosition(val target: LatLng, val zoom: Float, val tilt: Float, val bearing: Float) {
    class Builder {
        private var target = LatLng(0.0, 0.0)
        private var zoom = 10f
        private var tilt = 0f
        private var bearing = 0f

        fun target(value: LatLng) = apply { target = value }
        fun zoom(value: Float) = apply { zoom = value }
        fun tilt(value: Float) = apply { tilt = value }
        fun bearing(value: Float) = apply { bearing = value }
        fun build() = CameraPosition(target, zoom, tilt, bearing)
    }
}
