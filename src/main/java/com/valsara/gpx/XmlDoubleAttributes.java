/*
 * Reads a named attribute of the current start tag as a double, throwing XmlParseException with
 * IllegalAttribute when it is missing, unparsable or NaN.
 */
package com.valsara.gpx;

import kotlin.text.StringsKt;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlDoubleAttributes {

   public static final double readDoubleAttribute(XmlPullParser $receiver, String tag) throws XmlPullParserException {
      return parseDoubleAttribute($receiver, tag);
   }

   private static final double parseDoubleAttribute(XmlPullParser $receiver, String tag) throws XmlPullParserException {
      // A null tag accepts any start tag, so only the event type is checked here.
      XmlParsing.requireStart($receiver, (String) null);
      String valueString = $receiver.getAttributeValue((String) null, tag);
      Double ret;
      // Example: "12.5" returns 12.5, while a missing attribute or "abc" throws; the attribute
      // name is placed in the exception's fileName slot.
      if (valueString != null && (ret = StringsKt.toDoubleOrNull(valueString)) != null) {
         double vd = ret.doubleValue();
         if (Double.isNaN(vd)) {
            throw new XmlParseException(ParseErrorCode.IllegalAttribute, tag, $receiver);
         } else {
            return vd;
         }
      } else {
         throw new XmlParseException(ParseErrorCode.IllegalAttribute, tag, $receiver);
      }
   }
}
