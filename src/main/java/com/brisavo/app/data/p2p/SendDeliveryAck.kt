package com.brisavo.app.data.p2p

import android.util.Log
import com.brisavo.app.data.crypto.CryptoManager
import com.brisavo.app.data.p2p.model.P2PEnvelope
import com.brisavo.app.data.p2p.model.P2PMessageType
import java.util.UUID

internal suspend fun P2PManager.sendDeliveryAck(peerPhoneNumber: String, messageId: String) {
    try {
        if (peerPhoneNumber.isBlank()) return
        val actualMyPhone = if (myPhoneNumber.isBlank()) "+15550000000" else myPhoneNumber
        val normalizedPeer = CryptoManager.normalizePhoneNumber(peerPhoneNumber)
        val discoveryId = CryptoManager.derivePhoneDiscoveryId(normalizedPeer)
        val pairingSecret = CryptoManager.derivePairingSecretKey(actualMyPhone, normalizedPeer)
        val encrypted = CryptoManager.encryptMessage("ACK", pairingSecret)

        val envelope = P2PEnvelope(
            protocolVersion = 2,
            messageId = UUID.randomUUID().toString(),
            chatId = "ack",
            senderDeviceId = myDeviceId,
            senderPhoneNumber = actualMyPhone,
            senderDisplayName = myName,
            senderAvatarUrl = myAvatar,
            recipientDiscoveryId = discoveryId,
            timestamp = System.currentTimeMillis(),
            messageType = P2PMessageType.DELIVERY_RECEIPT,
            ivBase64 = encrypted.ivBase64,
            cipherTextBase64 = encrypted.cipherTextBase64,
            ackMessageId = messageId
        )
        webRTCEngine.sendEnvelope(envelope, discoveryId)
    } catch (e: Exception) {
        Log.e(TAG, "Error sending delivery ack", e)
    }
}
