/*
 * Reads a GPX file into a Trip by walking its XML with a pull parser, one method per element kind.
 * parseFile opens the file, reads the root's version attribute and hands off to the 1.0 or 1.1
 * routine, which call down into metadata, tracks, segments, points and waypoints. Each level
 * builds a table that pairs child element names with callbacks, looks the current start tag up in
 * it, and skips unknown elements whole. A level returns when it meets its own end tag, and a child
 * is added to its parent only once it is complete. Waypoint extensions also decode note and audio
 * payloads into files numbered by a sequence counter kept in GpxIo.
 */
package com.valsara.gpx;

import android.util.Xml;

import com.valsara.geotrack.common.Assertions;
import com.valsara.geotrack.common.geoid.GeoLocation;
import com.valsara.geotrack.common.progress.ProgressInputStream;
import com.valsara.geotrack.trip.model.Track;
import com.valsara.geotrack.trip.model.TrackSegment;
import com.valsara.geotrack.trip.model.Trip;
import com.valsara.geotrack.trip.model.WayPoint;
import com.valsara.xmlschema.DateTime;
import com.norrifen.base64.Base64Decoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DoubleCompanionObject;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stateless apart from the shared GpxIo sequence counter, so the single INSTANCE serves every
 * parse.
 */
public final class GpxParser {

  public static final GpxParser INSTANCE = new GpxParser();

  private GpxParser() {
  }

  /**
   * Collects trkpt children into a new segment and adds it to the track only if it holds at least
   * one point.
   */
  private void parseTrackSegment(final XmlPullParser parser, final Track track) throws IOException,
          XmlPullParserException {
    final TrackSegment segment = new TrackSegment();

    // The callback captures the parser and the segment, so the table must be rebuilt for each
    // segment.
    final Pair<String, Function0<?>>[] parsingTable
            = new Pair[] {
                    TuplesKt.to("trkpt", new Function0<Unit>() {
                              @Override
                              public Unit invoke() {
                                try {
                                  parseTrackPoint(parser, segment);
                                }
                                catch (final IOException | XmlPullParserException e) {
                                  // Function0.invoke cannot declare checked exceptions, so parse
                                  // errors are tunnelled out unchecked and reach parseFile
                                  // unchanged.
                                  throw sneakyThrow(e);
                                }
                                return Unit.INSTANCE;
                              }
                            })
    };
    
    // Precondition: the parser must be positioned on the trkseg start tag.
    XmlParsing.requireStart(parser, "trkseg");
    for (;;) {
      switch (parser.next()) {
        // Every child is consumed through its own end tag by a callback or by skipElement, so the
        // first END_TAG seen here closes trkseg itself; text events fall through the switch
        // untouched.
        case XmlPullParser.END_TAG:
          // Segments with no points are dropped instead of being stored empty.
          if (!segment.isEmpty()) {
            track.addSegment(segment);
          }
          return;
        case XmlPullParser.START_TAG:
          // Parse track points and skip the rest (can't just ignore START_TAG
          // since the skipped element may contain nested ones!)
          final Function0<?> elemParser = findElementParser(parsingTable, parser);
          if (elemParser == null) {
            XmlParsing.skipElement(parser);
          }
          else {
            elemParser.invoke();
          }
          break;
      }
    }
  }

  /**
   * Reads lat and lon from the trkpt attributes, then scans the children for ele and time and
   * appends one GeoLocation to the segment.
   */
  private void parseTrackPoint(final XmlPullParser parser, final TrackSegment segment) throws IOException,
          XmlPullParserException {
    final double lat = XmlDoubleAttributes.readDoubleAttribute(parser, "lat");
    final double lon = XmlDoubleAttributes.readDoubleAttribute(parser, "lon");
    // Captured locals must be final, so mutable holders let the callbacks below write their
    // results back.
    final Ref.DoubleRef elevation = new Ref.DoubleRef();
    // NaN marks a point that has no elevation.
    elevation.element = DoubleCompanionObject.INSTANCE.getNaN();
    final Ref.ObjectRef<DateTime> time = new Ref.ObjectRef<>();
    time.element = null;

    final Pair<String, Function0<?>>[] parsingTable =
            new Pair[] {
    TuplesKt.to("ele", new Function0<Double>() {
      @Override
      public Double invoke() {
        // Text such as "12.5" gives 12.5; an empty or non-numeric text gives null, and the
        // elevation stays NaN.
        final Double parsed = StringsKt.toDoubleOrNull(XmlParsing.readText(parser, "ele"));
        // Unparsable elevations fall back to the default
        elevation.element = parsed != null ? parsed : DoubleCompanionObject.INSTANCE.getNaN();
        return elevation.element;
      }
    }),
    TuplesKt.to("time", new Function0<DateTime>() {
      @Override
      public DateTime invoke() {
        // A repeated time child overwrites the earlier one, so the last one wins.
        return time.element = XmlParsing.readTime(parser, "time");
      }
    })
    };

    XmlParsing.requireStart(parser, "trkpt");
    for (;;) {
      switch (parser.next()) {
        case XmlPullParser.END_TAG:
          // A time child is required; a point without one aborts the whole parse instead of being
          // skipped.
          if (time.element == null) {
            throw new XmlParseException(ParseErrorCode.StartTagExpected, "time", parser);
          }

          // The time is stored as epoch milliseconds through Date.getTime.
          segment.addLocation(new GeoLocation(lat, lon, time.element.toDate().getTime(),
                  elevation.element));
          return;
        case XmlPullParser.START_TAG:
          final Function0<?> elemParser = findElementParser(parsingTable, parser);
          if (elemParser == null) {
            XmlParsing.skipElement(parser);
          }
          else {
            elemParser.invoke();
          }
          break;
      }
    }
  }

  /**
   * Parses GPX version 1.0 document.
   * @throws XmlPullParserException
   * @throws IOException
   */
  private void parseGpx10(final XmlPullParser parser, final Trip trip) throws IOException,
          XmlPullParserException {
    final Pair<String, Function0<?>>[] parsingTable
            = new Pair[] {
      TuplesKt.to("name", new Function0<String>() {
          @Override
          public String invoke() {
            final String name = XmlParsing.readText(parser, "name");
            trip.setName(name);
            return name;
          }
        }),
      TuplesKt.to("time", new Function0<Long>() {
            @Override
            public Long invoke() {
              // The trip date is the parsed time in epoch milliseconds; a later time element
              // replaces an earlier one.
              final long time = XmlParsing.readTime(parser, "time").toDate().getTime();
              trip.setDate(time);
              return time;
            }
          }),
      TuplesKt.to("trk", new Function0<Unit>() {
        @Override
        public Unit invoke() {
          try {
            parseTrack(parser, trip);
          }
          catch (final IOException | XmlPullParserException e) {
            throw sneakyThrow(e);
          }
          return Unit.INSTANCE;
        }
      }),
      TuplesKt.to("wpt", new Function0<Unit>() {
        @Override
        public Unit invoke() {
          try {
            parseWaypoint(parser, trip);
          }
          catch (final IOException | XmlPullParserException e) {
            throw sneakyThrow(e);
          }
          return Unit.INSTANCE;
        }
      })
    };

    // Precondition: parseFile has already moved the parser onto the root start tag.
    XmlParsing.requireStart(parser, "gpx");
    for (;;) {
      switch (parser.next()) {
      case XmlPullParser.END_TAG:
        return;
      case XmlPullParser.START_TAG:
        final Function0<?> elemParser = findElementParser(parsingTable, parser);
        if (elemParser == null) {
          XmlParsing.skipElement(parser);
        }
        else {
          elemParser.invoke();
        }
        break;
      }
    }
  }

  /**
   * Reads one wpt into the trip with its position, optional elevation, required time, name,
   * description, extension sequence number and bookmark flag.
   */
  private void parseWaypoint(final XmlPullParser parser, final Trip trip) throws IOException,
          XmlPullParserException {
    final double lat = XmlDoubleAttributes.readDoubleAttribute(parser, "lat");
    final double lon = XmlDoubleAttributes.readDoubleAttribute(parser, "lon");
    final Ref.DoubleRef elevation = new Ref.DoubleRef();
    elevation.element = DoubleCompanionObject.INSTANCE.getNaN();
    final Ref.ObjectRef<DateTime> time = new Ref.ObjectRef<>();
    time.element = null;
    final Ref.ObjectRef<String> name = new Ref.ObjectRef<>();
    // Name and description default to empty strings when their elements are absent.
    name.element = "";
    final Ref.ObjectRef<String> description = new Ref.ObjectRef<>();
    description.element = "";
    final Ref.LongRef sequence = new Ref.LongRef();
    // A sequence of -1 means no extensions block has been read yet for this waypoint.
    sequence.element = -1L;
    final Ref.BooleanRef withBookmark = new Ref.BooleanRef();
    // Holds the bookmark flag parsed from the extensions so it can be passed to addWayPoint.
    withBookmark.element = false;

    final Pair<String, Function0<?>>[] parsingTable
            = new Pair[] {
              TuplesKt.to("ele", new Function0<Double>() {
              @Override
              public Double invoke() {
                final Double parsed = StringsKt.toDoubleOrNull(XmlParsing.readText(parser, "ele"));
                // Unparsable elevations fall back to the default
                elevation.element = parsed != null ? parsed : DoubleCompanionObject.INSTANCE.getNaN();
                return elevation.element;
              }
            }),
              TuplesKt.to("time", new Function0<DateTime>() {
              @Override
              public DateTime invoke() {
                return time.element = XmlParsing.readTime(parser, "time");
              }
            }),
            TuplesKt.to("name", new Function0<String>() {
              @Override
              public String invoke() {
                return name.element = XmlParsing.readText(parser, "name");}
              }),
            TuplesKt.to("desc", new Function0<String>() {
              @Override
              public String invoke() {
                return description.element = XmlParsing.readText(parser, "desc");
              }
            }),
            TuplesKt.to("extensions", new Function0<Boolean>() {
              // Reads the waypoint extensions, writing decoded note and audio payloads to files
              // keyed by the waypoint's sequence number and returning the bookmark flag.
              @Override
              public Boolean invoke() {
                try {
                  // Init the sequence #
                  if (sequence.element >= 0) {
                    Assertions.check(false, "More than one waypoint extension");
                  }
                  else {
                    // Takes the next number from the shared GpxIo counter and advances it, so
                    // waypoints get distinct file numbers: with the counter at 5 this waypoint
                    // gets 5 and the counter becomes 6.
                    sequence.element = GpxIo.INSTANCE.getSequence();
                    GpxIo.INSTANCE.setSequence(sequence.element + 1);
                  }

                  // Parse the extensions
                  final long sequenceNo = sequence.element;
                  OutputStream audioStream = null;
                  boolean audioFailed = false;
                  OutputStream noteStream = null;
                  boolean noteFailed = false;
                  // One buffer is reused for every payload: each setData call replaces its content
                  // with the text of the current element.
                  final ResettableInputStream data = new ResettableInputStream(new byte[0]);

                  boolean bookmarked = false;

                  XmlParsing.requireStart(parser, "extensions");
                  try {
                  for (;;) {
                    switch (parser.next()) {
                      // Reaching the extensions end tag means all payloads were written; the
                      // streams are closed, and the file of a stream that could not be opened is
                      // deleted.
                      case XmlPullParser.END_TAG:
                        GpxIo.INSTANCE.closeQuietly(noteStream);
                        if (noteFailed) {
                          WayPoint.companion.noteFileFor(sequenceNo).delete();
                        }

                        GpxIo.INSTANCE.closeQuietly(audioStream);
                        if (audioFailed) {
                          WayPoint.companion.audioFileFor(sequenceNo).delete();
                        }

                        withBookmark.element = bookmarked;
                        return bookmarked;
                      case XmlPullParser.START_TAG:
                        final String elementName = parser.getName();
                        if (elementName == null) {
                          break;
                        }
                        switch (elementName) {
                          case "note":
                            // The note stream is opened only once, so several note elements append
                            // their decoded bytes to the same file.
                            if (noteStream == null) {
                              noteStream = GpxIo.INSTANCE.openBuffered(WayPoint.companion.noteFileFor(sequenceNo));
                            }
                            if (noteStream == null) {
                              noteFailed = true;
                            }
                            // The element text is read even when the file could not be opened, so
                            // the parser still moves past the element.
                            data.setData(XmlParsing.readText(parser, "note"));
                            if (noteStream != null) {
                              // Decodes the Base64 text from the buffer straight into the note
                              // file.
                              Base64Decoder.instance.decodeStream(data, noteStream);
                            }
                            break;
                          case "audio":
                            // Opened once per waypoint like the note stream, so repeated audio
                            // elements append to one file.
                            if (audioStream == null) {
                              audioStream = GpxIo.INSTANCE.openBuffered(WayPoint.companion.audioFileFor(sequenceNo));
                            }
                            if (audioStream == null) {
                              audioFailed = true;
                            }
                            data.setData(XmlParsing.readText(parser, "audio"));
                            if (audioStream != null) {
                              Base64Decoder.instance.decodeStream(data, audioStream);
                            }
                            break;
                          case "wbk":
                            // Only the exact text "1" marks a bookmark; any other text clears it,
                            // and the last wbk element wins.
                            bookmarked = "1".equals(XmlParsing.readText(parser, "wbk"));
                            break;
                          default:
                            // Unknown extension elements are skipped with everything nested in
                            // them.
                            XmlParsing.skipElement(parser);
                            break;
                        }
                        break;
                    }
                  }
                  }
                  catch (final IOException | XmlPullParserException | RuntimeException e) {
                    // On any failure both streams are closed, and any file that was opened is
                    // deleted so no partial payload is left behind.
                    GpxIo.INSTANCE.closeQuietly(noteStream);
                    if (noteStream != null) {
                      WayPoint.companion.noteFileFor(sequenceNo).delete();
                    }
                    GpxIo.INSTANCE.closeQuietly(audioStream);
                    if (audioStream != null) {
                      WayPoint.companion.audioFileFor(sequenceNo).delete();
                    }
                    // The error is rethrown after cleanup; checked ones are tunnelled by the outer
                    // handler.
                    throw e;
                  }
                }
                catch (final IOException | XmlPullParserException e) {
                  throw sneakyThrow(e);
                }
              }
            })
            };

    XmlParsing.requireStart(parser, "wpt");
    for (;;) {
      switch (parser.next()) {
        case XmlPullParser.END_TAG:
          // As with track points, a waypoint without a time aborts the parse.
          if (time.element == null) {
            throw new XmlParseException(ParseErrorCode.StartTagExpected, "time", parser);
          }
          // The sequence stays -1 when the waypoint had no extensions.
          trip.addWayPoint(time.element, lat, lon, elevation.element, name.element,
                  description.element, sequence.element, withBookmark.element);
          return;
        case XmlPullParser.START_TAG:
          final Function0<?> elemParser = findElementParser(parsingTable, parser);
          if (elemParser == null) {
            XmlParsing.skipElement(parser);
          }
          else {
            elemParser.invoke();
          }
          break;
      }
    }
  }

  /**
   * In GPX 1.1 the trip name and date come from the metadata child, while trk and wpt are handled
   * just as in 1.0.
   */
  private void parseGpx11(final XmlPullParser parser, final Trip trip) throws IOException, XmlPullParserException {
    final Pair<String, Function0<?>>[] parsingTable =
            new Pair[]{
                    TuplesKt.to("metadata", new Function0<Unit>() {
                              @Override
                              public Unit invoke() {
                                try {
                                  parseMetadata(parser, trip);
                                }
                                catch (final IOException | XmlPullParserException e) {
                                  throw sneakyThrow(e);
                                }
                                return Unit.INSTANCE;
                              }
                            }),
                    TuplesKt.to("trk", new Function0<Unit>() {
                              @Override
                              public Unit invoke() {
                                try {
                                  parseTrack(parser, trip);
                                }
                                catch (final IOException | XmlPullParserException e) {
                                  throw sneakyThrow(e);
                                }
                                return Unit.INSTANCE;
                              }
                            }),
                    TuplesKt.to("wpt", new Function0<Unit>() {
                              @Override
                              public Unit invoke() {
                                try {
                                  parseWaypoint(parser, trip);
                                }
                                catch (final IOException | XmlPullParserException e) {
                                  throw sneakyThrow(e);
                                }
                                return Unit.INSTANCE;
                              }
                            })
            };

    XmlParsing.requireStart(parser, "gpx");
    for (; ; ) {
      switch (parser.next()) {
        case XmlPullParser.END_TAG:
          return;
        case XmlPullParser.START_TAG:
          final Function0<?> elemParser = findElementParser(parsingTable, parser);
          if (elemParser == null) {
            XmlParsing.skipElement(parser);
          } else {
            elemParser.invoke();
          }
          break;
      }
    }
  }

  /**
   * Sets the trip name and date from the name and time children of metadata and skips all other
   * children.
   */
  private void parseMetadata(final XmlPullParser parser, final Trip trip) throws IOException,
          XmlPullParserException {
    final Pair<String, Function0<?>>[] parsingTable =
            new Pair[] {
                    TuplesKt.to("name", new Function0<String>() {
                              @Override
                              public String invoke() {
                                final String name = XmlParsing.readText(parser, "name");
                                trip.setName(name);
                                return name;
                              }
                            }),
                    TuplesKt.to("time", new Function0<Long>() {
                              @Override
                              public Long invoke() {
                                final long time = XmlParsing.readTime(parser, "time").toDate().getTime();
                                trip.setDate(time);
                                return time;
                              }
                            })
            };


    XmlParsing.requireStart(parser, "metadata");
    for (; ; ) {
      switch (parser.next()) {
        case XmlPullParser.END_TAG:
          return;
        case XmlPullParser.START_TAG:
          final Function0<?> elemParser = findElementParser(parsingTable, parser);
          if (elemParser == null) {
            XmlParsing.skipElement(parser);
          } else {
            elemParser.invoke();
          }
          break;
      }
    }
  }

  /**
   * Builds a track from its name, segments and extensions and adds it to the trip only if it is
   * not empty.
   */
  private void parseTrack(final XmlPullParser parser, final Trip trip) throws IOException,
          XmlPullParserException {
    final Track track = new Track();

    final Pair<String, Function0<?>>[] parsingTable = new Pair[]{
      TuplesKt.to("name", new Function0<String>() {
        @Override
        public String invoke() {
          final String name = XmlParsing.readText(parser, "name");
          track.setName(name);
          return name;
        }
      }),
      TuplesKt.to("trkseg", new Function0<Unit>() {
        @Override
        public Unit invoke() {
          try {
            parseTrackSegment(parser, track);
          }
          catch (final IOException | XmlPullParserException e) {
            throw sneakyThrow(e);
          }
          return Unit.INSTANCE;
        }
      }),

      TuplesKt.to("extensions", new Function0<Unit>() {
        @Override
        public Unit invoke() {
          // Track extensions are read by GpxIo, which gets the parser positioned on the extensions
          // start tag.
          GpxIo.INSTANCE.readExtensions(parser, track, "extensions");
          return Unit.INSTANCE;
        }
      })
    };


    XmlParsing.requireStart(parser, "trk");
    for (;;) {
      switch (parser.next()) {
        case XmlPullParser.END_TAG:
          // An empty track, for example one whose segments all had no points, is left out of the
          // trip.
          if (!track.isEmpty()) {
            trip.addTrack(track);
          }
          return;
        case XmlPullParser.START_TAG:
          final Function0<?> elemParser = findElementParser(parsingTable, parser);
          if (elemParser == null) {
            XmlParsing.skipElement(parser);
          }
          else {
            elemParser.invoke();
          }
          break;
      }
    }
  }

  /**
   * Finds the parser of the current element; an entry with a null name matches any element.
   */
  private static Function0<?> findElementParser(final Pair<String, Function0<?>>[] parsingTable,
          final XmlPullParser parser) {
    // The lookup scans the table in order and the first matching entry wins.
    final String name = parser.getName();
    for (final Pair<String, Function0<?>> entry : parsingTable) {
      // The current name is the argument of equals, so a null element name can still match a
      // null-named entry without failing.
      if (entry.getFirst() == null || entry.getFirst().equals(name)) {
        return entry.getSecond();
      }
    }
    return null;
  }

  /**
   * Rethrows a checked exception from code that cannot declare it, such as {@link Function0#invoke()}.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    // Callers write "throw sneakyThrow(e)" so the compiler sees the call site end; the method
    // itself never returns normally.
    throw (T) thrown;
  }

  /**
   * Parses the file at gpxFile, reporting read progress through callBack, and returns the filled
   * Trip.
   */
  public Trip parseFile(final File gpxFile, final ProgressInputStream.ProgressCallback callBack) {
    // Declared outside the try blocks so the IOException handler can pass the parser to the
    // exception it builds.
    XmlPullParser parser = null;
    try {
      try {
        // The resource block closes the input stream on both success and failure.
        try (
                final InputStream in = new ProgressInputStream(gpxFile, callBack);
        ) {
          parser = Xml.newPullParser();
          // A null encoding lets the parser take the encoding from the XML declaration or its
          // default.
          parser.setInput(in, null);
          // Moves to the first start tag, the root element, whose attributes hold the version.
          parser.nextTag();
          String version = parser.getAttributeValue(null, "version");
          // A root without a version attribute is treated as GPX 1.0.
          if (version == null) {
            version = "1.0";
          }
  
          final Trip trip = new Trip();
          switch (version) {
            case "1.0":
              parseGpx10(parser, trip);
              break;
            case "1.1":
              parseGpx11(parser, trip);
              break;
            default:
              // Any version other than exactly "1.0" or "1.1" is rejected with the version text in
              // the error.
              throw new XmlParseException(ParseErrorCode.IllegalVersion, version, parser);
          }
          return trip;
        }
      }
      catch (final IOException e) {
        // Read errors are wrapped with the file name and the parser so the error can refer to the
        // parse position.
        throw new XmlParseException(e, gpxFile.getName(), parser);
      }
    }
    catch (final XmlPullParserException e) {
      // XML syntax errors are wrapped with the file name only.
      throw new XmlParseException(e, gpxFile.getName());
    }
  }
}
