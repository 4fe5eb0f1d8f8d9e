/*
 * Chooses a parser from the suffix of the lowercased file name (.gpx, .kml or .kmz) and then lets
 * the trip finish with that name and the file's modification time. Any result without tracks is
 * rejected. Every parser gets the progress callback, but only the KML and KMZ parsers get the
 * geoid grid.
 */
package com.valsara.gpx

import com.valsara.geotrack.common.geoid.GeoidGrid
import com.valsara.geotrack.common.progress.ProgressInputStream
import com.valsara.geotrack.trip.model.Trip
import java.io.File
import java.util.Locale

// Loads trips from GPX, KML and KMZ files.

object TrackLoader {
    /**
     * Parse and return the trip/s from [fileToLoad] dispatching to the format
     * specific parser by file extension.
     */
    fun loadTrack(
        fileToLoad: File,
        callBack: ProgressInputStream.ProgressCallback,
        egm96: GeoidGrid
    ): Trip {
        // Holds the whole lowercased file name, not only its extension, and finish receives that
        // full name.
        val extension = fileToLoad.name.lowercase(Locale.getDefault())
        // An unknown suffix throws before any parsing or finish call.
        val trip = when {
            extension.endsWith(".gpx") ->
                GpxParser.INSTANCE.parseFile(fileToLoad, callBack)

            extension.endsWith(".kml") ->
                KmlParser.INSTANCE.parseKml(fileToLoad, callBack, egm96)
            extension.endsWith(".kmz") ->
                KmlParser.INSTANCE.parseKmz(fileToLoad, callBack, egm96)

            else ->
                throw IllegalArgumentException("TODO")
        }
        trip.finish(extension, fileToLoad.lastModified())
        // Runs after finish. A file yielding no tracks fails with NoTrip, carrying the file name
        // and no parser.
        if (!trip.hasTracks()) {
            throw XmlParseException(
                ParseErrorCode.NoTrip,
                fileToLoad.name,
                null
            )
        }
        return trip
    }

}
