/*
 * Bundles a group's settings as one immutable value: profile text, size limits, member and
 * pending-request lists, three permission levels and drop-in voice state.
 */
package com.brisavo.app.data.models

/**
 * memberCount defaults to 1 and is stored apart from members; nothing here keeps the two in step.
 */
data class GroupInfo(
    val description: String = "",
    val iconUrl: String = "",
    val memberCount: Int = 1,
    val maxMembers: Int = 1024,
    val inviteLinkCode: String = "",
    val requireAdminApproval: Boolean = false,
    val pendingJoinRequests: List<GroupMember> = emptyList(),
    val members: List<GroupMember> = emptyList(),

    // Permissions
    val editInfoPermission: GroupPermission = GroupPermission.ALL_MEMBERS,
    val sendMessagesPermission: GroupPermission = GroupPermission.ALL_MEMBERS,
    val addMembersPermission: GroupPermission = GroupPermission.ALL_MEMBERS,

    // Drop-in Voice Rooms
    val dropInVoiceActive: Boolean = false,
    val activeVoiceSpeakers: List<String> = emptyList()
)
