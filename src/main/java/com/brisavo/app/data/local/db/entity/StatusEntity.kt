package com.brisavo.app.data.local.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.brisavo.app.data.models.Status
import com.brisavo.app.data.models.User
import org.json.JSONArray

/**
 * Entity representing a status (story) entry.
 */
@Entity(tableName = "statuses")
data class StatusEntity(
    @PrimaryKey val id: String,
    val userId: String,
    val userName: String,
    val userUsername: String,
    val userAvatarUrl: String,
    val userPhone: String,
    val timestamp: String,
    val mediaUrl: String? = null,
    val textCaption: String? = null,
    val backgroundColorHex: String? = null,
    val isSeen: Boolean = false,
    val isMine: Boolean = false,
    val viewersJson: String = "[]", // Persistent stringified array of viewer strings
    val rawTimestampMillis: Long = System.currentTimeMillis()
) {
    fun toDomainStatus(): Status {
        // Any failure to parse the stored text yields an empty viewers list instead of an
        // exception, so a row with malformed JSON still loads.
        val viewersList = try {
            val jsonArray = JSONArray(viewersJson)
            val list = mutableListOf<String>()
            // Elements are copied in stored order, so the text ["a","b"] gives the list [a, b].
            for (i in 0 until jsonArray.length()) {
                list.add(jsonArray.getString(i))
            }
            list
        } catch (e: Exception) {
            emptyList()
        }

        // The User is rebuilt only from the five flattened columns stored on this row.
        return Status(
            id = id,
            user = User(
                id = userId,
                name = userName,
                username = userUsername,
                avatarUrl = userAvatarUrl,
                phoneNumber = userPhone
            ),
            timestamp = timestamp,
            mediaUrl = mediaUrl,
            textCaption = textCaption,
            backgroundColorHex = backgroundColorHex,
            isSeen = isSeen,
            isMine = isMine,
            viewers = viewersList,
            rawTimestampMillis = rawTimestampMillis
        )
    }

    companion object {
        /**
         * Each viewer string becomes one element of the JSON array, so an empty viewers list is
         * stored as "[]", the same as the column default.
         */
        fun fromDomainStatus(status: Status): StatusEntity {
            return StatusEntity(
                id = status.id,
                userId = status.user.id,
                userName = status.user.name,
                userUsername = status.user.username,
                userAvatarUrl = status.user.avatarUrl,
                userPhone = status.user.phoneNumber,
                timestamp = status.timestamp,
                mediaUrl = status.mediaUrl,
                textCaption = status.textCaption,
                backgroundColorHex = status.backgroundColorHex,
                isSeen = status.isSeen,
                isMine = status.isMine,
                viewersJson = JSONArray(status.viewers).toString(),
                rawTimestampMillis = status.rawTimestampMillis
            )
        }
    }
}
