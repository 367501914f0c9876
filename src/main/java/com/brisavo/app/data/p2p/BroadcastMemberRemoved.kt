/*
 * Sends a MEMBER_REMOVED group update to the remaining members of a group chat and to the member
 * who was removed. The JSON payload is built once and holds the group's settings, its full member
 * list and its admin list. For each recipient, that payload is encrypted with a key derived from
 * the sender's number and the recipient's number. It is then wrapped in a GROUP_UPDATE envelope
 * addressed by the recipient's discovery id and handed to the WebRTC engine. The local user
 * appears in the group data as the placeholder "me" and is rewritten to the sender's own number
 * wherever it occurs.
 */
package com.brisavo.app.data.p2p

import android.util.Log
import com.brisavo.app.data.crypto.CryptoManager
import com.brisavo.app.data.models.Chat
import com.brisavo.app.data.p2p.model.P2PEnvelope
import com.brisavo.app.data.p2p.model.P2PMessageType
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns without sending anything when the chat has no group info; a failure for one recipient is
 * logged and does not stop the sends to the others.
 */
internal fun P2PManager.broadcastMemberRemoved(chat: Chat, removedPhone: String, removedName: String) {
    val group = chat.groupInfo ?: return
    
    // Fall back to a fixed default number when our own number is not known yet
    val actualAdminPhone = if (getMyPhoneNumber().isBlank()) "+15550000000" else getMyPhoneNumber()
    // Normalized once so the removed number has the same form in the target list and in the
    // payload.
    val normalizedRemovedPhone = CryptoManager.normalizePhoneNumber(removedPhone)
    
    // Choose actual members only. Skip the dummy profile owner 'me'
    val targetPhones = (group.members
        .filter { it.userId != "me" && it.phoneNumber.isNotBlank() && it.phoneNumber != "Me" && it.phoneNumber != actualAdminPhone }
        .map { CryptoManager.normalizePhoneNumber(it.phoneNumber) } + normalizedRemovedPhone)
        .filter { it.isNotBlank() && it != actualAdminPhone }
        .distinct()

    val payloadJson = JSONObject().apply {
        put("action", "GROUP_UPDATE")
        put("updateType", "MEMBER_REMOVED")
        put("groupId", chat.id)
        put("groupName", chat.groupName ?: chat.peerUser.name)
        put("description", group.description)
        put("iconUrl", group.iconUrl)
        put("removedPhone", normalizedRemovedPhone)
        put("removedName", removedName)
        put("adminPhone", actualAdminPhone)
        put("adminName", myName)
        put("editInfoPermission", group.editInfoPermission.name)
        put("sendMessagesPermission", group.sendMessagesPermission.name)
        put("addMembersPermission", group.addMembersPermission.name)
        put("members", JSONArray().apply {
            // The local placeholder, matched by userId "me" or phone "Me", is written with the
            // sender's number; for userId "me" the sender's number and name also replace the
            // userId and name.
            group.members.forEach { m ->
                val mPhone = if (m.userId == "me" || m.phoneNumber == "Me") actualAdminPhone else CryptoManager.normalizePhoneNumber(m.phoneNumber)
                put(JSONObject().apply {
                    put("userId", if (m.userId == "me") actualAdminPhone else m.userId)
                    put("name", if (m.userId == "me") myName else m.name)
                    put("phone", mPhone)
                    put("role", m.role.name)
                    // The tag key is left out entirely when the member has no custom tag.
                    m.customTag?.let { put("tag", it) }
                })
            }
        })
        // Admins are listed as phone numbers: "me" becomes the sender's number, the others are
        // normalized, and any that come out blank are skipped.
        put("admins", JSONArray().apply {
            val currentAdmins = chat.groupAdmins
            currentAdmins.forEach { admin ->
                val aPhone = if (admin == "me") actualAdminPhone else CryptoManager.normalizePhoneNumber(admin)
                if (aPhone.isNotBlank()) {
                    put(aPhone)
                }
            }
        })
    }

    // Serialized once, so every recipient gets the same plaintext but a ciphertext under its own
    // key.
    val payloadStr = payloadJson.toString()

    // Targets are the other members plus the removed member, all normalized. The second filter
    // drops the sender again after normalization and drops blanks, and distinct sends once per
    // number. For example, members me, A and B with C removed give A, B, C; if C is still listed,
    // C gets one send.
    for (recipientPhone in targetPhones) {
        try {
            val peerDiscoveryId = CryptoManager.derivePhoneDiscoveryId(recipientPhone)
            val pairingSecret = CryptoManager.derivePairingSecretKey(actualAdminPhone, recipientPhone)
            val encrypted = CryptoManager.encryptMessage(payloadStr, pairingSecret)

            // Each copy gets a fresh random message id with the grp_rm_ prefix, and the chat id
            // serves as both conversationId and groupId.
            val envelope = P2PEnvelope(
                version = 2,
                messageId = "grp_rm_${UUID.randomUUID()}",
                conversationId = chat.id,
                senderDeviceId = myDeviceId,
                senderPhone = actualAdminPhone,
                senderName = myName,
                senderAvatar = myAvatar,
                receiverPhoneHash = peerDiscoveryId,
                timestamp = System.currentTimeMillis(),
                messageType = P2PMessageType.GROUP_UPDATE,
                ivBase64 = encrypted.ivBase64,
                encryptedPayloadBase64 = encrypted.cipherTextBase64,
                senderPublicKeyBase64 = myPublicKeyBase64,
                groupId = chat.id,
                groupName = chat.groupName ?: chat.peerUser.name
            )

            webRTCEngine.sendEnvelope(envelope, peerDiscoveryId)
            Log.d(TAG, "Broadcast MEMBER_REMOVED for '${chat.groupName}' to $recipientPhone (Removed: $normalizedRemovedPhone)")
        } catch (e: Exception) {
            Log.e(TAG, "Error broadcasting member removed to $recipientPhone", e)
        }
    }
}
