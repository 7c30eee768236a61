/*
 * Stand-in for the AMap maps SDK's TextureMapView: a plain view that owns an AMap controller,
 * records its lifecycle state and passes touches to the map's touch listener.
 */
package com.amap.api.maps

import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.widget.FrameLayout

class TextureMapView(context: Context) : FrameLayout(context) {
    val map = AMap(this)

    /** created, resumed, paused or destroyed. */
    var lifecycleState = "new"
        private set

    fun onCreate(savedInstanceState: Bundle?) { lifecycleState = "created" }
    fun onResume() { lifecycleState = "resumed" }
    fun onPause() { lifecycleState = "paused" }
    fun onDestroy() { lifecycleState = "destroyed" }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        map.dispatchTouch(event)
        return true
    }
}
