/*
 * Derives key material with HMAC-SHA256 in two steps. extract turns a salt and input keying
 * material into a 32-byte pseudorandom key, then expand stretches that key with optional context
 * info to the requested length. deriveKey runs them in that order.
 */
package com.brisavo.app.data.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.ceil

object HKDF {

    private const val HMAC_ALGORITHM = "HmacSHA256"
    private const val HASH_LEN = 32

    fun extract(salt: ByteArray?, ikm: ByteArray): ByteArray {
        // A null or empty salt becomes 32 zero bytes.
        val actualSalt = if (salt == null || salt.isEmpty()) ByteArray(HASH_LEN) { 0 } else salt
        val mac = Mac.getInstance(HMAC_ALGORITHM).apply {
            init(SecretKeySpec(actualSalt, HMAC_ALGORITHM))
        }
        return mac.doFinal(ikm)
    }

    fun expand(prk: ByteArray, info: ByteArray?, length: Int): ByteArray {
        val actualInfo = info ?: ByteArray(0)
        // The cap of 8160 bytes keeps the block counter within one byte.
        require(length <= 255 * HASH_LEN) { "Requested output key length is too long" }
        
        val mac = Mac.getInstance(HMAC_ALGORITHM).apply {
            init(SecretKeySpec(prk, HMAC_ALGORITHM))
        }

        // For example, a length of 40 gives 2 blocks, and the second block contributes only 8
        // bytes.
        val nBlocks = ceil(length.toDouble() / HASH_LEN).toInt()
        val outputKeyMaterial = ByteArray(length)
        var previousOutput = ByteArray(0)

        var bytesFilled = 0
        for (i in 1..nBlocks) {
            mac.reset()
            mac.update(previousOutput)
            mac.update(actualInfo)
            mac.update(i.toByte())
            previousOutput = mac.doFinal()

            val bytesToCopy = minOf(previousOutput.size, length - bytesFilled)
            System.arraycopy(previousOutput, 0, outputKeyMaterial, bytesFilled, bytesToCopy)
            bytesFilled += bytesToCopy
        }

        return outputKeyMaterial
    }

    fun deriveKey(salt: ByteArray?, ikm: ByteArray, info: ByteArray?, length: Int): ByteArray {
        val prk = extract(salt, ikm)
        return expand(prk, info, length)
    }
}
