package com.brisavo.app.data.crypto

import com.brisavo.app.data.p2p.model.P2PEnvelope
import com.brisavo.app.data.p2p.model.P2PMessageType
import java.security.PublicKey
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.SecretKey

/**
 * An encrypted session with a single peer:
 *  - derives the shared AES key once via CryptoManager.deriveSharedAesKey
 *  - wraps CryptoManager.encryptMessage / decryptMessage, adding Associated
 *    Authenticated Data (AAD) bound to the session id, sequence number, sender,
 *    recipient and timestamp
 *  - assigns a monotonically increasing outbound sequence number
 *  - tracks seen inbound sequence numbers so a peer cannot replay an old message
 *  - has a finite lifetime of seven days, see [isExpired]
 *
 * Any exception thrown while decrypting (for example because the ciphertext, IV
 * or AAD fields were tampered with) is swallowed and null is returned.
 */
class CryptoSession(
    val sessionId: String,
    val peerPublicKey: PublicKey,
    val peerIdentityId: String,
    val myIdentityId: String
) {
    /**
     * Derived once per instance, so every encrypt and decrypt call on this session reuses the same
     * key.
     */
    private val sessionKey = CryptoManager.deriveSharedAesKey(peerPublicKey, "brisavo_session_$sessionId")
    val createdAtMillis: Long = System.currentTimeMillis()
    // 7 days
    val expiresAtMillis: Long = createdAtMillis + 604_800_000L

    private val outboundSequenceNumber = AtomicLong(0L)
    private val seenInboundSequenceNumbers = ConcurrentHashMap.newKeySet<Long>()
    /**
     * Starts at -1 so any first sequence number passes the window check. For example, once 1000
     * has been seen, 743 and below are rejected and 744 is still accepted.
     */
    private var highestInboundSequence = -1L

    /**
     * Strictly greater, so the session still counts as live at exactly expiresAtMillis.
     */
    fun isExpired(): Boolean = System.currentTimeMillis() > expiresAtMillis

    fun encrypt(
        messageId: String,
        conversationId: String,
        plainText: String,
        messageType: P2PMessageType,
        myPublicKeyBase64: String
    ): P2PEnvelope {
        // The first outbound number is 1. The atomic increment keeps concurrent encrypt calls from
        // sharing a number.
        val sequenceNumber = outboundSequenceNumber.incrementAndGet()
        val timestamp = System.currentTimeMillis()
        // The receiver rebuilds this from envelope fields in the same order, so sender and
        // recipient must match the envelope's senderDeviceId and receiverPhoneHash.
        val aad = buildAad(sessionId, sequenceNumber, myIdentityId, peerIdentityId, timestamp)
        val encrypted = CryptoManager.encryptMessage(plainText, sessionKey, aad)

        return P2PEnvelope(
            version = 2,
            messageId = messageId,
            conversationId = conversationId,
            senderDeviceId = myIdentityId,
            receiverPhoneHash = peerIdentityId,
            messageType = messageType,
            timestamp = timestamp,
            ivBase64 = encrypted.ivBase64,
            encryptedPayloadBase64 = encrypted.cipherTextBase64,
            senderPublicKeyBase64 = myPublicKeyBase64,
            sequenceNumber = sequenceNumber,
            sessionId = sessionId
        )
    }

    fun decrypt(envelope: P2PEnvelope): String? {
        // Envelopes without a sequence number are rejected before any decryption attempt.
        val sequenceNumber = envelope.sequenceNumber ?: return null

        // Reject replayed envelopes.
        if (seenInboundSequenceNumbers.contains(sequenceNumber)) return null
        // Bounded replay window: tolerate reordering up to 256 slots back,
        // but reject anything older.
        if (sequenceNumber < highestInboundSequence - 256) return null

        // Built from the envelope's own fields, falling back to this session's id when the
        // envelope carries none.
        val aad = buildAad(
            sessionId = envelope.sessionId ?: sessionId,
            sequenceNumber = sequenceNumber,
            senderId = envelope.senderDeviceId,
            recipientId = envelope.receiverPhoneHash,
            timestamp = envelope.timestamp
        )

        val plainText = try {
            CryptoManager.decryptMessage(
                EncryptedPacket(envelope.ivBase64, envelope.encryptedPayloadBase64),
                sessionKey,
                aad
            )
        } catch (_: Exception) {
            return null
        }

        // Record the sequence number only once the envelope has authenticated.
        if (!seenInboundSequenceNumbers.add(sequenceNumber)) return null
        if (sequenceNumber > highestInboundSequence) highestInboundSequence = sequenceNumber

        return plainText
    }

    private fun buildAad(
        sessionId: String,
        sequenceNumber: Long,
        senderId: String,
        recipientId: String,
        timestamp: Long
    ): ByteArray {
        // Field order and the "|" separator must match on both peers. For example, "s1|5|a|b|42".
        return "$sessionId|$sequenceNumber|$senderId|$recipientId|$timestamp".toByteArray(Charsets.UTF_8)
    }
}
