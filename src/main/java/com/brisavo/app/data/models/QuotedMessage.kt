/*
 * Carries a quoted message's id, sender name, text and type, defaulting to TEXT.
 */
package com.brisavo.app.data.models

data class QuotedMessage(
    val id: String,
    val senderName: String,
    val text: String,
    val type: MessageType = MessageType.TEXT
)
