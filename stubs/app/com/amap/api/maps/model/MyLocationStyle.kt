/*
 * Stand-in for the AMap maps SDK's MyLocationStyle: the look of the my-location marker and how it
 * moves the map, kept for reading back.
 */
package com.amap.api.maps.model

class MyLocationStyle {
    var strokeColor = 0
        private set
    var radiusFillColor = 0
        private set
    var strokeWidth = 0f
        private set
    var showsMyLocation = true
        private set
    var locationType = LOCATION_TYPE_LOCATION_ROTATE
        private set

    fun strokeColor(value: Int) = apply { strokeColor = value }
    fun radiusFillColor(value: Int) = apply { radiusFillColor = value }
    fun strokeWidth(value: Float) = apply { strokeWidth = value }
    fun showMyLocation(value: Boolean) = apply { showsMyLocation = value }
    fun myLocationType(value: Int) = apply { locationType = value }

    companion object {
        const val LOCATION_TYPE_SHOW = 0
        const val LOCATION_TYPE_LOCATE = 1
        const val LOCATION_TYPE_FOLLOW = 2
        const val LOCATION_TYPE_MAP_ROTATE = 3
        const val LOCATION_TYPE_LOCATION_ROTATE = 4
        const val LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER = 5
    }
}
