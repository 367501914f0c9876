/*
 * Pins CryptoManager's rules with fixed inputs. Phone numbers normalize to a plus-prefixed digit
 * string. The discovery id depends only on the normalized number. A pairing key decrypts only the
 * packets made under the same pair. A signed signaling envelope verifies after a JSON round trip
 * but not after its payload is changed.
 */
package com.brisavo.app.data.crypto

import com.brisavo.app.data.p2p.model.SignalType
import com.brisavo.app.data.p2p.model.SignalingEnvelope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The crypto rules that messaging rests on: phone identities, AES-GCM and signed signaling. */
@RunWith(RobolectricTestRunner::class)
class CryptoRulesTest {

    @Test
    fun normalizesPhoneNumbers() {
        // Spaces and dashes are dropped and a ten-digit number gains +91: " 98765-43 210 " gives
        // 9876543210, then +919876543210.
        assertEquals("+919876543210", CryptoManager.normalizePhoneNumber(" 98765-43 210 "))
        // A number already carrying a plus keeps its own country code.
        assertEquals("+14155550123", CryptoManager.normalizePhoneNumber("+1 415-555-0123"))
        // This eleven-digit number only gains the plus; +91 is not put in front of it.
        assertEquals("+49301234567", CryptoManager.normalizePhoneNumber("49 301 234567"))
        // Blank input gives an empty string, with no plus.
        assertEquals("", CryptoManager.normalizePhoneNumber("  "))
    }

    @Test
    fun discoveryIdIsTheSameForOneNumberAndDiffersForAnother() {
        val a = CryptoManager.derivePhoneDiscoveryId("+91 98765 43210")
        // "+91 98765 43210" and "9876543210" both normalize to +919876543210, so they must give
        // the same id.
        assertEquals(a, CryptoManager.derivePhoneDiscoveryId("9876543210"))
        // Changing only the last digit must give another id.
        assertNotEquals(a, CryptoManager.derivePhoneDiscoveryId("9876543211"))
    }

    @Test
    fun encryptsForThePairAndFailsWithAnotherPairsKey() {
        val key = CryptoManager.derivePairingSecretKey("+919876543210", "+14155550123")
        val packet = CryptoManager.encryptMessage("hello there", key)
        assertEquals("hello there", CryptoManager.decryptMessage(packet, key))
        // The ciphertext must not be the plaintext itself.
        assertNotEquals("hello there", packet.cipherTextBase64)

        val other = CryptoManager.derivePairingSecretKey("+919876543210", "+14155550199")
        // The other key differs in just the second number; the two-argument decrypt then returns
        // null instead of throwing.
        assertNull(CryptoManager.decryptMessage(packet.cipherTextBase64, packet.ivBase64, other))
    }

    @Test
    fun signedEnvelopeVerifiesAndATamperedOneDoesNot() {
        val envelope = SignalingEnvelope.createSigned(
            type = SignalType.SDP_OFFER,
            sessionId = "s1",
            senderHash = CryptoManager.derivePhoneDiscoveryId("+919876543210"),
            recipientHash = CryptoManager.derivePhoneDiscoveryId("+14155550123"),
            senderPublicKeyBase64 = CryptoManager.getLocalPublicKeyBase64(),
            senderDeviceId = CryptoManager.getDeviceIdentityId(),
            payloadJson = "{\"text\":\"hi\"}"
        )
        // The signature must survive serialization to JSON and parsing back.
        val received = SignalingEnvelope.fromJson(envelope.toJson())!!
        assertTrue(received.isSignatureValid())
        // copy keeps the old signature, so verification must fail once the payload no longer
        // matches it.
        assertFalse(received.copy(payloadJson = "{\"text\":\"bye\"}").isSignatureValid())
    }
}
