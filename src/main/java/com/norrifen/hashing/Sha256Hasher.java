/*
 * Computes SHA-256 digests of byte arrays through a single shared instance.
 */
package com.norrifen.hashing;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kotlin.jvm.internal.Intrinsics;

public final class Sha256Hasher {
    public static final Sha256Hasher instance = new Sha256Hasher();
    private Sha256Hasher() {}

    /**
     * A new MessageDigest per call keeps calls from sharing digest state. A missing SHA-256
     * provider surfaces as an unchecked RuntimeException.
     */
    private final MessageDigest createDigest()  {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            Intrinsics.checkExpressionValueIsNotNull((Object) digest, "MessageDigest.getInstance(\"SHA-256\")");
            return digest;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException((Throwable) e);
        }
    }

    /**
     * Returns the 32-byte digest. An empty array still yields a full digest, and null throws
     * before hashing.
     */
    public final byte[] hash(byte[] contents) {
        Intrinsics.checkParameterIsNotNull(contents, "contents");
        MessageDigest digest = this.createDigest();
        digest.update(contents);
        byte[] digestBytes = digest.digest();
        Intrinsics.checkExpressionValueIsNotNull((Object) digestBytes, "digest.digest()");
        return digestBytes;
    }
}
