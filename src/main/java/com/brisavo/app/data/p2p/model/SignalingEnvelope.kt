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
    fun toJson(): String {
        val obj = JSONObject()
        obj.put("type", type.name)
        obj.put("sessionId", sessionId)
        obj.put("senderHash", senderHash)
        obj.put("recipientHash", recipientHash)
        obj.put("senderPublicKeyBase64", senderPublicKeyBase64)
        obj.put("senderDeviceId", senderDeviceId)
        obj.put("signatureBase64", signatureBase64)
        obj.put("nonce", nonce)
        obj.put("payloadJson", payloadJson)
        obj.put("timestampMillis", timestampMillis)
        return obj.toString()
    }

    fun isSignatureValid(): Boolean {
        return try {
            val publicKey = CryptoManager.importPublicKey(senderPublicKeyBase64)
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
                val obj = JSONObject(raw)
                SignalingEnvelope(
                    type = SignalType.valueOf(obj.getString("type")),
                    sessionId = obj.optString("sessionId"),
                    senderHash = obj.optString("senderHash"),
                    recipientHash = obj.optString("recipientHash"),
                    senderPublicKeyBase64 = obj.optString("senderPublicKeyBase64"),
                    senderDeviceId = obj.optString("senderDeviceId"),
                    signatureBase64 = obj.optString("signatureBase64"),
                    nonce = obj.optString("nonce"),
                    payloadJson = obj.optString("payloadJson", "{}"),
                    timestampMillis = obj.optLong("timestampMillis", System.currentTimeMillis())
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
