package com.norrifen.ecdsa;

import java.math.BigInteger;

/**
 * Element of the prime field of secp256k1: a value in 0..p-1, every operation taken modulo p.
 */
public final class XmlDoubles {
    private final BigInteger value;

    /**
     * Takes a value already in 0..p-1 (the curve's constants are made before p is known).
     */
    public XmlDoubles(BigInteger value) {
        this.value = value;
    }

    public final BigInteger getValue() { return this.value; }

    public final XmlDoubles add(XmlDoubles other) { return reduce(this.value.add(other.value)); }

    public final XmlDoubles subtract(XmlDoubles other) { return reduce(this.value.subtract(other.value)); }

    public final XmlDoubles multiply(XmlDoubles other) { return reduce(this.value.multiply(other.value)); }

    public final XmlDoubles divide(XmlDoubles other) {
        return reduce(this.value.multiply(other.value.modInverse(Secp256k1Curve.instance.getPrime())));
    }

    private static XmlDoubles reduce(BigInteger value) {
        return new XmlDoubles(value.mod(Secp256k1Curve.instance.getPrime()));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof XmlDoubles && ((XmlDoubles) obj).value.equals(this.value);
    }

    @Override
    public int hashCode() { return this.value.hashCode(); }
}
