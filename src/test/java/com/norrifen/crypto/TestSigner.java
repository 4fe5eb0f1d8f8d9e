/*
 * Builds a test-only secp256k1 key pair and signer on top of the app's point and signature types,
 * plus helpers that lay values out in the bytes and Base64 that CryptUtil.decode reads. multiply
 * turns a scalar into a point, and sign uses it with the fixed private key to produce (r, s).
 * signedStrings chains hashing, signing, masking and encoding to produce the four decode
 * arguments.
 */
package com.norrifen.crypto;

import com.norrifen.base64.Base64EncodingStream;
import com.norrifen.ecdsa.EcdsaSignature;
import com.norrifen.ecdsa.PublicKeyParams;
import com.norrifen.ecdsa.Secp256k1Curve;
import com.norrifen.hashing.Sha256Hasher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/** Signs with a key made here, for tests only, in the layout CryptUtil.decode reads. */
public final class TestSigner {
    /**
     * Signature values and the nonce inverse are reduced modulo this order.
     */
    static final BigInteger N = Secp256k1Curve.instance.getOrder();
    /**
     * Random(7) gives the same key on every run. BigInteger(250, …) lies in 0 to 2^250-1, so
     * adding one gives 1 to 2^250: nonzero and far below N.
     */
    static final BigInteger PRIVATE_KEY = new BigInteger(250, new Random(7)).add(BigInteger.ONE);
    static final PublicKeyParams PUBLIC_KEY = multiply(PRIVATE_KEY);

    /**
     * Double-and-add from the top bit down, starting at infinity, so k = 0 gives infinity. For
     * example, k = 5 (binary 101) yields G, then 2G, then 4G+G = 5G.
     */
    static PublicKeyParams multiply(BigInteger k) {
        PublicKeyParams result = PublicKeyParams.instance.getInfinity();
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            result = result.twice();
            if (k.testBit(i)) result = result.add(Secp256k1Curve.instance.getGenerator());
        }
        return result;
    }

    static EcdsaSignature sign(byte[] hash, BigInteger k) {
        // r is the x of k·G reduced mod N. k needs an inverse mod N, so it must not be a multiple
        // of N.
        BigInteger r = multiply(k).getX().getValue().mod(N);
        // s = k⁻¹·(z + r·d) mod N, where z is the hash read as an unsigned big-endian integer
        // (signum 1).
        BigInteger s = k.modInverse(N).multiply(new BigInteger(1, hash).add(r.multiply(PRIVATE_KEY))).mod(N);
        return new EcdsaSignature(r, s);
    }

    /**
     * Produces exactly 32 big-endian bytes. toByteArray adds a sign byte for a value with its top
     * bit set (33 bytes), which the copy drops. Shorter values get leading zeros.
     */
    static byte[] fixed32(BigInteger v) {
        byte[] raw = v.toByteArray(), out = new byte[32];
        int n = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - n, out, 32 - n, n);
        return out;
    }

    static String base64(byte[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 64 is the line width behind the CRLF check in CryptUtilTest. out is read only after
        // the encoder has been closed.
        try (Base64EncodingStream enc = new Base64EncodingStream(out, 64)) {
            enc.write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new String(out.toByteArray(), StandardCharsets.US_ASCII);
    }

    /** The public key, r, s and the masked text, each Base64, as CryptUtil.decode takes them. */
    public static String[] signedStrings(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        EcdsaSignature signature = sign(Sha256Hasher.instance.hash(data), new BigInteger("987654321987654321"));
        byte[] r = fixed32(signature.getSignatureR()), s = fixed32(signature.getSignatureS());
        // Byte i is XORed with r when i mod 64 is in 0 to 31 and with s when it is in 32 to 63, so
        // the r‖s pattern repeats; for example, byte 70 uses r[6]. The hash was taken before
        // masking, so it covers the plain text.
        for (int i = 0; i < data.length; i++) data[i] ^= (i % 64 < 32 ? r[i % 64] : s[i % 64 - 32]);
        // Uncompressed point layout: a 0x04 prefix, then x and y as 32 bytes each, 65 in total.
        byte[] key = new byte[65];
        key[0] = 4;
        System.arraycopy(fixed32(PUBLIC_KEY.getX().getValue()), 0, key, 1, 32);
        System.arraycopy(fixed32(PUBLIC_KEY.getY().getValue()), 0, key, 33, 32);
        return new String[] {base64(key), base64(r), base64(s), base64(data)};
    }
}
