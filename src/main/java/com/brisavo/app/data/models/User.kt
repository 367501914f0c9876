/*
 * Profile record for a user; phone number, phone hash and public key default to empty strings, and
 * isOnline to false.
 */
package com.brisavo.app.data.models

/**
 * lastSeen and bio fall back to fixed placeholder text when not supplied.
 */
data class User(
    val id: String,
    val name: String,
    val username: String,
    val avatarUrl: String,
    val phoneNumber: String = "",
    val phoneHash: String = "",
    val publicKey: String = "",
    val isOnline: Boolean = false,
    val lastSeen: String = "Recently",
    val bio: String = "Living in the air ✨"
)
