/*
 * Turns XML elements into values: readTimeStamp walks the children of a TimeStamp element and
 * returns its when time in epoch milliseconds. readPoint reads an element's text as longitude,
 * latitude and an optional altitude, split by commas or spaces. Both public functions only forward
 * to private parser extensions.
 */
@file:JvmName("PointParserKt")

package com.valsara.gpx

import com.valsara.geotrack.common.geoid.GeoidGrid
import com.valsara.xmlschema.DateTime
import org.xmlpull.v1.XmlPullParser

fun readTimeStamp(parser: XmlPullParser): Long {
    return parser.parseTimeStampMillis()
}

fun readPoint(parser: XmlPullParser, tag: String, geoid: GeoidGrid?): GeoPoint {
    return parser.parsePoint(tag, geoid)
}

private fun XmlPullParser.parseTimeStampMillis(): Long {
    var whenValue: DateTime? = null
    // Extract <when> from <TimeStamp>; any other child is skipped.
    val handlers = arrayOf<Pair<String?, () -> Any?>>(
        "when" to { XmlParsing.readTime(this, "when").also { whenValue = it } },
    )
    XmlParsing.requireStart(this, "TimeStamp")
    // The loop stops at the first END_TAG event. This relies on each handler and on skipElement
    // consuming a child through its own end tag, so that END_TAG closes TimeStamp.
    while (next() != XmlPullParser.END_TAG) {
        if (eventType != XmlPullParser.START_TAG) continue
        val tagName = name
        // A handler with a null key would match every tag. With only the when entry, every other
        // start tag goes to skipElement.
        val handler = handlers.firstOrNull { it.first == tagName || it.first == null }
        if (handler == null) {
            XmlParsing.skipElement(this)
        } else {
            handler.second.invoke()
        }
    }
    // A TimeStamp without a when child fails instead of returning a default time.
    val timeStamp = whenValue
        ?: throw XmlParseException(ParseErrorCode.StartTagExpected, "when", this)
    return timeStamp.date.time
}

private fun XmlPullParser.parsePoint(tag: String, geoid: GeoidGrid?): GeoPoint {
    val raw = XmlParsing.readText(this, tag)
    // A single comma switches the whole string to comma splitting. Otherwise runs of spaces
    // separate the fields. Trailing empty fields are dropped in both cases.
    val parts = if (',' in raw) {
        raw.split(Regex(",")).dropLastWhile { it.isEmpty() }.toTypedArray()
    } else {
        raw.split(Regex(" +")).dropLastWhile { it.isEmpty() }.toTypedArray()
    }
    if (parts.size < 2) throw XmlParseException(ParseErrorCode.IllegalValue, raw, this)
    val longitude = parts[0].trim().toDoubleOrNull() ?: Double.NaN
    val latitude = parts[1].trim().toDoubleOrNull() ?: Double.NaN
    // Unparsable coordinates first become NaN, so one check rejects both.
    if (latitude.isNaN() || longitude.isNaN()) throw XmlParseException(ParseErrorCode.IllegalValue, raw, this)
    // A missing or unparsable altitude becomes NaN and stays NaN after the geoid height is added.
    val ellipsoidAltitude = if (parts.size > 2) {
        parts[2].trim().toDoubleOrNull() ?: Double.NaN
    } else {
        Double.NaN
    }
    // Example: text 10.5,47.2,300 gives longitude 10.5 and latitude 47.2. The altitude is 300 plus
    // the grid height at 47.2, 10.5, or just 300 when there is no grid.
    val geoidUndulation = geoid?.interpolateHeight(latitude, longitude) ?: 0.0
    return GeoPoint(longitude, latitude, ellipsoidAltitude + geoidUndulation)
}
