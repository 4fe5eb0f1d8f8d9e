/*
 * Extension-style helpers over XmlPullParser: checking that the parser sits on a start or end tag
 * with an expected name, skipping a whole element, and reading an element's text or a DateTime.
 * Failures are raised as XmlParseException, and checked parser exceptions escape undeclared
 * through rethrow. Each reader starts on the element's start tag and leaves the parser on its end
 * tag, which lets callers loop over sibling elements.
 */
package com.valsara.gpx;

import com.valsara.xmlschema.DateTime;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlParsing {
   public static final void skipElement(XmlPullParser $receiver) throws IOException, XmlPullParserException {
      Intrinsics.checkParameterIsNotNull($receiver, "$this$skip");
      // 2 is START_TAG; skipping must begin on a start tag or the depth count would be off by one.
      if ($receiver.getEventType() != 2) {
         throw rethrow(new XmlParseException(ParseErrorCode.StartTagExpected, (String)null, $receiver));
      } else {
         // Depth counts open elements: start tags add one and end tags subtract one, so starting
         // at <a> in <a><b/></a> goes 1, 2, 1, 0 and stops on </a>.
         int depth = 1;

         while(depth != 0) {
            switch($receiver.next()) {
            case 2:
               ++depth;
               break;
            case 3:
               --depth;
            }
         }

      }
   }

   public static final void requireStart(XmlPullParser $receiver, String tag) throws XmlPullParserException {
      Intrinsics.checkParameterIsNotNull($receiver, "$this$requireStart");
      // A null tag checks only that the event is a start tag.
      if (2 != $receiver.getEventType() || tag != null && !Intrinsics.areEqual(tag, $receiver.getName())) {
         throw rethrow(new XmlParseException(ParseErrorCode.StartTagExpected, tag, $receiver));
      }
   }

   public static final void requireEnd(XmlPullParser $receiver, String tag) throws XmlPullParserException {
      Intrinsics.checkParameterIsNotNull($receiver, "$this$requireEnd");
      if (3 != $receiver.getEventType() || tag != null && !Intrinsics.areEqual(tag, $receiver.getName())) {
         throw rethrow(new XmlParseException(ParseErrorCode.EndTagExpected, tag, $receiver));
      }
   }

   public static final String readText(XmlPullParser $receiver, String tag) {
      try {
         Intrinsics.checkParameterIsNotNull($receiver, "$this$readText");
         Intrinsics.checkParameterIsNotNull(tag, "tag");
         requireStart($receiver, tag);
         String result;
         // 4 is TEXT: the text is kept and nextTag moves on to the end tag; any other event yields
         // an empty string, and a child start tag then fails at requireEnd.
         if ($receiver.next() == 4) {
            String text = $receiver.getText();
            Intrinsics.checkExpressionValueIsNotNull(text, "text");
            result = text;
            $receiver.nextTag();
         } else {
            result = "";
         }

         requireEnd($receiver, tag);
         return result;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public static final DateTime readTime(XmlPullParser $receiver, String tag) {
      Intrinsics.checkParameterIsNotNull($receiver, "$this$readTime");
      Intrinsics.checkParameterIsNotNull(tag, "tag");
      String text = readText($receiver, tag);

      try {
         // Text that DateTime cannot parse raises IllegalValue, with the text itself placed in the
         // exception's fileName slot.
         return new DateTime(text);
      } catch (Exception err) {
         throw rethrow(new XmlParseException(ParseErrorCode.IllegalValue, text, $receiver));
      }
   }

   // Rethrows checked exceptions without declaring them, as the Kotlin code does.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
