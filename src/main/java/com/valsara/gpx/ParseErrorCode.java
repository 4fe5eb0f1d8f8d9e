/*
 * Lists the failure kinds that XmlParseException carries, such as unexpected tags, bad values and
 * I/O errors.
 */
package com.valsara.gpx;

public enum ParseErrorCode {
   IOException,
   ErrorUnmarshalling,
   IllegalVersion,
   StartTagExpected,
   EndTagExpected,
   IllegalValue,
   IllegalAttribute,
   NoTrip;

}
