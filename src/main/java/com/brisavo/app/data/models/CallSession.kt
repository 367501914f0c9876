/*
 * Immutable snapshot of one call session within a chat.
 */
package com.brisavo.app.data.models

/**
 * Only the id, chat and initiator fields are required; otherwise a session is a live VOICE call
 * with no participants, no screen sharing and a cap of 32.
 */
data class CallSession(
    val id: String,
    val type: CallType = CallType.VOICE,
    val chatId: String,
    val initiatorId: String,
    val initiatorName: String,
    val participants: List<String> = emptyList(),
    val isScreenSharing: Boolean = false,
    val isLive: Boolean = true,
    val callLink: String = "",
    val maxParticipants: Int = 32
)
