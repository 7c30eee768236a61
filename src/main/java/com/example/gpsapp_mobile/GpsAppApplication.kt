/*
 * Runs the consent-gated AMap privacy setup once when the app process starts.
 */
package com.example.gpsapp_mobile

import io.flutter.app.FlutterApplication

/**
 * Native AMap SDK privacy gate for the entire Android process.
 */
class GpsAppApplication : FlutterApplication() {
    override fun onCreate() {
        super.onCreate()
        AMapPrivacyInitializer.initializeIfConsented(this)
    }
}
