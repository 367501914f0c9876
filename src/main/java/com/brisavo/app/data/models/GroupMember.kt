/*
 * Holds a member's identity, phone, role, optional tag and join time, stamped at construction.
 */
package com.brisavo.app.data.models

data class GroupMember(
    val userId: String,
    val name: String,
    val phoneNumber: String,
    val avatarUrl: String = "",
    val role: GroupRole = GroupRole.MEMBER,
    val customTag: String? = null,
    val joinedTimestamp: Long = System.currentTimeMillis()
)
