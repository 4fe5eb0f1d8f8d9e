/*
 * Wraps a byte buffer as big-endian 16-bit values. size counts the shorts left from the buffer's
 * position at construction, and getValue reads by absolute index, widened to int with the sign
 * kept.
 */
package com.valsara.geotrack.common.geoid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import kotlin.jvm.internal.Intrinsics;

final class BigEndianShortBuffer {
    private final ShortBuffer buffer;

    public BigEndianShortBuffer(ByteBuffer byteBuffer) {
        Intrinsics.checkParameterIsNotNull(byteBuffer, "byteBuffer");
        // The order is set on the caller's buffer itself, and it must come before asShortBuffer
        // because the view takes the order at creation.
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        ShortBuffer asShortBuffer = byteBuffer.asShortBuffer();
        Intrinsics.checkExpressionValueIsNotNull((Object) asShortBuffer, "byteBuffer.asShortBuffer()");
        this.buffer = asShortBuffer;
    }

    public final int size() {
        return this.buffer.remaining();
    }

    public final int getValue(int n) {
        return this.buffer.get(n);
    }
}
