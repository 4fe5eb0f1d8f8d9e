/*
 * Byte-array input stream whose contents can be replaced with a string's UTF-8 bytes, so one
 * instance can be reread with new data.
 */
package com.valsara.gpx;

import java.io.ByteArrayInputStream;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class ResettableInputStream extends ByteArrayInputStream {
   public final void setData(String data) {
      Intrinsics.checkParameterIsNotNull(data, "data");
      byte[] bytes = data.getBytes(Charsets.UTF_8);
      Intrinsics.checkExpressionValueIsNotNull(bytes, "(this as java.lang.String).getBytes(charset)");
      // Resetting pos and count makes the next read start at the first byte of the new buffer;
      // mark is left as it was.
      this.buf = bytes;
      this.pos = 0;
      this.count = this.buf.length;
   }

   public ResettableInputStream(byte[] data) {
      super(data);
   }
}
