package com.valsara.geotrack.trip.cache

import java.text.DateFormat
import java.util.Date

/**
 * Default names of new trips and waypoints: the current date and time, short form of the locale.
 */
object TimestampFormatter {
    fun formatNow(): String = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date())
}
