/*
 * Checks with SHA1withRSA that a string was signed by the holder of a base64-encoded RSA public
 * key. verify rejects empty input, builds the key through decodePublicKey and passes it to
 * verifySignature. A badly encoded signature or a mismatch gives false, while a key that cannot be
 * parsed throws instead of returning false.
 */
package com.norrifen.billing.alert

import android.text.TextUtils
import android.util.Base64
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

object SignatureVerifier {

    /**
     * The key must be base64 of X.509 SubjectPublicKeyInfo bytes.
     */
    private fun decodePublicKey(base64Key: String): PublicKey {
        try {
            val decodedKey = Base64.decode(base64Key, Base64.DEFAULT)
            val keyFactory = KeyFactory.getInstance("RSA")
            return keyFactory.generatePublic(
                X509EncodedKeySpec(
                    decodedKey
                )
            )
        } catch (e: NoSuchAlgorithmException) {
            // RSA support is required on Java platforms, so reaching this means the runtime itself
            // is broken.
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            throw IllegalArgumentException(e)
        }
    }

    private fun verifySignature(
        publicKey: PublicKey,
        signedData: String,
        signature: String
    ): Boolean {
        val signatureBytes: ByteArray?
        try {
            // Bad base64 here counts as a failed check, not an error.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return false
        }

        try {
            val signatureAlgorithm = Signature.getInstance("SHA1withRSA")
            signatureAlgorithm.initVerify(publicKey)
            // Kotlin's toByteArray uses UTF-8, so the signer must have signed the UTF-8 bytes of
            // this same string.
            signatureAlgorithm.update(signedData.toByteArray())
            return signatureAlgorithm.verify(signatureBytes)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            return false
        } catch (e: SignatureException) {
            return false
        }
    }

    fun verify(
        base64PublicKey: String,
        signedData: String,
        signature: String
    ): Boolean {
        // Empty input fails here, before any key parsing.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey)
            || TextUtils.isEmpty(signature)
        ) {
            return false
        }

        val key = decodePublicKey(base64PublicKey)
        return verifySignature(key, signedData, signature)
    }
}
