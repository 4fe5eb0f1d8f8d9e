/*
 * Holds the two integers r and s of an ECDSA signature and checks that each lies between 1 and
 * n-1, where n is the group order taken from Secp256k1Curve.
 */
package com.norrifen.ecdsa;

import java.math.BigInteger;

import kotlin.jvm.internal.Intrinsics;

public final class EcdsaSignature {
    private final BigInteger signatureR;
    private final BigInteger signatureS;
    
    public EcdsaSignature(BigInteger signatureR, BigInteger signatureS) {
        
        super();
        Intrinsics.checkParameterIsNotNull(signatureR, "r");
        Intrinsics.checkParameterIsNotNull(signatureS, "s");
        this.signatureR = signatureR;
        this.signatureS = signatureS;
    }
    
    /**
     * Both bounds are strict, so 0 and n both fail; EcdsaVerifier relies on this before it inverts
     * s modulo n, which would fail for s = 0.
     */
    public final boolean isValid() {
        return this.signatureR.compareTo(BigInteger.ZERO) > 0 &&
                this.signatureR.compareTo(Secp256k1Curve.instance.getOrder()) < 0 &&
                this.signatureS.compareTo(BigInteger.ZERO) > 0 &&
                this.signatureS.compareTo(Secp256k1Curve.instance.getOrder()) < 0;
    }
    
    public final BigInteger getSignatureR() { return this.signatureR; }
    
    public final BigInteger getSignatureS() { return this.signatureS; }
    
    @Override
    public String toString() {
        // Prints both values in decimal, in the form "[r, s]".
        return '[' + this.signatureR.toString() + ", " + this.signatureS.toString() + ']';
    }
}
