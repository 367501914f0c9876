package com.brisavo.app.data.p2p

import com.brisavo.app.data.crypto.CryptoManager
import com.brisavo.app.data.p2p.model.ConnectionState
import com.brisavo.app.data.p2p.model.SignalType
import java.util.UUID
import kotlinx.coroutines.delay

internal suspend fun P2PManager.checkPeerAvailability(peerPhoneNumber: String): Boolean {
    val normalizedPhone = CryptoManager.normalizePhoneNumber(peerPhoneNumber)
    if (normalizedPhone.filter { it.isDigit() }.length < 10) return false
    if (normalizedPhone == getMyPhoneNumber()) return true
    if (getMyPhoneNumber().isNotBlank() && normalizedPhone.endsWith(getMyPhoneNumber().takeLast(10))) return true

    // A known one-to-one chat whose peer is already marked online
    val latestChats = localStore.chatsState.value
    val matchingChat = latestChats.find { !it.isGroup && (it.peerUser.phoneNumber == normalizedPhone || (normalizedPhone.length >= 10 && it.peerUser.phoneNumber.endsWith(normalizedPhone.takeLast(10)))) }
    if (matchingChat != null && matchingChat.peerUser.isOnline) {
        return true
    }

    val peerDiscoveryId = CryptoManager.derivePhoneDiscoveryId(normalizedPhone)

    // Verify if already connected over WebRTC DataChannel
    if (webRTCEngine.isDataChannelOpen(peerDiscoveryId)) {
        return true
    }

    // Look the peer up over the signaling server, which needs our signaling client online
    if (!signalingClient.isOnline()) return false

    signalingClient.subscribeToSignalTopic(peerDiscoveryId)

    signalingClient.sendSignal(
        peerDiscoveryId,
        SignalType.LOOKUP_PEER,
        "lookup_${UUID.randomUUID().toString().take(8)}",
        "{}"
    )

    // Poll up to 1000ms for the connection to become CONNECTED
    val startTime = System.currentTimeMillis()
    while (System.currentTimeMillis() - startTime < 1000L) {
        val state = webRTCEngine.getConnectionStateFlow(peerDiscoveryId).value
        if (state == ConnectionState.CONNECTED) {
            return true
        }
        delay(100)
    }

    return false
}
