/*
 * Holds the secp256k1 curve constants as static values behind a single shared instance. These are
 * the field prime p, the coefficient b = 7 wrapped in an XmlDoubles, the generator point G built
 * from two XmlDoubles coordinates, and the group order n. EcdsaSignature and EcdsaVerifier reduce
 * by that order.
 */
package com.norrifen.ecdsa;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

import kotlin.jvm.internal.Intrinsics;

public final class Secp256k1Curve {
    /**
     * This instance is created before the static blocks below run, so the constructor must not
     * read any of the fields, which are still null at that point.
     */
    public static final Secp256k1Curve instance = new Secp256k1Curve();
    private static final XmlDoubles coefficientB;
    private static final BigInteger prime;
    private static final PublicKeyParams generator;
    private static final BigInteger order;
    private static final Random random;
    
    private Secp256k1Curve() {
        super();
    }
    
    public final BigInteger getPrime() { return prime; }
    
    public final XmlDoubles getCoefficientB() { return coefficientB; }
    
    public final PublicKeyParams getGenerator() { return generator; }
    
    public final BigInteger getOrder() { return order; }
    
    static {
        Random secureRandom = (Random)(new SecureRandom());
        random = secureRandom;
        BigInteger seven = BigInteger.valueOf(7L);
        Intrinsics.checkExpressionValueIsNotNull(seven, "BigInteger.valueOf(7)");
        coefficientB = new XmlDoubles(seven);
    }
    
    static {
        // p = 2^256 - 2^32 - 977, the modulus of the field in which point coordinates are taken.
        BigInteger primeValue = new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFC2F", 16);
        prime = primeValue;
        BigInteger generatorX = new BigInteger("79BE667EF9DCBBAC55A06295CE870B07029BFCDB2DCE28D959F2815B16F81798", 16);
        XmlDoubles x = new XmlDoubles(generatorX);
        BigInteger generatorY = new BigInteger("483ADA7726A3C4655DA4FBFC0E1108A8FD17B448A68554199C47D08FFB10D4B8", 16);
        XmlDoubles y = new XmlDoubles(generatorY);
        generator = new PublicKeyParams(x, y);
        // The order n of G; signature values must lie below it, and the verifier's scalars are
        // reduced modulo it.
        BigInteger orderValue = new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141", 16);
        order = orderValue;
    }
}
