/*
 * Stand-in for the AMap maps SDK's LocationSource: the map activates it when my-location is
 * enabled and is told each location through the listener it hands over.
 */
package com.amap.api.maps

import android.location.Location

interface LocationSource {
    interface OnLocationChangedListener {
        fun onLocationChanged(location: Location)
    }

    fun activate(listener: OnLocationChangedListener?)
    fun deactivate()
}
