/*
 * Converts a KML document, read from a plain file or from the first entry of a zip archive, into a
 * Trip that holds named tracks and waypoints. The public entry points store the geoid grid in a
 * static field and open the stream with progress reporting. They then create a pull parser, hand
 * it to the parser-level parseKml, and turn I/O and XML errors into XmlParseException. Each reader
 * method uses the same pattern: it checks its start tag, maps child element names to handlers,
 * runs the matching handler or skips unknown children, and stops at its own end tag. Handlers
 * write into Ref holders that the method reads after its loop, so Document passes to Placemark,
 * which passes to Point or to MultiTrack and then Track, each adding its result to the Trip or
 * Track passed down.
 */
package com.valsara.gpx;

import android.util.Xml;

import com.valsara.geotrack.common.Assertions;
import com.valsara.geotrack.common.geoid.GeoLocation;
import com.valsara.geotrack.common.geoid.GeoidGrid;
import com.valsara.geotrack.common.progress.ProgressInputStream;
import com.valsara.geotrack.trip.model.Track;
import com.valsara.geotrack.trip.model.TrackSegment;
import com.valsara.geotrack.trip.model.Trip;
import com.valsara.geotrack.trip.model.WayPoint;
import com.valsara.xmlschema.DateTime;
import com.norrifen.base64.Base64Decoder;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a KML.
 */
public final class KmlParser {

    /**
     * Geoid grid set by each public parse call before parsing starts. readPoint always applies it,
     * while Track coordinates get it only under an absolute altitude mode. Because the field is
     * static, the readers see the grid from the most recent call.
     */
    private static GeoidGrid egm96;
    public static final KmlParser INSTANCE = new KmlParser();

    /**
     * Reads the kml from an input.
     * @return trip
     */
    private Trip parseKml(final XmlPullParser parser) throws IOException, XmlPullParserException {
        // Advances past the prolog to the first start tag, which requireStart then checks is kml.
        parser.nextTag();
        final Trip trip = new Trip();

        // Only Document children of kml are handled; any other element under the root is skipped
        // whole.
        final Pair[] handlers = new Pair[] {
                TuplesKt.to("Document", new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        readDocument(parser, trip);
                        return Unit.INSTANCE;
                    }
                }),
        };

        XmlParsing.requireStart(parser, "kml");

        // Each handler and skipElement consume their child through its end tag, so the first
        // END_TAG this loop sees is the closing kml tag. Text and other non-start events are
        // ignored.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            Pair handler = null;
            for (Pair elementHandler : handlers) {
                // A handler whose name is null would match any element, and the first matching
                // entry in array order wins.
                boolean isMatch = (Intrinsics.areEqual((String)elementHandler.getFirst(), (Object)name)) || (elementHandler.getFirst() == null);
                if (isMatch) {
                    handler = elementHandler;
                    break;
                }
            }
            if (handler == null) {
                XmlParsing.skipElement(parser);
            } else {
                ((Function0)handler.getSecond()).invoke();
            }
        }

        // A kml root with no Document child yields an empty Trip.
        return trip;
    }

    /**
     * Reads a MultiTrack and adds one segment per non-empty Track child to the given track. The
     * altitude mode seen so far decides whether each Track receives the geoid grid.
     */
    private void readMultiTrack(final XmlPullParser parser, final Track track) {
        try {
            // Holder so the handler can update the mode. It defaults to clampToGround, so
            // altitudeMode must come before a Track to affect it: altitudeMode absolute followed
            // by a Track gives that Track the grid, while the reverse order reads the Track
            // without it.
            final Ref.ObjectRef altitudeMode = new Ref.ObjectRef<>();
            altitudeMode.element = "clampToGround";



            final Pair[] handlers = new Pair[] {
                    TuplesKt.to("altitudeMode", new Function0<String>() {
                        @Override
                        public String invoke() {
                            String s = XmlParsing.readText(parser, "altitudeMode");
                            altitudeMode.element = s;
                            return s;
                        }
                    }),

                    TuplesKt.to("Track", new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            // Only the exact text absolute selects the grid; any other mode passes
                            // null.
                            readTrack(parser, track, (Intrinsics.areEqual((String)altitudeMode.element, (Object)"absolute") ? egm96 : null));
                            return Unit.INSTANCE;
                        }
                    }),
            };

            XmlParsing.requireStart(parser, "MultiTrack");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                final String name = parser.getName();
                Pair handler = null;
                for (Pair elementHandler : handlers) {
                    boolean isMatch = (Intrinsics.areEqual((String)elementHandler.getFirst(), (Object)name)) || (elementHandler.getFirst() == null);
                    if (isMatch) {
                        handler = elementHandler;
                        break;
                    }
                }
                if (handler == null) {
                    XmlParsing.skipElement(parser);
                } else {
                    ((Function0)handler.getSecond()).invoke();
                }
            }
        } catch (Throwable t) {
            // Rethrows checked parser exceptions unchanged, without a throws clause on this
            // method.
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads a Track as coord and when pairs into one new segment. The segment is added to the
     * track only when it holds at least one location.
     */
    private void readTrack(final XmlPullParser parser, final Track track, final GeoidGrid egm96) {
        try {
            TrackSegment segment = new TrackSegment();

            // Latest coord not yet paired with a time; it is cleared after each pairing.
            final Ref.ObjectRef point = new Ref.ObjectRef<>();
            point.element = (GeoPoint)null;

            final Pair[] handlers = new Pair[] {
                    TuplesKt.to("coord", new Function0<GeoPoint>() {
                        @Override
                        public GeoPoint invoke() {
                            GeoPoint coord = PointParserKt.readPoint(parser, "coord", egm96);
                            point.element = coord;
                            return coord;
                        }
                    }),
                    TuplesKt.to("when", new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            // The time is read even when no coord is pending, so a when without a
                            // preceding coord is consumed and dropped.
                            DateTime time = XmlParsing.readTime(parser, "when");
                            GeoPoint pnt = (GeoPoint) point.element;
                            if (pnt != null) {
                                // Combines the pending coord with this time in milliseconds. For
                                // example, coord A, when T1, coord B, when T2 gives two locations,
                                // A at T1 and B at T2, while two coords in a row keep only the
                                // second.
                                GeoLocation loc = new GeoLocation(pnt.getLatitude(),
                                        pnt.getLongitude(), time.getDate().getTime(), pnt.getAltitude());
                                segment.addLocation(loc);
                                point.element = (GeoPoint)null;
                            }
                            return Unit.INSTANCE;
                        }
                    }),
            };

            XmlParsing.requireStart(parser, "Track");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                final String name = parser.getName();
                Pair handler = null;
                for (Pair elementHandler : handlers) {
                    boolean isMatch = (Intrinsics.areEqual((String)elementHandler.getFirst(), (Object)name)) || (elementHandler.getFirst() == null);
                    if (isMatch) {
                        handler = elementHandler;
                        break;
                    }
                }
                if (handler == null) {
                    XmlParsing.skipElement(parser);
                } else {
                    ((Function0)handler.getSecond()).invoke();
                }
            }

            // A Track with no paired locations adds no segment.
            if (!segment.isEmpty()) {
                track.addSegment(segment);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads a Document, setting the trip name and date and passing each Placemark on to
     * readPlacemark. A later name or TimeStamp element overwrites an earlier one.
     */
    private void readDocument(final XmlPullParser parser, final Trip trip) {
        try {
            final Pair[] handlers = new Pair[] {
                    TuplesKt.to("name", new Function0<String>() {
                        @Override
                        public String invoke() {
                            String nm = XmlParsing.readText(parser, "name");
                            trip.setName(nm);
                            return nm;
                        }
                    }),
                    TuplesKt.to("TimeStamp", new Function0<Long>() {
                        @Override
                        public Long invoke() {
                            long date = PointParserKt.readTimeStamp(parser);
                            trip.setDate(date);
                            return date;
                        }
                    }),
                    TuplesKt.to("Placemark", new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            readPlacemark(parser, trip);
                            return Unit.INSTANCE;
                        }
                    }),
            };

            XmlParsing.requireStart(parser, "Document");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                final String name = parser.getName();
                Pair handler = null;
                for (Pair elementHandler : handlers) {
                    boolean isMatch = (Intrinsics.areEqual((String)elementHandler.getFirst(), (Object)name)) || (elementHandler.getFirst() == null);
                    if (isMatch) {
                        handler = elementHandler;
                        break;
                    }
                }
                if (handler == null) {
                    XmlParsing.skipElement(parser);
                } else {
                    ((Function0)handler.getSecond()).invoke();
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads a Point and returns its coordinates, always converted with the static geoid grid.
     */
    private GeoPoint readPoint(final XmlPullParser parser) {
        try {
            final Ref.ObjectRef coordinates = new Ref.ObjectRef<>();
            coordinates.element = (GeoPoint)null;

            final Pair[] handlers = new Pair[] {
                    TuplesKt.to("coordinates", new Function0<GeoPoint>() {
                        @Override
                        public GeoPoint invoke() {
                            GeoPoint point = PointParserKt.readPoint(parser, "coordinates", egm96);
                            coordinates.element = point;
                            return point;
                        }
                    }),
            };

            XmlParsing.requireStart(parser, "Point");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                final String name = parser.getName();
                Pair handler = null;
                for (Pair elementHandler : handlers) {
                    boolean isMatch = (Intrinsics.areEqual((String)elementHandler.getFirst(), (Object)name)) || (elementHandler.getFirst() == null);
                    if (isMatch) {
                        handler = elementHandler;
                        break;
                    }
                }
                if (handler == null) {
                    XmlParsing.skipElement(parser);
                } else {
                    ((Function0)handler.getSecond()).invoke();
                }
            }

            // A Point without a coordinates child is an error reported at the parser's position,
            // naming coordinates as the expected tag. If several coordinates appear, the last one
            // is kept.
            GeoPoint point = (GeoPoint)coordinates.element;
            if (point == null) {
                throw new XmlParseException(ParseErrorCode.StartTagExpected, "coordinates", parser);
            }
            return point;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads a Placemark and, after its end tag, adds either a named track or a waypoint to the
     * trip, depending on which children were seen.
     */
    private void readPlacemark(final XmlPullParser parser, final Trip trip) {
        try {
            // Name and description default to empty strings when the elements are absent.
            final Ref.ObjectRef placemarkName = new Ref.ObjectRef<>();
            placemarkName.element = "";
            final Ref.ObjectRef description = new Ref.ObjectRef<>();
            description.element = "";

            final Ref.ObjectRef multiTrack = new Ref.ObjectRef<>();
            multiTrack.element = (Track) null;
            // Zero marks a missing TimeStamp, which a waypoint needs.
            final Ref.LongRef timeStamp = new Ref.LongRef();
            timeStamp.element = 0L;

            final Ref.ObjectRef point = new Ref.ObjectRef<>();
            point.element = (GeoPoint)null;
            // Minus one means no waypoint extension was read; otherwise the id names the note and
            // audio files.
            final Ref.LongRef extensionId = new Ref.LongRef();
            extensionId.element = -1L;
            final Ref.BooleanRef flagged = new Ref.BooleanRef();
            flagged.element = false;

            final Pair[] handlers = new Pair[] {
                    TuplesKt.to("name", new Function0<String>() {
                        @Override
                        public String invoke() {
                            String nm = XmlParsing.readText(parser, "name");
                            placemarkName.element = nm;
                            return nm;
                        }
                    }),
                    TuplesKt.to("description", new Function0<String>() {
                        @Override
                        public String invoke() {
                            String desc = XmlParsing.readText(parser, "description");
                            description.element = desc;
                            return desc;
                        }
                    }),
                    TuplesKt.to("MultiTrack", new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            // Several MultiTrack children add their segments to the same Track.
                            Track mTrack = (Track) multiTrack.element;
                            if (mTrack == null) {
                                mTrack = new Track();
                                multiTrack.element = mTrack;
                            }
                            readMultiTrack(parser, mTrack);
                            return Unit.INSTANCE;
                        }
                    }),
                    TuplesKt.to("Point", new Function0<GeoPoint>() {
                        @Override
                        public GeoPoint invoke() {
                            GeoPoint pnt = readPoint(parser);
                            point.element = pnt;
                            return pnt;
                        }
                    }),
                    TuplesKt.to("TimeStamp", new Function0<Long>() {
                        @Override
                        public Long invoke() {
                            long stmp = PointParserKt.readTimeStamp(parser);
                            timeStamp.element = stmp;
                            return stmp;
                        }
                    }),
                    TuplesKt.to("ExtendedData", new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            try {
                                // ExtendedData counts as waypoint data only when a Point was
                                // already read in this Placemark. If it comes before the Point, it
                                // is read as track extensions instead.
                                if (((GeoPoint) point.element) != null) {
                                    // Waypoint
                                    GpxIo gpxIo;

                                    if (extensionId.element >= 0) {
                                        Assertions.check(false, "More than one waypoint extension");
                                    } else {
                                        gpxIo = GpxIo.INSTANCE;
                                        // Takes the next id from the shared counter in GpxIo and
                                        // advances it, so each waypoint extension gets its own
                                        // file id.
                                        long seq = gpxIo.getSequence();
                                        gpxIo.setSequence(seq + 1);
                                        extensionId.element = seq;
                                    }

                                    long anId = (long) extensionId.element;
                                    // The parser still stands on the ExtendedData start tag here,
                                    // so the loop below reads its children up to the matching end
                                    // tag.
                                    XmlParsing.requireStart(parser, "ExtendedData");
                                    OutputStream noteStream = (OutputStream)null;
                                    OutputStream audioStream = (OutputStream)null;
                                    // One reusable stream feeds each element's text to the
                                    // decoder.
                                    ResettableInputStream stream = new ResettableInputStream(new byte[0]);
                                    boolean deleteNote = false;
                                    boolean deleteAudio = false;
                                    boolean wbk = false;



                                    try {
                                    while (parser.next() != XmlPullParser.END_TAG) {
                                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                                            continue;
                                        }
                                        String value = parser.getName();
                                        if (value == null) {
                                            continue;
                                        }
                                        // The hash of the name selects a case and equals confirms
                                        // it; unknown children are skipped whole.
                                        switch (value.hashCode()) {
                                            case 117504: {
                                                if (value.equals("wbk")) {
                                                    String wbkText = XmlParsing.readText(parser, "wbk");
                                                    // Only the exact text 1 flags the waypoint.
                                                    wbk = wbkText.equals("1");
                                                }
                                                break;
                                            }

                                            case 3387378: {
                                                if (value.equals("note")) {
                                                    // The note file is opened once, so several note
                                                    // elements are decoded into the same file.
                                                    if (noteStream == null) {
                                                        noteStream = (OutputStream) GpxIo.INSTANCE.openBuffered(
                                                                WayPoint.companion.noteFileFor(anId));
                                                    }
                                                    // If opening failed, the text is still read to keep
                                                    // the parser in step, and the note file for this id
                                                    // is deleted after the loop.
                                                    if (noteStream == null) {
                                                        deleteNote = true;
                                                    }
                                                    stream.setData(XmlParsing.readText(parser, "note"));
                                                    if (noteStream != null) {
                                                        // Decodes the Base64 text straight into the file.
                                                        Base64Decoder.instance.decodeStream(stream, noteStream);
                                                    }
                                                }
                                                break;
                                            }
                                            case 93166550: {
                                                if (value.equals("audio")) {
                                                    // Same handling as for note, using the audio file
                                                    // for this id.
                                                    if (audioStream == null) {
                                                        audioStream = (OutputStream) GpxIo.INSTANCE.openBuffered(
                                                                WayPoint.companion.audioFileFor(anId));
                                                    }
                                                    if (audioStream == null) {
                                                        deleteAudio = true;
                                                    }
                                                    stream.setData(XmlParsing.readText(parser, "audio"));
                                                    if (audioStream != null) {
                                                        Base64Decoder.instance.decodeStream(stream, audioStream);
                                                    }
                                                }
                                                break;
                                            }
                                            default: {
                                                XmlParsing.skipElement(parser);
                                                break;
                                            }
                                        }
                                    }
                                    } catch (Throwable t) {
                                        // No partial file is left for this id.
                                        GpxIo.INSTANCE.closeQuietly(noteStream);
                                        GpxIo.INSTANCE.closeQuietly(audioStream);
                                        // Files are deleted only for streams that were opened,
                                        // after closing releases them; the throwable is then
                                        // rethrown.
                                        if (noteStream != null) WayPoint.companion.noteFileFor(anId).delete();
                                        if (audioStream != null) WayPoint.companion.audioFileFor(anId).delete();
                                        throw t;
                                    } finally {
                                        // Runs on both the normal and the failing path, so the
                                        // streams are closed before the deletions below.
                                        GpxIo.INSTANCE.closeQuietly(noteStream);
                                        GpxIo.INSTANCE.closeQuietly(audioStream);
                                    }
                                    if (deleteNote) {
                                        WayPoint.companion.noteFileFor(anId).delete();
                                    }
                                    if (deleteAudio) {
                                        WayPoint.companion.audioFileFor(anId).delete();
                                    }
                                    // The flag is stored only when the ExtendedData belonged to a
                                    // waypoint.
                                    flagged.element = wbk;
                                    return Unit.INSTANCE;
                                }
                                // Track
                                Track anotherTrack = (Track) multiTrack.element;
                                // Shares the Track with any MultiTrack in this Placemark, so its
                                // extensions and segments end up on one track.
                                if (anotherTrack == null) {
                                    anotherTrack = new Track();
                                    multiTrack.element = anotherTrack;
                                }
                                GpxIo.INSTANCE.readExtensions(parser, anotherTrack, "ExtendedData");
                                return Unit.INSTANCE;
                            } catch (Throwable t) {
                                throw sneakyThrow(t);
                            }
                        }
                    }),
            };

            XmlParsing.requireStart(parser, "Placemark");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                final String name = parser.getName();
                Pair handler = null;
                for (Pair elementHandler : handlers) {
                    boolean isMatch = (Intrinsics.areEqual((String)elementHandler.getFirst(), (Object)name)) || (elementHandler.getFirst() == null);
                    if (isMatch) {
                        handler = elementHandler;
                        break;
                    }
                }
                if (null == handler) {
                    XmlParsing.skipElement(parser);
                } else {
                    ((Function0)handler.getSecond()).invoke();
                }
            }

            // A track with content takes priority over a point. A track created only by
            // ExtendedData but holding no segments counts as empty, so any point still becomes a
            // waypoint.
            final Track track = (Track) multiTrack.element;
            if (track != null && !track.isEmpty()) {
                track.setName((String) placemarkName.element);
                trip.addTrack(track);
            } else if (((GeoPoint) point.element) != null) {
                GeoPoint aPoint = (GeoPoint) point.element;
                // A waypoint without a TimeStamp, or with one that reads as zero, is an error.
                if (timeStamp.element == 0L) {
                    throw new XmlParseException(ParseErrorCode.StartTagExpected, "TimeStamp", parser);
                }
                // The waypoint takes the extension id, which stays minus one when no ExtendedData
                // followed the Point.
                trip.addWayPoint(new GeoLocation(aPoint.getLatitude(),
                                aPoint.getLongitude(),timeStamp.element, aPoint.getAltitude()),
                        (String) placemarkName.element, (String) description.element, extensionId.element, flagged.element);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads the first entry of a kmz file as kml.
     * @return trip
     * @throws XmlParseException
     */
    public final Trip parseKmz(File kmzFile, ProgressInputStream.ProgressCallback callBack, GeoidGrid egm96) throws Throwable {
        XmlPullParser parser;

        // Null arguments fail here, before any file is opened.
        Intrinsics.checkParameterIsNotNull(kmzFile, "kmzFile");
        Intrinsics.checkParameterIsNotNull(callBack, "callBack");
        Intrinsics.checkParameterIsNotNull(egm96, "egm96");
        // Stored statically for the reader methods, replacing any grid from an earlier call.
        KmlParser.egm96 = egm96;
        try {
            // Progress follows the bytes read from the archive file, not the inflated KML text.
            ProgressInputStream progressStream = new ProgressInputStream(kmzFile, callBack);
            ZipInputStream inStream = new ZipInputStream((InputStream) progressStream);
            Closeable closeable = (Closeable) inStream;
            Throwable th = (Throwable) null;
            try {
                ((ZipInputStream) closeable).getNextEntry();
                // Only the first entry is read: getNextEntry places the zip stream at that entry's
                // data, and later entries are ignored.
                parser = (XmlPullParser)null;
                try {
                    parser = Xml.newPullParser();
                    parser.setInput((InputStream) ((ZipInputStream) closeable), (String) null);
                    return KmlParser.INSTANCE.parseKml(parser);
                } catch (IOException ex) {
                    String name = kmzFile.getName();
                    Intrinsics.checkExpressionValueIsNotNull(name, "kmzFile.name");
                    // parser is still null if creating it failed; otherwise the exception carries
                    // its position.
                    throw new XmlParseException(ex, name, parser);
                } catch (XmlPullParserException e) {
                    String name2 = kmzFile.getName();
                    Intrinsics.checkExpressionValueIsNotNull(name2, "kmzFile.name");
                    throw new XmlParseException(e, name2);
                }
            } catch (Throwable th2) {
                th = th2;
                throw th2;
            } finally {
                // Closes the zip stream and the file beneath it on every path. An error from
                // closing is attached as suppressed to a pending throwable instead of replacing
                // it.
                CloseableKt.closeFinally(closeable, th);
            }
        } catch (FileNotFoundException fileNotFoundException) {
            // Raised when the file cannot be opened; it is reported under the file's name with no
            // parser position.
            String name3 = kmzFile.getName();
            Intrinsics.checkExpressionValueIsNotNull(name3, "kmzFile.name");
            throw new XmlParseException((IOException) fileNotFoundException, name3, (XmlPullParser) null);
        }
    }

    /**
     * Reads a kml file.
     * @return trip
     * @throws XmlParseException
     */
    public final Trip parseKml(File kmlFile, ProgressInputStream.ProgressCallback callBack, GeoidGrid egm96) throws Throwable {
        // Declared outside the try so the IOException handler can pass whichever parser exists by
        // then.
        XmlPullParser parser = null;
        Intrinsics.checkParameterIsNotNull(kmlFile, "kmlFile");
        Intrinsics.checkParameterIsNotNull(callBack, "callBack");
        Intrinsics.checkParameterIsNotNull(egm96, "egm96");
        KmlParser.egm96 = egm96;

        try {
            Closeable closeable = (Closeable) new ProgressInputStream(kmlFile, callBack);
            Throwable th = (Throwable) null;
            try {
                ProgressInputStream progressStream = (ProgressInputStream) closeable;
                parser = Xml.newPullParser();
                parser.setInput((InputStream) progressStream, (String) null);
                return KmlParser.INSTANCE.parseKml(parser);
            } catch (Throwable th2) {
                th = th2;
                throw th;
            } finally {
                // Closes the file stream on every path, keeping the original throwable if closing
                // also fails.
                CloseableKt.closeFinally(closeable, th);
            }
        } catch (IOException ex) {
            // Also covers a missing file, since FileNotFoundException is an IOException.
            String name = kmlFile.getName();
            Intrinsics.checkExpressionValueIsNotNull(name, "kmlFile.name");
            throw new XmlParseException(ex, name, parser);
        } catch (XmlPullParserException e) {
            String name2 = kmlFile.getName();
            Intrinsics.checkExpressionValueIsNotNull(name2, "kmlFile.name");
            throw new XmlParseException(e, name2);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns normally. The return type lets callers write throw sneakyThrow(t) so the
        // compiler sees the branch end, and the unchecked cast lets checked exceptions pass
        // through Function0.invoke and the private readers unchanged.
        throw (T) thrown;
    }

    // singleton, use INSTANCE
    private KmlParser() {
    }
}
