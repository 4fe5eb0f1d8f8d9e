/*
 * Unchecked exception for XML parsing failures that records a ParseErrorCode, an optional name, a
 * line and column position, and an optional cause. One constructor takes a plain code and reads
 * the position from the parser. Another wraps an IOException, and a third wraps an
 * XmlPullParserException, keeping that exception's own position and detail. formatMessage turns a
 * caller's template into display text by substituting the name for "$$", then appends the position
 * when both line and column are known.
 */
package com.valsara.gpx;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlParseException extends RuntimeException {
   private final String fileName;
   private final ParseErrorCode code;
   /**
    * Kept in its own field and not passed to super, so the inherited getCause() returns null.
    */
   private final Throwable cause;
   /**
    * -1 when no parser was given; describePosition then adds nothing.
    */
   private final int lineNumber;
   private final int columnNumber;

   public final ParseErrorCode getCode() {
      return this.code;
   }

   private final String describePosition(String nameForRow, String nameForColumn) {
      return this.lineNumber >= 0 && this.columnNumber >= 0 ? " (" + nameForRow + ' ' + this.lineNumber + ", " + nameForColumn + ' ' + this.columnNumber + ')' : "";
   }

   public final String formatMessage(String format, String nameForRow, String nameForColumn) throws Throwable {
      Intrinsics.checkParameterIsNotNull(format, "format");
      Intrinsics.checkParameterIsNotNull(nameForRow, "nameForRow");
      Intrinsics.checkParameterIsNotNull(nameForColumn, "nameForColumn");
      // Without "$$" the format is used as is; with a name every "$$" becomes it; with no name
      // each "$$" is deleted and each double space removed. Example: "Cannot read $$" with name
      // "a.gpx" gives "Cannot read a.gpx".
      StringBuilder sb = (new StringBuilder()).append(StringsKt.contains((CharSequence)format, (CharSequence)"$$", false)?(this.fileName == null?StringsKt.replace(StringsKt.replace(format, "$$", "", false), "  ", "", false):StringsKt.replace(format, "$$", this.fileName, false)):format).append(this.describePosition(nameForRow, nameForColumn));
      return sb.toString();
   }

   public XmlParseException(ParseErrorCode code, String fileName, XmlPullParser parser) {
      super();
      Intrinsics.checkParameterIsNotNull(code, "code");
      this.code = code;
      this.fileName = fileName;
      // A null parser is accepted and leaves the position unknown.
      this.lineNumber = parser != null?parser.getLineNumber():-1;
      this.columnNumber = parser != null?parser.getColumnNumber():-1;
      this.cause = (Throwable)null;
   }

   /**
    * The code is always IOException here, and unlike the first constructor fileName must not be
    * null.
    */
   public XmlParseException(IOException exception, String fileName, XmlPullParser parser) {
      super();
      Intrinsics.checkParameterIsNotNull(exception, "exception");
      Intrinsics.checkParameterIsNotNull(fileName, "fileName");
      this.code = ParseErrorCode.IOException;
      this.fileName = fileName;
      this.lineNumber = parser != null?parser.getLineNumber():-1;
      this.columnNumber = parser != null?parser.getColumnNumber():-1;
      this.cause = (Throwable)exception;
   }

   /**
    * The position comes from the wrapped exception itself, and the kept cause is its getDetail(),
    * which may be null.
    */
   public XmlParseException(XmlPullParserException exception, String fileName) {
      super();
      Intrinsics.checkParameterIsNotNull(exception, "exception");
      Intrinsics.checkParameterIsNotNull(fileName, "fileName");
      this.code = ParseErrorCode.ErrorUnmarshalling;
      this.fileName = fileName;
      this.lineNumber = exception.getLineNumber();
      this.columnNumber = exception.getColumnNumber();
      this.cause = exception.getDetail();
   }
}
