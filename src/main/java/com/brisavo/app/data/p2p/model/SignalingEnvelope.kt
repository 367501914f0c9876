/*
 * Carries a signed peer-to-peer signaling message and converts it to and from JSON. createSigned
 * picks a random nonce and the current time, joins the fields into a pipe-separated string and
 * signs it through CryptoManager. isSignatureValid rebuilds the same string and checks it against
 * the sender public key embedded in the envelope. fromJson returns null on malformed input, and
 * toJson writes each field under a key named after it.
 */
package com.brisavo.app.data.p2p.model

import com.brisavo.app.data.crypto.CryptoManager
import org.json.JSONObject
import java.util.UUID

data class SignalingEnvelope(
    val type: SignalType,
    val sessionId: String,
    val senderHash: String,
    val recipientHash: String,
    val senderPublicKeyBase64: String,
    val senderDeviceId: String,
    val signatureBase64: String,
    val nonce: String,
    val payloadJson: String = "{}",
    val timestampMillis: Long = System.currentTimeMillis()
) {
    /**
     * The payload is stored as a plain JSON string rather than a nested object, so fromJson reads
     * back the exact text that was signed.
     */
    fun toJson(): String {
        val json = JSONObject()
        json.put("type", type.name)
        json.put("sessionId", sessionId)
        json.put("senderHash", senderHash)
        json.put("recipientHash", recipientHash)
        json.put("senderPublicKeyBase64", senderPublicKeyBase64)
        json.put("senderDeviceId", senderDeviceId)
        json.put("signatureBase64", signatureBase64)
        json.put("nonce", nonce)
        json.put("payloadJson", payloadJson)
        json.put("timestampMillis", timestampMillis)
        return json.toString()
    }

    fun isSignatureValid(): Boolean {
        return try {
            val publicKey = CryptoManager.importPublicKey(senderPublicKeyBase64)
            // The field order and the pipe separators must match createSigned exactly; changing
            // one without the other makes every envelope fail verification. Any exception, such as
            // a key that cannot be imported, gives false.
            val stringToSign = "$type|$sessionId|$senderHash|$recipientHash|$senderDeviceId|$nonce|$timestampMillis|$payloadJson"
            CryptoManager.verifySignature(stringToSign.toByteArray(), signatureBase64, publicKey)
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        fun createSigned(
            type: SignalType,
            sessionId: String,
            senderHash: String,
            recipientHash: String,
            senderPublicKeyBase64: String,
            senderDeviceId: String,
            payloadJson: String = "{}"
        ): SignalingEnvelope {
            // A fresh nonce means two envelopes with otherwise identical fields still sign
            // different strings.
            val nonce = UUID.randomUUID().toString()
            val timestamp = System.currentTimeMillis()
            val stringToSign = "$type|$sessionId|$senderHash|$recipientHash|$senderDeviceId|$nonce|$timestamp|$payloadJson"
            val signature = CryptoManager.signData(stringToSign.toByteArray())
            return SignalingEnvelope(
                type = type,
                sessionId = sessionId,
                senderHash = senderHash,
                recipientHash = recipientHash,
                senderPublicKeyBase64 = senderPublicKeyBase64,
                senderDeviceId = senderDeviceId,
                signatureBase64 = signature,
                nonce = nonce,
                payloadJson = payloadJson,
                timestampMillis = timestamp
            )
        }

        fun fromJson(raw: String): SignalingEnvelope? {
            return try {
                val json = JSONObject(raw)
                // Only the type is required: a missing or unknown name throws, and the catch below
                // returns null. Other missing strings become empty, the payload defaults to "{}",
                // and a missing timestamp defaults to the time of parsing.
                SignalingEnvelope(
                    type = SignalType.valueOf(json.getString("type")),
                    sessionId = json.optString("sessionId"),
                    senderHash = json.optString("senderHash"),
                    recipientHash = json.optString("recipientHash"),
                    senderPublicKeyBase64 = json.optString("senderPublicKeyBase64"),
                    senderDeviceId = json.optString("senderDeviceId"),
                    signatureBase64 = json.optString("signatureBase64"),
                    nonce = json.optString("nonce"),
                    payloadJson = json.optString("payloadJson", "{}"),
                    timestampMillis = json.optLong("timestampMillis", System.currentTimeMillis())
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
