/*
 * Stand-in for the AMap maps SDK's UiSettings: keeps the control and gesture switches and the logo
 * margin so that they can be read back.
 */
package com.amap.api.maps

class UiSettings {
    var isZoomControlsEnabled = true
    var isScaleControlsEnabled = false
    var isMyLocationButtonEnabled = false
    var isCompassEnabled = false
    var isTiltGesturesEnabled = true
    var isRotateGesturesEnabled = true
    var isScrollGesturesEnabled = true
    var isZoomGesturesEnabled = true
    var logoBottomMarginPx = 0
        private set

    fun setLogoBottomMargin(pixels: Int) {
        logoBottomMarginPx = pixels
    }
}
