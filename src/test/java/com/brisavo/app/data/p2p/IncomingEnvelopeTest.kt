/*
 * Hands the same encrypted envelope to phone B's P2PManager twice and checks that it is saved once
 * and counted unread once. The payload is JSON text encrypted under the pairing key of phones A
 * and B, and the envelope is addressed to B's discovery id, so the receiver can decrypt it.
 * Handling may finish later, so the test waits for the first unread chat and then allows 500 ms
 * more for a second save before checking.
 */
package com.brisavo.app.data.p2p

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.brisavo.app.awaitTrue
import com.brisavo.app.startPhone
import com.brisavo.app.data.crypto.CryptoManager
import com.brisavo.app.data.local.LocalStore
import com.brisavo.app.data.p2p.model.P2PEnvelope
import com.brisavo.app.data.p2p.model.P2PMessageType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IncomingEnvelopeTest {
    @Test
    fun anEnvelopeAlreadyHandledIsNotSavedAgain() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Resets the singletons and activates B's account, so the store starts with no chats.
        val p2p = startPhone(TwoPhoneTest.PHONE_B, "Bea")
        val store = LocalStore.getInstance(app)

        // Built from A's and B's numbers, so the receiver's own derivation for the sender can
        // decrypt the payload.
        val key = CryptoManager.derivePairingSecretKey(TwoPhoneTest.PHONE_A, TwoPhoneTest.PHONE_B)
        val packet = CryptoManager.encryptMessage(JSONObject().put("text", "hi once").put("type", "TEXT").toString(), key)
        val envelope = P2PEnvelope(
            messageId = "m1", conversationId = "c1", senderDeviceId = "dev_a", senderPhone = TwoPhoneTest.PHONE_A,
            senderName = "Ana", receiverPhoneHash = CryptoManager.derivePhoneDiscoveryId(TwoPhoneTest.PHONE_B),
            messageType = P2PMessageType.TEXT, ivBase64 = packet.ivBase64, encryptedPayloadBase64 = packet.cipherTextBase64
        )
        p2p.handleIncomingEnvelope(envelope)
        // The same message id arrives again.
        p2p.handleIncomingEnvelope(envelope)
        // Handling may finish on another thread, so this waits for the first unread chat.
        awaitTrue("the message") { store.chatsState.value.any { it.unreadCount > 0 } }
        // Extra time for the second envelope to be saved, if it were going to be.
        Thread.sleep(500)

        // single fails if the duplicate created a second chat.
        val chat = store.chatsState.value.single()
        assertEquals(listOf("hi once"), store.getMessagesFlow(chat.id).value.map { it.text })
        assertEquals(1, chat.unreadCount)
    }
}
