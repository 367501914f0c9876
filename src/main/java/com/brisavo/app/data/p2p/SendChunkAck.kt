/*
 * Sends an encrypted acknowledgement for a received stream chunk back to the peer that sent it.
 * The ack packet's JSON is nested under a chunkAck key and encrypted with the session key obtained
 * for that peer. It is then sent as a DELIVERY_RECEIPT envelope whose conversation id is built
 * from the transfer id.
 */
package com.brisavo.app.data.p2p

import android.util.Log
import com.brisavo.app.data.crypto.CryptoManager
import com.brisavo.app.data.p2p.model.P2PEnvelope
import com.brisavo.app.data.p2p.model.P2PMessageType
import com.brisavo.app.data.p2p.stream.ChunkAckPacket
import java.util.UUID
import org.json.JSONObject

internal suspend fun P2PManager.sendChunkAck(senderPhone: String, ack: ChunkAckPacket) {
    try {
        val normalizedSender = CryptoManager.normalizePhoneNumber(senderPhone)
        val senderDiscoveryId = CryptoManager.derivePhoneDiscoveryId(normalizedSender)
        val actualMyPhone = if (getMyPhoneNumber().isBlank()) "+15550000000" else getMyPhoneNumber()
        // Uses the session key for the sender and our own number rather than a pairing secret; the
        // null middle argument is passed as it stands.
        val sessionKey = CryptoManager.getOrDeriveSessionKey(normalizedSender, null, actualMyPhone)

        val payloadJson = JSONObject().apply {
            // The ack text is parsed back into an object so it nests as JSON instead of a quoted
            // string; text that does not parse throws and ends in the catch below.
            put("chunkAck", JSONObject(ack.toJson()))
        }
        val payloadStr = payloadJson.toString()

        val encrypted = CryptoManager.encryptMessage(payloadStr, sessionKey)
        val envelope = P2PEnvelope(
            version = 2,
            messageId = "ack_${UUID.randomUUID()}",
            conversationId = "ack_${ack.transferId}",
            senderDeviceId = myDeviceId,
            senderPhone = actualMyPhone,
            senderName = myName,
            receiverPhoneHash = senderDiscoveryId,
            timestamp = System.currentTimeMillis(),
            messageType = P2PMessageType.DELIVERY_RECEIPT,
            ivBase64 = encrypted.ivBase64,
            encryptedPayloadBase64 = encrypted.cipherTextBase64
        )
        webRTCEngine.sendEnvelope(envelope, senderDiscoveryId)
    } catch (e: Exception) {
        Log.e(TAG, "Error sending chunk ACK to $senderPhone", e)
    }
}
