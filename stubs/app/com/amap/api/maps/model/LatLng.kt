/*
 * Stand-in for the AMap maps SDK's LatLng: a GCJ-02 latitude and longitude.
 */
package com.amap.api.maps.model

data class LatLng(val latitude: Double, val longitude: Double)
