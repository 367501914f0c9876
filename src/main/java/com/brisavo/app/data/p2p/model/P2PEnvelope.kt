/*
 * Encodes an encrypted peer-to-peer message as a compact JSON object with short keys and decodes
 * it back. toJson always writes the required and defaulted fields, but writes the nullable ones
 * only when they are set. fromJson reverses the key mapping, reads absent optional keys as blank
 * or zero and turns those back into null, and returns null rather than throwing when the text
 * cannot be parsed.
 */
package com.brisavo.app.data.p2p.model

import org.json.JSONObject

/**
 * JSON wire format for encrypted P2P messages.
 */
data class P2PEnvelope(
    val version: Int = 2,
    val messageId: String,
    val conversationId: String,
    val senderDeviceId: String,
    val senderPhone: String = "",
    val senderName: String = "Peer",
    val senderAvatar: String? = null,
    val receiverPhoneHash: String,
    val timestamp: Long = System.currentTimeMillis(),
    val messageType: P2PMessageType,
    val ivBase64: String,
    val encryptedPayloadBase64: String,
    val senderPublicKeyBase64: String = "",
    val sequenceNumber: Long? = null,
    val sessionId: String? = null,
    val groupId: String? = null,
    val groupName: String? = null,
    val ackMessageId: String? = null,
    val transferId: String? = null
) {
    /**
     * The message type is stored by its enum name, so it must match a P2PMessageType constant
     * exactly for fromJson to accept it.
     */
    fun toJson(): String = JSONObject().apply {
        put("v", version)
        put("id", messageId)
        put("cid", conversationId)
        put("src", senderDeviceId)
        put("sPhone", senderPhone)
        put("sName", senderName)
        // A blank avatar string written here reads back as null, the same as an absent one.
        senderAvatar?.let { put("sAvatar", it) }
        put("dst", receiverPhoneHash)
        put("ts", timestamp)
        put("type", messageType.name)
        put("iv", ivBase64)
        put("payload", encryptedPayloadBase64)
        put("pubKey", senderPublicKeyBase64)
        // fromJson keeps only positive sequence numbers, so a value of 0 written here comes back
        // as null.
        sequenceNumber?.let { put("seq", it) }
        sessionId?.let { put("sid", it) }
        groupId?.let { put("gId", it) }
        groupName?.let { put("gName", it) }
        ackMessageId?.let { put("ackId", it) }
        transferId?.let { put("xferId", it) }
    }.toString()

    companion object {
        // A missing id, cid, src, dst, type, iv or payload key, or a type name that is not a
        // P2PMessageType constant, throws and ends in null. A missing ts is replaced by the clock
        // at parse time.
        fun fromJson(raw: String): P2PEnvelope? {
            return try {
                val json = JSONObject(raw)
                P2PEnvelope(
                    version = json.optInt("v", 2),
                    messageId = json.getString("id"),
                    conversationId = json.getString("cid"),
                    senderDeviceId = json.getString("src"),
                    senderPhone = json.optString("sPhone"),
                    senderName = json.optString("sName", "Peer"),
                    senderAvatar = json.optString("sAvatar").takeIf { it.isNotBlank() },
                    receiverPhoneHash = json.getString("dst"),
                    timestamp = json.optLong("ts", System.currentTimeMillis()),
                    messageType = P2PMessageType.valueOf(json.getString("type")),
                    ivBase64 = json.getString("iv"),
                    encryptedPayloadBase64 = json.getString("payload"),
                    senderPublicKeyBase64 = json.optString("pubKey"),
                    sequenceNumber = json.optLong("seq").takeIf { it > 0L },
                    sessionId = json.optString("sid").takeIf { it.isNotBlank() },
                    groupId = json.optString("gId").takeIf { it.isNotBlank() },
                    groupName = json.optString("gName").takeIf { it.isNotBlank() },
                    ackMessageId = json.optString("ackId").takeIf { it.isNotBlank() },
                    transferId = json.optString("xferId").takeIf { it.isNotBlank() }
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
