/*
 * Stand-in for the AMap maps SDK's MapsInitializer (the served 3dmap releases lack the privacy
 * calls and are a native renderer): records the privacy notice and agreement it is given.
 */
package com.amap.api.maps

import android.content.Context

object MapsInitializer {
    var privacyShown = false
        private set
    var privacyAgreed = false
        private set

    @JvmStatic
    fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {
        privacyShown = isContains && isShow
    }

    @JvmStatic
    fun updatePrivacyAgree(context: Context, isAgree: Boolean) {
        privacyAgreed = isAgree
    }
}
