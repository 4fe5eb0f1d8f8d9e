/*
 * Verifies an ECDSA signature over secp256k1 from a message hash, a signature and a public point
 * Q. verify first rejects a point whose isValid is false or an r or s out of range. It then turns
 * the hash into an integer z and computes u1 = z/s and u2 = r/s modulo the group order n. Finally
 * it forms u1*G + u2*Q with doubleScalarMultiply and accepts only when that point's x coordinate,
 * reduced modulo n, equals r.
 */
package com.norrifen.ecdsa;

import java.math.BigInteger;

import kotlin.jvm.internal.Intrinsics;

public final class EcdsaVerifier {
    public static final EcdsaVerifier instance = new EcdsaVerifier();
    
    private EcdsaVerifier() {
    }
    
    // Computes scalarA * G + scalarB * Q in a single double-and-add pass
    private final PublicKeyParams doubleScalarMultiply(BigInteger scalarA, PublicKeyParams pointQ,
                                                       BigInteger scalarB) {
        // Walks both scalars from the top bit of the longer one, doubling at each step and adding
        // G, Q or the precomputed G+Q according to the pair of bits, so both products share a
        // single chain of doublings; when both scalars are zero the loop does not run and the
        // infinity value is returned.
        int bits = Math.max(scalarA.bitLength(), scalarB.bitLength());
        PublicKeyParams pPlusQ = Secp256k1Curve.instance.getGenerator().add(pointQ);
        PublicKeyParams point = PublicKeyParams.instance.getInfinity();
        int i = bits - 1;
        
        if (i >= 0) {
            do {
                point = point.twice();
                
                if (scalarA.testBit(i)) {
                    if (scalarB.testBit(i)) {
                        point = point.add(pPlusQ);
                    }
                    else {
                        point = point.add(Secp256k1Curve.instance.getGenerator());
                    }
                }
                else if (scalarB.testBit(i)) {
                    point = point.add(pointQ);
                }
                
                --i;
            } while (i >= 0);
        }
        
        return point;
    }
    
    /**
     * Reads the hash as an unsigned big-endian integer and keeps only its leftmost 256 bits: a
     * 64-byte hash has 512 bits and is shifted right by 256, while a hash of 32 bytes or fewer is
     * used whole.
     */
    private final BigInteger hashToInteger(byte[] hash) {
        int messageBitLength = hash.length * 8;
        BigInteger z = new BigInteger(1, hash);
        
        if (256 < messageBitLength) {
            z = z.shiftRight(messageBitLength - 256);
            Intrinsics.checkExpressionValueIsNotNull(z, "z.shiftRight(messageBitLength - 256)");
        }
        
        return z;
    }
    
    public final boolean verify(byte[] hash, EcdsaSignature signature, PublicKeyParams Q) {
        Intrinsics.checkParameterIsNotNull(hash, "hash");
        Intrinsics.checkParameterIsNotNull(signature, "signature");
        Intrinsics.checkParameterIsNotNull(Q, "Q");
        boolean valid;
        
        if (!Q.isValid()) {
            valid = false;
        }
        else if (!signature.isValid()) {
            valid = false;
        }
        else {
            BigInteger z = hashToInteger(hash);
            // After the range check, s is between 1 and n-1, and n is prime, so the inverse modulo
            // n exists.
            BigInteger sInverse = signature.getSignatureS()
                    .modInverse(Secp256k1Curve.instance.getOrder());
            BigInteger u1 = z.multiply(sInverse).mod(Secp256k1Curve.instance.getOrder());
            BigInteger u2 = signature.getSignatureR()
                    .multiply(sInverse)
                    .mod(Secp256k1Curve.instance.getOrder());
            Intrinsics.checkExpressionValueIsNotNull(u1, "u1");
            Intrinsics.checkExpressionValueIsNotNull(u2, "u2");
            PublicKeyParams QPlusGByteArray = doubleScalarMultiply(u1, Q, u2);
            BigInteger x = QPlusGByteArray.getX()
                    .getValue()
                    .mod(Secp256k1Curve.instance.getOrder());
            // r is already known to lie in 1..n-1, so comparing it directly with x mod n is
            // enough.
            if (!Intrinsics.areEqual(signature.getSignatureR(), x)) {
                valid = false;
            }
            else {
                valid = true;
            }
        }
        
        return valid;
    }
}
