/*
 * Returns the text of a masked message only after checking, through ECDSA over its SHA-256 hash,
 * that it was signed under a given public key. decode base64-decodes the key, the r and s
 * signature halves and the message. It unmasks the message by XOR with repeating r bytes then s
 * bytes, hashes the result, and returns it as UTF-8 or throws if verification fails. decodeAsync
 * runs decode in GlobalScope and reports the result and its duration, or the failure, to a
 * DecodeCallback on Dispatchers.Main.
 */
package com.norrifen.crypto

import com.norrifen.base64.Base64Decoder
import com.norrifen.ecdsa.EcdsaSignature
import com.norrifen.ecdsa.EcdsaVerifier
import com.norrifen.ecdsa.PublicKeyParams
import com.norrifen.hashing.Sha256Hasher
import java.math.BigInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CryptUtil {

    interface DecodeCallback {
        fun onSuccess(result: String, durationMs: Long)
        fun onFailure()
    }

    companion object {
        /**
         * Applica in-place lo XOR con una maschera formata alternando i byte di mask e shiftr.
         * Lo XOR e' reversibile, quindi basta applicarla due volte per tornare indietro.
         */
        private fun applyMask(data: ByteArray, mask: ByteArray, shiftr: ByteArray) {
            // With mask [a,b], shiftr [c] and five data bytes, the pattern is a,b,c,a,b.
            val n = data.size
            val m = mask.size
            val r = shiftr.size
            val maskMixIn = ByteArray(n)
            var i = 0
            while (i < n) {
                var j = 0
                // Both inner loops also stop when data ends partway through the pattern.
                while (i < n && j < m) {
                    maskMixIn[i] = mask[j]
                    i++
                    j++
                }
                var z = 0
                while (i < n && z < r) {
                    maskMixIn[i] = shiftr[z]
                    i++
                    z++
                }
            }
            i = 0
            while (i < n) {
                data[i] = (data[i].toInt() xor maskMixIn[i].toInt()).toByte()
                i++
            }
        }

        fun decode(keyPub: String, sigR: String, sigS: String, message: String): String {

            // construct key
            val decodedPublicKey = Base64Decoder.instance.decode(keyPub.toByteArray(Charsets.UTF_8))
            val publicKeyParams = PublicKeyParams(decodedPublicKey)

            // construct signature
            val rSignature = Base64Decoder.instance.decode(sigR.toByteArray(Charsets.UTF_8))
            val sSignature = Base64Decoder.instance.decode(sigS.toByteArray(Charsets.UTF_8))
            // Signum 1 reads the bytes as an unsigned big-endian number, so a high first bit does
            // not make r or s negative.
            val signature = EcdsaSignature(
                BigInteger(1, rSignature),
                BigInteger(1, sSignature)
            )

            //get data from Base64
            val dataBytes = Base64Decoder.instance.decode(message.toByteArray(Charsets.UTF_8))

            // remove mask in-memory
            applyMask(dataBytes, rSignature, sSignature)

            // calculate hash as bytes
            val hashBytes = Sha256Hasher.instance.hash(dataBytes)

            // verify signature
            val verificationResult =
                EcdsaVerifier.instance.verify(hashBytes, signature, publicKeyParams)

            val decodedMessage = if (verificationResult){
                String(dataBytes, Charsets.UTF_8)
            } else{
                // decodeAsync catches this as an Exception and reports onFailure.
                throw IllegalArgumentException("Key non valid")
            }
            return decodedMessage

        }

        /**
        * Versione asincrona di decode con callback per successo/fallimento e durata.
        */
        fun decodeAsync(
            keyPub: String,
            sigR: String,
            sigS: String,
            message: String,
            callback: DecodeCallback
        ) {
            GlobalScope.launch {
                try {
                    // The measured time covers decode only, not the hop to the main thread.
                    val startTime = System.currentTimeMillis()
                    val result = decode(keyPub, sigR, sigS, message)
                    val duration = System.currentTimeMillis() - startTime
                    launch(Dispatchers.Main) {
                        callback.onSuccess(result, duration)
                    }
                } catch (e: Exception) {
                    // Any exception from decode, including failed verification, ends here with no
                    // detail passed on.
                    launch(Dispatchers.Main) {
                        callback.onFailure()
                    }
                }
            }
        }

    }
}
