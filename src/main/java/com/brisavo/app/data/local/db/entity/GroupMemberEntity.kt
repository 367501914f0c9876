/*
 * Stores one user's membership of one group as a Room row keyed by the pair of group id and user
 * id, and converts it to and from the domain GroupMember. The role is kept as the enum name
 * string, and the group id exists only on the row.
 */
package com.brisavo.app.data.local.db.entity

import androidx.room.Entity
import com.brisavo.app.data.models.GroupMember
import com.brisavo.app.data.models.GroupRole

/**
 * Entity mapping a user's membership in a group.
 */
@Entity(tableName = "group_members", primaryKeys = ["groupId", "userId"])
data class GroupMemberEntity(
    val groupId: String,
    val userId: String,
    val name: String,
    val phoneNumber: String,
    val avatarUrl: String = "",
    val role: String = GroupRole.MEMBER.name, // Store as string
    val customTag: String? = null,
    val joinedTimestamp: Long = System.currentTimeMillis(),
    // A join request waiting for an admin (GroupInfo.pendingJoinRequests), not yet a member
    val isPendingRequest: Boolean = false
) {
    fun toDomainMember(): GroupMember {
        // A stored role string that is not a GroupRole name makes valueOf throw, and the row then
        // reads as MEMBER; isPendingRequest is not carried into the domain object.
        return GroupMember(
            userId = userId,
            name = name,
            phoneNumber = phoneNumber,
            avatarUrl = avatarUrl,
            role = try { GroupRole.valueOf(role) } catch (e: Exception) { GroupRole.MEMBER },
            customTag = customTag,
            joinedTimestamp = joinedTimestamp
        )
    }

    companion object {
        /**
         * The group id is passed in because GroupMember carries none, and isPendingRequest keeps
         * its default false, so rows built here are full members.
         */
        fun fromDomainMember(groupId: String, member: GroupMember): GroupMemberEntity {
            return GroupMemberEntity(
                groupId = groupId,
                userId = member.userId,
                name = member.name,
                phoneNumber = member.phoneNumber,
                avatarUrl = member.avatarUrl,
                role = member.role.name,
                customTag = member.customTag,
                joinedTimestamp = member.joinedTimestamp
            )
        }
    }
}
