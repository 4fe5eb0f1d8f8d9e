/*
 * Holds GPX helpers on the singleton INSTANCE: opening a buffered output stream on a file, closing
 * a stream while ignoring errors, and reading step elements from an XmlPullParser into a Track.
 * readExtensions expects the parser on the start tag of the given element and passes each nested
 * step child to readTrack. readTrack gathers a time and a count child and adds one Checkpoint only
 * when both were read. Unknown children are skipped whole by XmlParsing.skipElement, and checked
 * exceptions pass through unchanged via rethrow. A static counter, raised once at class load, is
 * exposed through the sequence accessors.
 */
package com.valsara.gpx;

import com.valsara.geotrack.trip.model.Checkpoint;
import com.valsara.geotrack.trip.model.Track;
import com.valsara.xmlschema.DateTime;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DoubleCompanionObject;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import org.xmlpull.v1.XmlPullParser;

public final class GpxIo {
   /**
    * Starts at 0 and is raised to 1 by the static block when the class loads.
    */
   private static long sequence;

   private GpxIo() {
   }

   public final long getSequence() {
      return sequence;
   }

   /**
    * Returns a stream with a 2867-byte buffer over a new FileOutputStream, or null if the file
    * cannot be opened, so callers must check for null.
    */
   public final BufferedOutputStream openBuffered(File file) {
      Intrinsics.checkParameterIsNotNull(file, "file");

      try {
         OutputStream out = new FileOutputStream(file);
         if(out instanceof BufferedOutputStream) {
            return (BufferedOutputStream)out;
         } else {
            return new BufferedOutputStream(out, 2867);
         }
      } catch (Exception err) {
         return null;
      }

   }

   public final void setSequence(long value) {
      sequence = value;
   }

   /**
    * Flushes and then closes, swallowing any exception from either step so close still runs after
    * a failed flush; a null stream is ignored.
    */
   public final void closeQuietly(OutputStream stream) {
      if (stream == null) {
         return;
      }

      try {
         stream.flush();
      } catch (Exception err) {
      }

      try {
         stream.close();
      } catch (Exception err) {
      }

   }

   /**
    * Reads one step element and leaves the parser on its end tag: time and count children go to
    * their handlers and any other child is skipped.
    */
   public final void readTrack(final XmlPullParser parser, final Track track) {
      try {
         // The handlers store their results in these holders because the anonymous functions
         // cannot assign locals; null and NaN mean not yet read.
         final Ref.ObjectRef timeRef = new Ref.ObjectRef();
         timeRef.element = null;
         final Ref.DoubleRef countRef = new Ref.DoubleRef();
         countRef.element = Double.NaN;
         Pair[] handlers = new Pair[] {TuplesKt.to("time", new Function0() {
            public final DateTime invoke() {
               DateTime time = XmlParsing.readTime(parser, "time");
               timeRef.element = time;
               return time;
            }
         }), TuplesKt.to("count", new Function0() {
            public final Double invoke() {
               // Text that does not parse as a double becomes NaN, which later suppresses the
               // checkpoint instead of raising an error.
               Double parsed = StringsKt.toDoubleOrNull(XmlParsing.readText(parser, "count"));
               double count;
               if(parsed != null) {
                  count = parsed.doubleValue();
               } else {
                  count = DoubleCompanionObject.INSTANCE.getNaN();
               }

               countRef.element = count;
               return count;
            }
         })};
         XmlParsing.requireStart(parser, "step");

         // In XmlPullParser 3 is END_TAG and 2 is START_TAG; each handled or skipped child
         // consumes through its own end tag, so the first end tag seen here closes step.
         while (parser.next() != 3) {
            if (parser.getEventType() != 2) {
               continue;
            }

            String crntTag = parser.getName();
            Pair handler = null;
            for (Pair candidate : handlers) {
               // A pair with a null name would match any tag; the first matching pair wins.
               if (Intrinsics.areEqual(candidate.getFirst(), crntTag) || candidate.getFirst() == null) {
                  handler = candidate;
                  break;
               }
            }

            if (handler == null) {
               XmlParsing.skipElement(parser);
            } else {
               ((Function0)handler.getSecond()).invoke();
            }
         }

         // Example: a count text of "42.9" is stored as 42 by the int cast; a missing time, or a
         // count of "abc", adds no checkpoint at all.
         if ((DateTime)timeRef.element != null && !Double.isNaN(countRef.element)) {
            DateTime time = (DateTime)timeRef.element;
            if(time == null) {
               Intrinsics.throwNpe();
            }

            // The checkpoint's time is the millisecond value returned by getDate().getTime().
            long millis = time.getDate().getTime();
            int count = (int)countRef.element;
            track.addStep(new Checkpoint(millis, count));
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Requires the parser on the start tag named extensionTag, reads each step child through
    * readTrack, skips other children, and stops on that element's end tag.
    */
   public final void readExtensions(final XmlPullParser parser, final Track track, String extensionTag) {
      try {
         Intrinsics.checkParameterIsNotNull(parser, "parser");
         Intrinsics.checkParameterIsNotNull(track, "trk");
         Intrinsics.checkParameterIsNotNull(extensionTag, "extensionTag");
         Pair[] handlers = new Pair[]{TuplesKt.to("step", new Function0() {
            public final Unit invoke() {
               GpxIo.INSTANCE.readTrack(parser, track);
               return Unit.INSTANCE;
            }
         })};
         XmlParsing.requireStart(parser, extensionTag);

         while (parser.next() != 3) {
            if (parser.getEventType() != 2) {
               continue;
            }

            String crntTag = parser.getName();
            Pair handler = null;
            for (Pair candidate : handlers) {
               if (Intrinsics.areEqual(candidate.getFirst(), crntTag) || candidate.getFirst() == null) {
                  handler = candidate;
                  break;
               }
            }

            if (handler == null) {
               XmlParsing.skipElement(parser);
            } else {
               ((Function0)handler.getSecond()).invoke();
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Rethrows checked exceptions without declaring them, as the Kotlin code does.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast is erased, so the original Throwable is thrown unchanged; the RuntimeException
      // return type only lets callers write throw rethrow(...).
      throw (T) thrown;
   }

   static {
      sequence++;
   }

   /**
    * Created after the static block has run, so sequence is already 1 when INSTANCE exists.
    */
   public static final GpxIo INSTANCE = new GpxIo();
}
