/*
 * Sends a newly created group to every other member over WebRTC. It builds one JSON description of
 * the group and its members. For each peer it encrypts that JSON with a key derived from the
 * sender's and the peer's phone numbers, then sends it in a GROUP_INVITE envelope addressed by the
 * peer's discovery id. Sender identity and the engine come from P2PManager state. A chat without
 * group info sends nothing.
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

internal fun P2PManager.broadcastGroupCreated(chat: Chat) {
        val groupInfo = chat.groupInfo ?: return
        // A blank own number is replaced by the fixed literal, so the payload, the envelope and
        // the key derivation always get a non-blank sender phone.
        val creatorPhone = getMyPhoneNumber().takeIf { it.isNotBlank() } ?: "+15550000000"
        // Drops the local user's entries and members with blank phones; the comparison with
        // creatorPhone uses the raw member phone, not the normalized one.
        val targetPeers = groupInfo.members.filter {
            it.userId != "me" && it.phoneNumber.isNotBlank() && it.phoneNumber != "Me" && it.phoneNumber != creatorPhone
        }
        
        // Construct group metadata JSON payload
        val jsonPayload = JSONObject()
        jsonPayload.put("action", "GROUP_CREATED")
        jsonPayload.put("groupId", chat.id)
        jsonPayload.put("groupName", chat.groupName ?: chat.peerUser.name)
        jsonPayload.put("description", groupInfo.description)
        jsonPayload.put("iconUrl", groupInfo.iconUrl)
        jsonPayload.put("creatorPhone", creatorPhone)
        jsonPayload.put("creatorName", myName)
        
        val membersArray = JSONArray()
        for (member in groupInfo.members) {
            // Local-user entries carry creatorPhone, e.g. userId "me" becomes {userId:
            // creatorPhone, name: myName, phone: creatorPhone}; a phone of "Me" on its own
            // replaces only the phone.
            val memberPhone = if (member.userId == "me" || member.phoneNumber == "Me") {
                creatorPhone
            } else {
                CryptoManager.normalizePhoneNumber(member.phoneNumber)
            }
            val memberObj = JSONObject().apply {
                put("userId", if (member.userId == "me") creatorPhone else member.userId)
                put("name", if (member.userId == "me") myName else member.name)
                put("phone", memberPhone)
                put("role", member.role.name)
                // The "tag" key appears only when the member has a custom tag.
                member.customTag?.let { put("tag", it) }
            }
            membersArray.put(memberObj)
        }
        jsonPayload.put("members", membersArray)
        
        // Serialized once, so every peer decrypts the same plaintext.
        val rawJson = jsonPayload.toString()
        
        for (peer in targetPeers) {
            // Each peer has its own try block, so a failure for one peer is logged and the
            // remaining peers still receive the invite.
            try {
                val targetPhone = CryptoManager.normalizePhoneNumber(peer.phoneNumber)
                if (targetPhone.isBlank()) continue
                val targetDiscoveryId = CryptoManager.derivePhoneDiscoveryId(targetPhone)
                
                // The key is derived from the sender/target pair, so each peer gets its own
                // ciphertext of the same JSON, and each envelope gets a fresh grp_inv_ id.
                val sharedKey = CryptoManager.derivePairingSecretKey(creatorPhone, targetPhone)
                val encrypted = CryptoManager.encryptMessage(rawJson, sharedKey)
                
                val envelope = P2PEnvelope(
                    version = 2,
                    messageId = "grp_inv_${UUID.randomUUID()}",
                    conversationId = chat.id,
                    senderDeviceId = myDeviceId,
                    senderPhone = creatorPhone,
                    senderName = myName,
                    senderAvatar = myAvatar,
                    receiverPhoneHash = targetDiscoveryId,
                    timestamp = System.currentTimeMillis(),
                    messageType = P2PMessageType.GROUP_INVITE,
                    ivBase64 = encrypted.ivBase64,
                    encryptedPayloadBase64 = encrypted.cipherTextBase64,
                    senderPublicKeyBase64 = myPublicKeyBase64,
                    groupId = chat.id,
                    groupName = chat.groupName ?: chat.peerUser.name
                )
                
                webRTCEngine.sendEnvelope(envelope, targetDiscoveryId)
                Log.d(TAG, "Sent Group Invitation for '${chat.groupName}' to ${peer.phoneNumber}")
            } catch (e: Exception) {
                Log.e(TAG, "Error sending group invite to ${peer.phoneNumber}", e)
            }
        }
    }
