/*
 * Clamps Int or Double values into an inclusive range; coerceIn throws when min exceeds max.
 */
package com.valsara.geotrack.maps.bitmaps

object MathUtils {
    /** [value] limited to [min]..[max]. */
    fun clamp(value: Int, min: Int, max: Int) = value.coerceIn(min, max)

    fun clamp(value: Double, min: Double, max: Double) = value.coerceIn(min, max)
}
