/*
 * Checks the curve, ECDSA, Base64 and CryptUtil.decode code against signatures made by TestSigner
 * with its fixed key, not by the code under test. The point test compares multiples of the
 * generator with expected x values. The verifier and decode tests sign something, flip single
 * bits, and expect refusal. The Base64 test round-trips random bytes through the encoding stream
 * and decoder, then feeds malformed strings to the decoder.
 */
package com.norrifen.crypto;

import static com.norrifen.crypto.TestSigner.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norrifen.base64.Base64Decoder;
import com.norrifen.ecdsa.EcdsaSignature;
import com.norrifen.ecdsa.EcdsaVerifier;
import com.norrifen.hashing.Sha256Hasher;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.Test;

/** Signs with TestSigner's key and checks the app's verifier and decoder. */
public class CryptUtilTest {
    @Test
    public void pointArithmeticMatchesKnownMultiplesOfTheGenerator() {
        // The expected values are the x coordinates of 2·G and 3·G. TestSigner.multiply builds
        // these with its double-and-add loop, so the two checks cover both twice and add starting
        // from the generator.
        assertEquals(new BigInteger("C6047F9441ED7D6D3045406E95C07CD85C778E4B8CEF3CA7ABAC09B95C709EE5", 16),
                multiply(BigInteger.valueOf(2)).getX().getValue());
        assertEquals(new BigInteger("F9308A019258C31049344F85F89D5229B531C845836F99B08601F113BCE036F9", 16),
                multiply(BigInteger.valueOf(3)).getX().getValue());
        assertTrue(PUBLIC_KEY.isValid());
        // N is the group order, so N·G is the point at infinity, which isValid is expected to
        // refuse. PUBLIC_KEY comes from a nonzero scalar below N.
        assertFalse(multiply(N).isValid());
    }

    @Test
    public void verifierAcceptsASignedHashAndRefusesATamperedOne() {
        byte[] hash = Sha256Hasher.instance.hash("message".getBytes(StandardCharsets.UTF_8));
        // The nonce 123456789 is fixed so every run yields the same (r, s).
        EcdsaSignature signature = sign(hash, BigInteger.valueOf(123456789L));
        assertTrue(EcdsaVerifier.instance.verify(hash, signature, PUBLIC_KEY));
        // Flipping the low bit of the first byte changes the hash read as an integer, so the same
        // (r, s) must no longer verify.
        hash[0] ^= 1;
        assertFalse(EcdsaVerifier.instance.verify(hash, signature, PUBLIC_KEY));
        assertFalse(EcdsaVerifier.instance.verify(hash, new EcdsaSignature(BigInteger.ZERO, signature.getSignatureS()), PUBLIC_KEY));
    }

    @Test
    public void decodeReturnsTheSignedTextAndRefusesItOnceTampered() throws Throwable {
        String[] signed = signedStrings("the signed text");
        // signedStrings returns the key, r, s and the masked text in the order decode takes them.
        assertEquals("the signed text", CryptUtil.Companion.decode(signed[0], signed[1], signed[2], signed[3]));
        // Byte 3 of the text is the space after "the". Flipping 0x20 in its masked form turns the
        // unmasked byte into 0x00, so the text no longer matches the signed hash and decode is
        // expected to throw.
        byte[] masked = Base64Decoder.instance.decode(signed[3].getBytes(StandardCharsets.US_ASCII));
        masked[3] ^= 0x20;
        try {
            CryptUtil.Companion.decode(signed[0], signed[1], signed[2], base64(masked));
            fail("tampered text accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void base64StreamsRoundTripAcrossLineBreaks() throws Throwable {
        // Random(3) fixes the bytes, so each run tests the same data.
        byte[] data = new byte[200];
        new Random(3).nextBytes(data);
        // Lengths 0 to 3 cover empty input and each remainder mod 3, which means no, two or one
        // '=' pad. 200 bytes span several lines.
        for (int length : new int[] {0, 1, 2, 3, 200}) {
            byte[] part = java.util.Arrays.copyOf(data, length);
            String encoded = base64(part);
            // The encoder wraps at 64 characters, and 48 bytes encode to exactly 16·4 = 64
            // characters, so only inputs longer than 48 bytes contain a CRLF.
            assertEquals(length > 48, encoded.contains("\r\n"));
            assertArrayEquals(part, Base64Decoder.instance.decode(encoded.getBytes(StandardCharsets.US_ASCII)));
        }
        // "Man" is one full three-byte group, giving four characters with no padding.
        assertEquals("TWFu", base64("Man".getBytes(StandardCharsets.US_ASCII)));
        // Each input is malformed in its own way: a length that is not a multiple of four, a data
        // character after padding in one group, a space, and data after a padded group.
        for (String bad : new String[] {"TWF", "TW=u", "TW u", "TQ==TWFu"}) {
            try {
                Base64Decoder.instance.decode(bad.getBytes(StandardCharsets.US_ASCII));
                fail(bad);
            } catch (RuntimeException expected) {
            }
        }
    }
}
