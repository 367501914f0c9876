package com.brisavo.app.data.local.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.brisavo.app.data.models.ContactData
import com.brisavo.app.data.models.GroupEvent
import com.brisavo.app.data.models.LocationData
import com.brisavo.app.data.models.Message
import com.brisavo.app.data.models.MessageStatus
import com.brisavo.app.data.models.MessageType
import com.brisavo.app.data.models.PollData
import com.brisavo.app.data.models.PollOption
import com.brisavo.app.data.models.QuotedMessage

/**
 * Messages table: keeps every message of every chat.
 */
@Entity(tableName = "messages", indices = [Index("chatId")])
data class MessageEntity(
    // Unique id of the message
    @PrimaryKey val id: String,
    // Id of the chat the message belongs to
    val chatId: String,
    // Id of the user who sent the message
    val senderId: String,
    // Text of the message
    val text: String,
    // Timestamp string
    val timestamp: String,
    // Was this message sent by the device's owner?
    val isFromMe: Boolean,
    // Delivery status (MessageStatus name)
    val status: String = "READ",
    // Message type (MessageType name)
    val type: String = "TEXT",
    // Media URL
    val mediaUrl: String? = null,
    // Length of the voice message (seconds)
    val voiceDurationSeconds: Int? = null,
    // Raw timestamp (epoch millis)
    val rawTimestampMillis: Long = System.currentTimeMillis(),
    // Number of retries
    val retryCount: Int = 0,
    // Message replied to: { id, senderName, text, type }
    val replyToJson: String? = null,
    // {"👍": ["uid1","uid2"], "❤️": ["uid3"]} — Map<String, List<String>> JSON
    val reactionsJson: String = "{}",
    // Edited?
    val isEdited: Boolean = false,
    // Time of the edit
    val editedTimestamp: String? = null,
    // "Delete this message for everyone"
    val isDeletedForEveryone: Boolean = false,
    val isPinned: Boolean = false,
    // When the pin ends (epoch millis)
    val pinnedUntilMillis: Long? = null,
    val isStarred: Boolean = false,
    val isKept: Boolean = false,
    // Forwarded?
    val isForwarded: Boolean = false,
    val forwardedCount: Int = 0,
    // HD media option (high resolution)
    val isHd: Boolean = false,
    // Sticker URL
    val stickerUrl: String? = null,
    // userIds @mentioned: ["uid1","uid2"]
    val mentionsJson: String = "[]",
    // PollData — a Poll message when not null
    val pollDataJson: String? = null,
    // GroupEvent — an Event message when not null
    val eventDataJson: String? = null,
    // LocationData — a Location message when not null
    val locationDataJson: String? = null,
    // ContactData — a Contact message when not null
    val contactDataJson: String? = null,
    // -------------------------------------------------------------------------
    // Disappearing Messages
    // -------------------------------------------------------------------------
    // Time after which the message deletes itself (seconds).
    val disappearingTimerSeconds: Long? = null,
    // -------------------------------------------------------------------------
    // Per-member read / delivered state in groups
    // -------------------------------------------------------------------------
    // readByMembers: UIDs of the group members who have read it.
    // deliveredToMembers: UIDs of the group members it was delivered to.
    // Mapped to the domain's Message.readByMembers/deliveredToMembers.
    val readByMembersJson: String = "[]",
    val deliveredToMembersJson: String = "[]"
) {
    // =========================================================================
    // fromDomainMessage
    // Turns the app model (Message) into the entity (MessageEntity).
    // =========================================================================
    companion object {
        fun fromDomainMessage(message: Message): MessageEntity {
            // Serialize the JSON fields by hand
            val replyToJson = message.replyTo?.let { reply ->
                org.json.JSONObject().apply {
                    put("id", reply.id)
                    put("senderName", reply.senderName)
                    put("text", reply.text)
                    // The quoted message's type is stored by its enum name; a name that no longer
                    // exists is read back as TEXT.
                    put("type", reply.type.name)
                }.toString()
            }
            // Each emoji becomes a key mapped to a JSON array of user ids, for example {"👍":
            // ["uid1","uid2"]}; an empty reactions map gives "{}".
            val reactionsJson = org.json.JSONObject().apply {
                message.reactions.forEach { (emoji, userIds) ->
                    put(emoji, org.json.JSONArray(userIds))
                }
            }.toString()
            // The mentioned user ids are stored as a flat JSON array in list order.
            val mentionsJson = org.json.JSONArray(message.mentions).toString()
            val pollDataJson = message.pollData?.let { p ->
                org.json.JSONObject().apply {
                    put("question", p.question)
                    put("allowMultiple", p.allowMultiple)
                    put("isAnonymous", p.isAnonymous)
                    p.deadlineTimestampMillis?.let { put("deadlineTimestampMillis", it) }
                    put("isClosed", p.isClosed)
                    // Options keep their list order; when an option has no id, the reader uses its
                    // array index instead.
                    val opts = org.json.JSONArray()
                    p.options.forEach { opt ->
                        val o = org.json.JSONObject().apply {
                            put("id", opt.id)
                            put("text", opt.text)
                            // Each option's voters are stored as an array of ids, so vote counts
                            // come from the array length and are not stored separately.
                            put("votes", org.json.JSONArray(opt.votes))
                        }
                        opts.put(o)
                    }
                    // The options key is always written, even as an empty array, because the
                    // reader requires it and drops the whole poll when it is missing.
                    put("options", opts)
                }.toString()
            }
            val eventDataJson = message.eventData?.let { e ->
                org.json.JSONObject().apply {
                    put("id", e.id)
                    put("groupId", e.groupId)
                    put("title", e.title)
                    put("description", e.description)
                    put("eventTimeMillis", e.eventTimeMillis)
                    put("location", e.location)
                    put("creatorName", e.creatorName)
                    put("goingUsers", org.json.JSONArray(e.goingUsers))
                    put("maybeUsers", org.json.JSONArray(e.maybeUsers))
                    put("cantGoUsers", org.json.JSONArray(e.cantGoUsers))
                    // The reader falls back to 30 minutes when this key is missing.
                    put("reminderMinutesBefore", e.reminderMinutesBefore)
                }.toString()
            }
            val locationDataJson = message.locationData?.let { l ->
                org.json.JSONObject().apply {
                    put("latitude", l.latitude)
                    put("longitude", l.longitude)
                    put("placeName", l.placeName)
                    put("address", l.address)
                }.toString()
            }
            val contactDataJson = message.contactData?.let { c ->
                org.json.JSONObject().apply {
                    put("name", c.name)
                    put("phoneNumber", c.phoneNumber)
                    put("avatarUrl", c.avatarUrl)
                }.toString()
            }
            return MessageEntity(
                id               = message.id,
                chatId           = message.chatId,
                senderId         = message.senderId,
                text             = message.text,
                timestamp        = message.timestamp,
                isFromMe         = message.isFromMe,
                status           = message.status.name,
                type             = message.type.name,
                mediaUrl         = message.mediaUrl,
                voiceDurationSeconds = message.voiceDurationSeconds,
                rawTimestampMillis   = message.rawTimestampMillis,
                retryCount       = message.retryCount,
                replyToJson      = replyToJson,
                reactionsJson    = reactionsJson,
                isEdited         = message.isEdited,
                editedTimestamp  = message.editedTimestamp,
                isDeletedForEveryone = message.isDeletedForEveryone,
                isPinned         = message.isPinned,
                pinnedUntilMillis = message.pinnedUntilMillis,
                isStarred        = message.isStarred,
                isKept           = message.isKept,
                isForwarded      = message.isForwarded,
                forwardedCount   = message.forwardedCount,
                isHd             = message.isHd,
                stickerUrl       = message.stickerUrl,
                mentionsJson     = mentionsJson,
                pollDataJson     = pollDataJson,
                eventDataJson    = eventDataJson,
                locationDataJson = locationDataJson,
                contactDataJson  = contactDataJson,
                disappearingTimerSeconds = message.disappearingTimerSeconds,
                readByMembersJson       = org.json.JSONArray(message.readByMembers).toString(),
                deliveredToMembersJson  = org.json.JSONArray(message.deliveredToMembers).toString()
            )
        }
    }

    // =========================================================================
    // toDomainMessage
    // Turns the entity (MessageEntity) into the app model (Message).
    // =========================================================================
    fun toDomainMessage(): Message {
        // A status or type name that does not parse falls back to READ or TEXT, the same as the
        // column defaults, instead of throwing and losing the row.
        val msgStatus = try { MessageStatus.valueOf(status) }
                        catch (_: Exception) { MessageStatus.READ }
        val msgType   = try { MessageType.valueOf(type) }
                        catch (_: Exception) { MessageType.TEXT }
        // A null column means the message has no reply. A column that cannot be parsed also gives
        // null, so a corrupt quote removes only the reply.
        val replyTo = replyToJson?.let {
            try {
                val o = org.json.JSONObject(it)
                QuotedMessage(
                    id = o.optString("id"),
                    senderName = o.optString("senderName"),
                    text = o.optString("text"),
                    type = try { MessageType.valueOf(o.optString("type", "TEXT")) } catch (_: Exception) { MessageType.TEXT }
                )
            } catch (_: Exception) { null }
        }
        // Any parse error drops every reaction, not just the bad entry. For example, {"👍": "uid1"}
        // fails because getJSONArray needs an array, and the result is an empty map.
        val reactions = try {
            val r = reactionsJson.let { org.json.JSONObject(it) }
            // Each emoji key appears once in the map, and the map's order follows the order in
            // which JSONObject.keys() returns the keys.
            r.keys().asSequence().associateWith { key ->
                val arr = r.getJSONArray(key)
                (0 until arr.length()).map { arr.getString(it) }
            }
        } catch (_: Exception) { emptyMap() }
        // An unparseable mentions column gives an empty list, not null.
        val mentions = try {
            val arr = org.json.JSONArray(mentionsJson)
            (0 until arr.length()).map { arr.getString(it) }
        } catch (_: Exception) { emptyList() }
        // Every poll key has a default except "options": getJSONArray throws when it is missing,
        // and the catch below turns the whole poll into null.
        val poll = pollDataJson?.let {
            try {
                val o = org.json.JSONObject(it)
                val optsArr = o.getJSONArray("options")
                val options = (0 until optsArr.length()).map { i ->
                    val opt = optsArr.getJSONObject(i)
                    // A missing votes array counts as no votes, not as an error.
                    val votes = opt.optJSONArray("votes")?.let { v ->
                        (0 until v.length()).map { v.getString(it) }
                    } ?: emptyList()
                    // The id falls back to the position i, so options saved without ids come back
                    // as 0, 1, 2 in array order.
                    PollOption(
                        id   = opt.optInt("id", i),
                        text = opt.optString("text", ""),
                        votes = votes
                    )
                }
                // has() decides the deadline: a missing key gives null. A key that is present but
                // not a number makes getLong throw, and the whole poll is dropped.
                PollData(
                    question    = o.optString("question", ""),
                    options     = options,
                    allowMultiple = o.optBoolean("allowMultiple", false),
                    isAnonymous = o.optBoolean("isAnonymous", false),
                    deadlineTimestampMillis = if (o.has("deadlineTimestampMillis")) o.getLong("deadlineTimestampMillis") else null,
                    isClosed    = o.optBoolean("isClosed", false)
                )
            } catch (_: Exception) { null }
        }
        // The event is parsed the same way as the poll: it is null when the column is null or
        // cannot be parsed.
        val event = eventDataJson?.let {
            try {
                val o = org.json.JSONObject(it)
                // A missing or non-array user-list key counts as an empty list, so one absent RSVP
                // list does not drop the event.
                fun readUsers(key: String): List<String> {
                    val arr = o.optJSONArray(key) ?: org.json.JSONArray()
                    return (0 until arr.length()).map { arr.getString(it) }
                }
                // id, groupId and title use optString without an explicit default, so a missing
                // key gives an empty string. The event time falls back to 0 and the reminder to 30
                // minutes, the value the writer would otherwise have stored.
                GroupEvent(
                    id = o.optString("id"),
                    groupId = o.optString("groupId"),
                    title = o.optString("title"),
                    description = o.optString("description", ""),
                    eventTimeMillis = o.optLong("eventTimeMillis", 0L),
                    location = o.optString("location", ""),
                    creatorName = o.optString("creatorName", ""),
                    goingUsers    = readUsers("goingUsers"),
                    maybeUsers    = readUsers("maybeUsers"),
                    cantGoUsers   = readUsers("cantGoUsers"),
                    reminderMinutesBefore = o.optInt("reminderMinutesBefore", 30)
                )
            } catch (_: Exception) { null }
        }
        // Missing coordinates become 0.0, 0.0, which is still a valid point. A row missing them is
        // therefore kept and placed there, not dropped.
        val location = locationDataJson?.let {
            try {
                val o = org.json.JSONObject(it)
                LocationData(
                    latitude  = o.optDouble("latitude", 0.0),
                    longitude = o.optDouble("longitude", 0.0),
                    placeName = o.optString("placeName", ""),
                    address   = o.optString("address", "")
                )
            } catch (_: Exception) { null }
        }
        // Missing contact fields become empty strings. Only JSON that cannot be parsed at all
        // gives a null contact.
        val contact = contactDataJson?.let {
            try {
                val o = org.json.JSONObject(it)
                ContactData(
                    name        = o.optString("name", ""),
                    phoneNumber = o.optString("phoneNumber", ""),
                    avatarUrl   = o.optString("avatarUrl", "")
                )
            } catch (_: Exception) { null }
        }
        // These two lists use the same lenient pattern as mentions, and any parse error gives an
        // empty list. They hold the group-member ids that have read or received the message.
        val readByMembers = try {
            val arr = org.json.JSONArray(readByMembersJson)
            (0 until arr.length()).map { arr.getString(it) }
        } catch (_: Exception) { emptyList() }
        val deliveredToMembers = try {
            val arr = org.json.JSONArray(deliveredToMembersJson)
            (0 until arr.length()).map { arr.getString(it) }
        } catch (_: Exception) { emptyList() }
        // Each column maps back to the Message field of the same name. A field added to Message
        // must be added to the constructor, to fromDomainMessage and to this call, or it will not
        // survive a round trip through the database.
        return Message(
            id = id, chatId = chatId, senderId = senderId, text = text,
            timestamp = timestamp, isFromMe = isFromMe, status = msgStatus,
            type = msgType, mediaUrl = mediaUrl,
            voiceDurationSeconds = voiceDurationSeconds,
            rawTimestampMillis = rawTimestampMillis, retryCount = retryCount,
            replyTo     = replyTo,
            reactions   = reactions,
            isEdited    = isEdited,
            editedTimestamp = editedTimestamp,
            isDeletedForEveryone = isDeletedForEveryone,
            isPinned    = isPinned,
            pinnedUntilMillis = pinnedUntilMillis,
            isStarred   = isStarred,
            isKept      = isKept,
            isForwarded = isForwarded,
            forwardedCount = forwardedCount,
            isHd        = isHd,
            stickerUrl  = stickerUrl,
            mentions    = mentions,
            pollData    = poll,
            eventData   = event,
            locationData = location,
            contactData = contact,
            disappearingTimerSeconds = disappearingTimerSeconds,
            readByMembers       = readByMembers,
            deliveredToMembers  = deliveredToMembers
        )
    }
}
