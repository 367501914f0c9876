/*
 * Holds a Base64 IV and ciphertext, with an optional auth tag.
 */
package com.brisavo.app.data.crypto

data class EncryptedPacket(
    val ivBase64: String,
    val cipherTextBase64: String,
    val authTagBase64: String? = null
)
