/*
 * Holds one group event as an immutable value, with three separate string lists of responding
 * users and a reminder offset defaulting to 30.
 */
package com.brisavo.app.data.models

data class GroupEvent(
    val id: String,
    val groupId: String,
    val title: String,
    val description: String = "",
    val eventTimeMillis: Long,
    val location: String = "",
    val creatorName: String,
    val goingUsers: List<String> = emptyList(),
    val maybeUsers: List<String> = emptyList(),
    val cantGoUsers: List<String> = emptyList(),
    val reminderMinutesBefore: Int = 30
)
