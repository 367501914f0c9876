/*
 * Confirms receipt of one message by sending a DELIVERY_RECEIPT envelope to the peer that sent it.
 * The encrypted body is the fixed text ACK under the pairing secret for the two numbers. The id of
 * the acknowledged message travels in the envelope's ackMessageId field.
 */
package com.brisavo.app.data.p2p

import android.util.Log
import com.brisavo.app.data.crypto.CryptoManager
import com.brisavo.app.data.p2p.model.P2PEnvelope
import com.brisavo.app.data.p2p.model.P2PMessageType
import java.util.UUID

internal suspend fun P2PManager.sendDeliveryAck(peerPhoneNumber: String, messageId: String) {
    try {
        // A blank peer number ends the call with nothing sent.
        if (peerPhoneNumber.isBlank()) return
        val actualMyPhone = if (getMyPhoneNumber().isBlank()) "+15550000000" else getMyPhoneNumber()
        val normalizedPeer = CryptoManager.normalizePhoneNumber(peerPhoneNumber)
        val discoveryId = CryptoManager.derivePhoneDiscoveryId(normalizedPeer)
        val pairingSecret = CryptoManager.derivePairingSecretKey(actualMyPhone, normalizedPeer)
        // The ciphertext carries no message data; which message is being acknowledged is given
        // only by ackMessageId below.
        val encrypted = CryptoManager.encryptMessage("ACK", pairingSecret)

        val envelope = P2PEnvelope(
            version = 2,
            messageId = UUID.randomUUID().toString(),
            conversationId = "ack",
            senderDeviceId = myDeviceId,
            senderPhone = actualMyPhone,
            senderName = myName,
            senderAvatar = myAvatar,
            receiverPhoneHash = discoveryId,
            timestamp = System.currentTimeMillis(),
            messageType = P2PMessageType.DELIVERY_RECEIPT,
            ivBase64 = encrypted.ivBase64,
            encryptedPayloadBase64 = encrypted.cipherTextBase64,
            ackMessageId = messageId
        )
        webRTCEngine.sendEnvelope(envelope, discoveryId)
    } catch (e: Exception) {
        Log.e(TAG, "Error sending delivery ack", e)
    }
}
