/*
 * Adds and doubles secp256k1 points using the affine chord-and-tangent formulas over XmlDoubles
 * field elements, so every coordinate is reduced modulo p. The single shared INFINITY instance is
 * the identity, and it is also the sum of a point and its negation. isValid checks a decoded key
 * against the curve before it is used.
 */
package com.norrifen.ecdsa;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Point of secp256k1 in affine coordinates; null coordinates stand for the point at infinity.
 * A public key is decoded from its uncompressed form: 0x04, then x and y, 32 bytes each.
 */
public final class PublicKeyParams {
    public static final PublicKeyParams.Companion instance = new PublicKeyParams.Companion();
    /**
     * This is the one identity object: add and twice return this very instance, and isInfinity
     * tests only x.
     */
    private static final PublicKeyParams INFINITY = new PublicKeyParams(null, null);
    private final XmlDoubles x;
    private final XmlDoubles y;

    public PublicKeyParams(XmlDoubles x, XmlDoubles y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Throws IllegalArgumentException on any other length or prefix.
     */
    public PublicKeyParams(byte[] encoded) {
        // Byte 0 is the prefix, bytes 1..32 are x and bytes 33..64 are y; new BigInteger(1, ...)
        // reads each as unsigned big-endian, so a first byte above 0x7F still gives a positive
        // value.
        if (encoded.length != 65 || encoded[0] != 4) {
            throw new IllegalArgumentException("Not an uncompressed public key");
        }
        this.x = new XmlDoubles(new BigInteger(1, Arrays.copyOfRange(encoded, 1, 33)));
        this.y = new XmlDoubles(new BigInteger(1, Arrays.copyOfRange(encoded, 33, 65)));
    }

    public final XmlDoubles getX() { return this.x; }

    public final XmlDoubles getY() { return this.y; }

    public final boolean isInfinity() { return this.x == null; }

    /**
     * True for a finite point on the curve, y^2 = x^3 + b.
     */
    public final boolean isValid() {
        // XmlDoubles reduces both sides mod p, so equals compares field elements; the curve has a
        // = 0, so there is no linear x term.
        return !isInfinity() && y.multiply(y).equals(x.multiply(x).multiply(x).add(Secp256k1Curve.instance.getCoefficientB()));
    }

    public final PublicKeyParams add(PublicKeyParams other) {
        // Infinity is the identity, so P + O = P and O + P = P.
        if (isInfinity()) return other;
        if (other.isInfinity()) return this;
        // With equal x, other is either the same point, which needs the tangent, or its negation
        // (y and p - y), whose sum is infinity.
        if (x.equals(other.x)) {
            return y.equals(other.y) ? twice() : INFINITY;
        }
        // The chord slope is (y2 - y1) / (x2 - x1); the x values differ here, so the modular
        // inverse exists.
        XmlDoubles slope = other.y.subtract(y).divide(other.x.subtract(x));
        return fromSlope(slope, other.x);
    }

    public final PublicKeyParams twice() {
        // A point with y = 0 has a vertical tangent, so its double is infinity; this also keeps
        // divide from asking modInverse for the inverse of zero.
        if (isInfinity() || y.getValue().signum() == 0) return INFINITY;
        XmlDoubles three = new XmlDoubles(BigInteger.valueOf(3L));
        XmlDoubles two = new XmlDoubles(BigInteger.valueOf(2L));
        // The tangent slope 3x^2 / 2y is the derivative of y^2 = x^3 + b.
        XmlDoubles slope = three.multiply(x).multiply(x).divide(two.multiply(y));
        return fromSlope(slope, x);
    }

    private PublicKeyParams fromSlope(XmlDoubles slope, XmlDoubles otherX) {
        // x3 = s^2 - x1 - x2 and y3 = s(x1 - x3) - y1; when doubling, otherX is x itself, so x3 =
        // s^2 - 2x.
        XmlDoubles x3 = slope.multiply(slope).subtract(x).subtract(otherX);
        XmlDoubles y3 = slope.multiply(x.subtract(x3)).subtract(y);
        return new PublicKeyParams(x3, y3);
    }

    public static final class Companion {
        private Companion() {
        }

        public final PublicKeyParams getInfinity() { return INFINITY; }
    }
}
