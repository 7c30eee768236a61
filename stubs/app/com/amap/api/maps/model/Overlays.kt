/*
 * Stand-ins for the AMap maps SDK's circle and polygon overlays and their options. An overlay keeps
 * the options it was added with and leaves the map when removed.
 */
package com.amap.api.maps.model

/**
 * Setters store a value and return the options for chaining; overlays read their shape from those
 * options, and remove has the map drop them.
 */
open class OverlayOptions<T : OverlayOptions<T>> {
    var strokeWidth = 10f
        private set
    var strokeColor = 0
        private set
    var fillColor = 0
        private set
    var zIndex = 0f
        private set

    @Suppress("UNCHECKED_CAST")
    private fun self() = this as T

    fun strokeWidth(value: Float): T = self().also { strokeWidth = value }
    fun strokeColor(value: Int): T = self().also { strokeColor = value }
    fun fillColor(value: Int): T = self().also { fillColor = value }
    fun zIndex(value: Float): T = self().also { zIndex = value }
}

class CircleOptions : OverlayOptions<CircleOptions>() {
    var center: LatLng? = null
        private set
    var radius = 0.0
        private set

    fun center(value: LatLng) = apply { center = value }
    fun radius(value: Double) = apply { radius = value }
}

class PolygonOptions : OverlayOptions<PolygonOptions>() {
    val points = mutableListOf<LatLng>()

    fun addAll(values: Iterable<LatLng>) = apply { points += values }
}

class Circle internal constructor(val options: CircleOptions, private val onRemove: (Circle) -> Unit) {
    val center: LatLng? get() = options.center
    val radius: Double get() = options.radius

    fun remove() = onRemove(this)
}

class Polygon internal constructor(val options: PolygonOptions, private val onRemove: (Polygon) -> Unit) {
    val points: List<LatLng> get() = options.points

    fun remove() = onRemove(this)
}
