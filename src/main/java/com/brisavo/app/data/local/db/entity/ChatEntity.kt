package com.brisavo.app.data.local.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.brisavo.app.data.models.Chat
import com.brisavo.app.data.models.GroupInfo
import com.brisavo.app.data.models.GroupMember
import com.brisavo.app.data.models.GroupPermission
import com.brisavo.app.data.models.User
import org.json.JSONArray

/**
 * The three permission columns hold GroupPermission constant names as text, and any text that is
 * not a constant name reads back as ALL_MEMBERS.
 */
@Entity(tableName = "chats")
data class ChatEntity(
    @PrimaryKey val id: String,
    val peerUserId: String,
    val peerUserName: String,
    val peerUserUsername: String,
    val peerUserAvatarUrl: String,
    val peerUserPhone: String,
    val peerUserPublicKey: String = "",
    val peerUserBio: String = "Living in the air ✨",
    val isPeerOnline: Boolean = false,
    val lastMessage: String = "",
    val lastMessageTime: String = "",
    val unreadCount: Int = 0,
    val isPinned: Boolean = false,
    val isArchived: Boolean = false,
    val isMuted: Boolean = false,
    val isGroup: Boolean = false,
    val isChannel: Boolean = false,
    val groupName: String? = null,
    val category: String = "all",
    val disappearingTimerSeconds: Long = 0L,
    val draftText: String = "",
    val groupAdminsJson: String = "[]",
    val wallpaperTheme: String? = null,
    val pinnedMessageIdsJson: String = "[]",
    val muteUntilMillis: Long = 0L,
    val muteMentions: Boolean = false,
    val groupDescription: String = "",
    val groupIconUrl: String = "",
    val groupMemberCount: Int = 1,
    val groupMaxMembers: Int = 1024,
    val groupInviteCode: String = "",
    val groupRequireAdminApproval: Boolean = false,
    val groupEditInfoPermission: String = "ALL_MEMBERS",
    val groupSendMessagesPermission: String = "ALL_MEMBERS",
    val groupAddMembersPermission: String = "ALL_MEMBERS",
    val groupDropInVoiceActive: Boolean = false
) {
    /**
     * A non-empty members list overrides the stored count, so a row with groupMemberCount 12 read
     * with 3 members gives memberCount 3. With the default empty list, GroupInfo gets no members
     * and keeps the count of 12.
     */
    fun toDomainChat(members: List<GroupMember> = emptyList()): Chat {
        // If parsing or reading any element fails, the catch throws away the partly built list and
        // returns an empty one, so the result is either complete or empty.
        val adminsList = try {
            val arr = JSONArray(groupAdminsJson)
            val list = mutableListOf<String>()
            // Reading by index keeps the stored order, so the admins come back in the order they
            // were written.
            for (i in 0 until arr.length()) {
                list.add(arr.getString(i))
            }
            list
        } catch (e: Exception) {
            emptyList<String>()
        }

        // This is the same parsing as the admins list. A broken pinned column gives no pinned ids
        // but leaves the admins untouched, because each list has its own try.
        val pinnedIdsList = try {
            val arr = JSONArray(pinnedMessageIdsJson)
            val list = mutableListOf<String>()
            for (i in 0 until arr.length()) {
                list.add(arr.getString(i))
            }
            list
        } catch (e: Exception) {
            emptyList<String>()
        }

        // GroupInfo is built only when isGroup is true. A row with isChannel true and isGroup
        // false gets null here, even though its group columns hold values.
        val groupInfo = if (isGroup) {
            // valueOf needs the exact constant name, so a wrongly cased or empty stored name falls
            // back to ALL_MEMBERS for that one permission only.
            GroupInfo(
                description = groupDescription,
                iconUrl = groupIconUrl,
                memberCount = if (members.isNotEmpty()) members.size else groupMemberCount,
                maxMembers = groupMaxMembers,
                inviteLinkCode = groupInviteCode,
                requireAdminApproval = groupRequireAdminApproval,
                members = members,
                editInfoPermission = try { GroupPermission.valueOf(groupEditInfoPermission) } catch (e: Exception) { GroupPermission.ALL_MEMBERS },
                sendMessagesPermission = try { GroupPermission.valueOf(groupSendMessagesPermission) } catch (e: Exception) { GroupPermission.ALL_MEMBERS },
                addMembersPermission = try { GroupPermission.valueOf(groupAddMembersPermission) } catch (e: Exception) { GroupPermission.ALL_MEMBERS },
                dropInVoiceActive = groupDropInVoiceActive
            )
        } else null

        // peerUser is rebuilt from the peer columns for every chat, including groups, and the
        // admin and pinned lists use the parsed results from above.
        return Chat(
            id = id,
            peerUser = User(
                id = peerUserId,
                name = peerUserName,
                username = peerUserUsername,
                avatarUrl = peerUserAvatarUrl,
                phoneNumber = peerUserPhone,
                publicKey = peerUserPublicKey,
                isOnline = isPeerOnline,
                bio = peerUserBio
            ),
            lastMessage = lastMessage,
            lastMessageTime = lastMessageTime,
            unreadCount = unreadCount,
            isPinned = isPinned,
            isArchived = isArchived,
            isMuted = isMuted,
            isGroup = isGroup,
            isChannel = isChannel,
            groupName = groupName,
            category = category,
            disappearingTimerSeconds = disappearingTimerSeconds,
            draftText = draftText,
            groupAdmins = adminsList,
            wallpaperTheme = wallpaperTheme,
            pinnedMessageIds = pinnedIdsList,
            groupInfo = groupInfo,
            muteUntilMillis = muteUntilMillis,
            muteMentions = muteMentions
        )
    }

    companion object {
        fun fromDomainChat(chat: Chat): ChatEntity {
            val adminsJson = JSONArray(chat.groupAdmins).toString()
            val pinnedIdsJson = JSONArray(chat.pinnedMessageIds).toString()
            val groupInfo = chat.groupInfo
            // When groupInfo is null, every group column gets the same value as the constructor
            // default. When groupInfo is present, a non-empty members list gives the stored count;
            // an empty one keeps memberCount, as toDomainChat reads it.
            return ChatEntity(
                id = chat.id,
                peerUserId = chat.peerUser.id,
                peerUserName = chat.peerUser.name,
                peerUserUsername = chat.peerUser.username,
                peerUserAvatarUrl = chat.peerUser.avatarUrl,
                peerUserPhone = chat.peerUser.phoneNumber,
                peerUserPublicKey = chat.peerUser.publicKey,
                peerUserBio = chat.peerUser.bio,
                isPeerOnline = chat.peerUser.isOnline,
                lastMessage = chat.lastMessage,
                lastMessageTime = chat.lastMessageTime,
                unreadCount = chat.unreadCount,
                isPinned = chat.isPinned,
                isArchived = chat.isArchived,
                isMuted = chat.isMuted,
                isGroup = chat.isGroup,
                isChannel = chat.isChannel,
                groupName = chat.groupName,
                category = chat.category,
                disappearingTimerSeconds = chat.disappearingTimerSeconds,
                draftText = chat.draftText,
                groupAdminsJson = adminsJson,
                wallpaperTheme = chat.wallpaperTheme,
                pinnedMessageIdsJson = pinnedIdsJson,
                muteUntilMillis = chat.muteUntilMillis,
                muteMentions = chat.muteMentions,
                groupDescription = groupInfo?.description ?: "",
                groupIconUrl = groupInfo?.iconUrl ?: "",
                groupMemberCount = groupInfo?.members?.takeIf { it.isNotEmpty() }?.size ?: groupInfo?.memberCount ?: 1,
                groupMaxMembers = groupInfo?.maxMembers ?: 1024,
                groupInviteCode = groupInfo?.inviteLinkCode ?: "",
                groupRequireAdminApproval = groupInfo?.requireAdminApproval ?: false,
                groupEditInfoPermission = groupInfo?.editInfoPermission?.name ?: "ALL_MEMBERS",
                groupSendMessagesPermission = groupInfo?.sendMessagesPermission?.name ?: "ALL_MEMBERS",
                groupAddMembersPermission = groupInfo?.addMembersPermission?.name ?: "ALL_MEMBERS",
                groupDropInVoiceActive = groupInfo?.dropInVoiceActive ?: false
            )
        }
    }
}
