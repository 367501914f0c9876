/*
 * Describes one status post by a user, with optional media, caption and background colour hex.
 */
package com.brisavo.app.data.models

/**
 * The time is kept as a string and as raw millis; the millis default to wall-clock time when the
 * object is built.
 */
data class Status(
    val id: String,
    val user: User,
    val timestamp: String,
    val mediaUrl: String? = null,
    val textCaption: String? = null,
    val backgroundColorHex: String? = null,
    val isSeen: Boolean = false,
    val isMine: Boolean = false,
    val viewers: List<String> = emptyList(),
    val rawTimestampMillis: Long = System.currentTimeMillis()
)
