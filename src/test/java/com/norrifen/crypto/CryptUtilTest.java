package com.norrifen.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norrifen.base64.Base64Decoder;
import com.norrifen.base64.Base64EncodingStream;
import com.norrifen.ecdsa.EcdsaSignature;
import com.norrifen.ecdsa.EcdsaVerifier;
import com.norrifen.ecdsa.PublicKeyParams;
import com.norrifen.ecdsa.Secp256k1Curve;
import com.norrifen.hashing.Sha256Hasher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.Test;

/** Signs with a key made here, for this test only, and checks the app's verifier and decoder. */
public class CryptUtilTest {
    private static final BigInteger N = Secp256k1Curve.instance.getOrder();
    private final BigInteger privateKey = new BigInteger(250, new Random(7)).add(BigInteger.ONE);
    private final PublicKeyParams publicKey = multiply(privateKey);

    private static PublicKeyParams multiply(BigInteger k) {
        PublicKeyParams result = PublicKeyParams.instance.getInfinity();
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            result = result.twice();
            if (k.testBit(i)) result = result.add(Secp256k1Curve.instance.getGenerator());
        }
        return result;
    }

    private EcdsaSignature sign(byte[] hash, BigInteger k) {
        BigInteger r = multiply(k).getX().getValue().mod(N);
        BigInteger s = k.modInverse(N).multiply(new BigInteger(1, hash).add(r.multiply(privateKey))).mod(N);
        return new EcdsaSignature(r, s);
    }

    private static byte[] fixed32(BigInteger v) {
        byte[] raw = v.toByteArray(), out = new byte[32];
        int n = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - n, out, 32 - n, n);
        return out;
    }

    private static String base64(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (Base64EncodingStream enc = new Base64EncodingStream(out, 64)) {
            enc.write(bytes);
        }
        return out.toString("US-ASCII");
    }

    @Test
    public void pointArithmeticMatchesKnownMultiplesOfTheGenerator() {
        assertEquals(new BigInteger("C6047F9441ED7D6D3045406E95C07CD85C778E4B8CEF3CA7ABAC09B95C709EE5", 16),
                multiply(BigInteger.valueOf(2)).getX().getValue());
        assertEquals(new BigInteger("F9308A019258C31049344F85F89D5229B531C845836F99B08601F113BCE036F9", 16),
                multiply(BigInteger.valueOf(3)).getX().getValue());
        assertTrue(publicKey.isValid());
        assertFalse(multiply(N).isValid());
    }

    @Test
    public void verifierAcceptsASignedHashAndRefusesATamperedOne() {
        byte[] hash = Sha256Hasher.instance.hash("message".getBytes(StandardCharsets.UTF_8));
        EcdsaSignature signature = sign(hash, BigInteger.valueOf(123456789L));
        assertTrue(EcdsaVerifier.instance.verify(hash, signature, publicKey));
        hash[0] ^= 1;
        assertFalse(EcdsaVerifier.instance.verify(hash, signature, publicKey));
        assertFalse(EcdsaVerifier.instance.verify(hash, new EcdsaSignature(BigInteger.ZERO, signature.getSignatureS()), publicKey));
    }

    @Test
    public void decodeReturnsTheSignedTextAndRefusesItOnceTampered() throws IOException {
        byte[] text = "the signed text".getBytes(StandardCharsets.UTF_8);
        EcdsaSignature signature = sign(Sha256Hasher.instance.hash(text), new BigInteger("987654321987654321"));
        byte[] r = fixed32(signature.getSignatureR()), s = fixed32(signature.getSignatureS());
        byte[] masked = text.clone();
        for (int i = 0; i < masked.length; i++) masked[i] ^= (i % 64 < 32 ? r[i % 64] : s[i % 64 - 32]);
        byte[] key = new byte[65];
        key[0] = 4;
        System.arraycopy(fixed32(publicKey.getX().getValue()), 0, key, 1, 32);
        System.arraycopy(fixed32(publicKey.getY().getValue()), 0, key, 33, 32);

        assertEquals("the signed text", CryptUtil.Companion.decode(base64(key), base64(r), base64(s), base64(masked)));
        masked[3] ^= 0x20;
        try {
            CryptUtil.Companion.decode(base64(key), base64(r), base64(s), base64(masked));
            fail("tampered text accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void base64StreamsRoundTripAcrossLineBreaks() throws Throwable {
        byte[] data = new byte[200];
        new Random(3).nextBytes(data);
        for (int length : new int[] {0, 1, 2, 3, 200}) {
            byte[] part = java.util.Arrays.copyOf(data, length);
            String encoded = base64(part);
            assertEquals(length > 48, encoded.contains("\r\n"));
            assertArrayEquals(part, Base64Decoder.instance.decode(encoded.getBytes(StandardCharsets.US_ASCII)));
        }
        assertEquals("TWFu", base64("Man".getBytes(StandardCharsets.US_ASCII)));
        for (String bad : new String[] {"TWF", "TW=u", "TW u", "TQ==TWFu"}) {
            try {
                Base64Decoder.instance.decode(bad.getBytes(StandardCharsets.US_ASCII));
                fail(bad);
            } catch (RuntimeException expected) {
            }
        }
    }
}
