/*
 * Copies chats, group members and messages held as JSON strings in SharedPreferences into the Room
 * database, then sets a flag so later calls return early. The single entry point uses the saved
 * phone number to name a per-user store. It parses each candidate store into three in-memory
 * lists, then deduplicates them and inserts them through the chat, member and message DAOs, in
 * that order. Nothing is written to Room until every store has been parsed, so a JSON error stops
 * the run before any insert. A failure during the inserts leaves the flag unset, so the whole copy
 * repeats on the next call.
 */
package com.brisavo.app.data.local.db

import android.content.Context
import android.util.Log
import com.brisavo.app.data.crypto.CryptoManager
import com.brisavo.app.data.local.db.entity.ChatEntity
import com.brisavo.app.data.local.db.entity.GroupMemberEntity
import com.brisavo.app.data.local.db.entity.MessageEntity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Migrates legacy SharedPreferences JSON chats, group members and messages
 * into the Room database once; a flag in its own preferences file marks completion.
 */
object DatabaseMigrationHelper {
    private const val TAG = "DatabaseMigrationHelper"
    private const val MIGRATION_PREFS = "brisavo_db_migration_flag"
    /**
     * The lookup below defaults to false, so renaming this key makes every install run the
     * migration again.
     */
    private const val KEY_MIGRATION_DONE = "room_migration_v1_done"

    /**
     * Returns normally in every case except coroutine cancellation, so a caller can tell success
     * from a logged failure only by the flag.
     */
    suspend fun performMigrationIfNeeded(context: Context, database: BrisavoDatabase) {
        val prefs = context.getSharedPreferences(MIGRATION_PREFS, Context.MODE_PRIVATE)
        // A stored true means an earlier call finished every insert, and nothing is re-read after
        // that, so data added to the old stores later is never copied.
        if (prefs.getBoolean(KEY_MIGRATION_DONE, false)) {
            return // Already migrated
        }

        // Every step from reading preferences to the inserts sits inside this try, so failures
        // other than cancellation never reach the caller.
        try {
            Log.d(TAG, "Starting legacy SharedPreferences to Room Database migration...")

            // Fetch current user auth phone to compute isolated store key
            val authPrefs = context.getSharedPreferences("brisavo_auth_prefs", Context.MODE_PRIVATE)
            // The elvis keeps savedRawNumber non-null even if getString returns null, and a
            // missing or blank number leaves only the legacy store in the list.
            val savedRawNumber = authPrefs.getString("phone_number", "") ?: ""

            // When a phone number is saved, the per-user store is read before the legacy shared
            // store, and rows from both are merged.
            val possibleStores = mutableListOf<String>()
            // The legacy name is added first so that the reversed loop below visits it last.
            possibleStores.add("brisavo_local_store") // Legacy fallback store
            if (savedRawNumber.isNotBlank()) {
                // The number is normalized before hashing, so the store name depends on the
                // normalized form rather than on the raw saved text.
                val norm = CryptoManager.normalizePhoneNumber(savedRawNumber)
                // Only the first 12 characters of the hash name the per-user store, e.g.
                // "brisavo_store_" followed by 12 hash characters.
                val hash = CryptoManager.hashPhoneNumber(norm).take(12)
                possibleStores.add("brisavo_store_$hash")
            }

            // These lists gather rows from every store, and duplicates across stores are kept here
            // and removed only at insert time.
            val chatsList = mutableListOf<ChatEntity>()
            val groupMembers = mutableListOf<GroupMemberEntity>()
            val messagesList = mutableListOf<MessageEntity>()

            // asReversed gives a reversed view without copying, so with two entries the per-user
            // store is visited first and the legacy store second.
            for (storeName in possibleStores.asReversed()) {
                val storePrefs = context.getSharedPreferences(storeName, Context.MODE_PRIVATE)
                // A missing or blank value means the store has no chats, but the messages key
                // below is still read.
                val chatsJsonStr = storePrefs.getString("persisted_chats", null)
                if (!chatsJsonStr.isNullOrBlank()) {
                    // A malformed string throws JSONException here, which reaches the outer catch
                    // before any row has been inserted.
                    val arr = JSONArray(chatsJsonStr)
                    for (i in 0 until arr.length()) {
                        val chatJson = arr.getJSONObject(i)
                        val id = chatJson.optString("id")
                        val isGroup = chatJson.optBoolean("isGroup", false)
                        // The fallback peer id uses the array position, so a chat at index 3
                        // without peerId gets user_3, and the same positions recur in each store.
                        val peerId = chatJson.optString("peerId", "user_$i")
                        val peerName = chatJson.optString("peerName", if(isGroup) "Group" else "Contact")
                        val peerPhone = chatJson.optString("peerPhone", "")
                        val peerAvatar = chatJson.optString("peerAvatar", "")
                        val peerBio = chatJson.optString("peerBio", "Living in the air ✨")
                        val peerOnline = chatJson.optBoolean("peerIsOnline", false)
                        
                        val adminsArray = chatJson.optJSONArray("groupAdmins")
                        val admins = mutableListOf<String>()
                        if (adminsArray != null) {
                            for (j in 0 until adminsArray.length()) admins.add(adminsArray.getString(j))
                        }
                        
                        val pinnedArray = chatJson.optJSONArray("pinnedMessageIds")
                        val pins = mutableListOf<String>()
                        if (pinnedArray != null) {
                            for (j in 0 until pinnedArray.length()) pins.add(pinnedArray.getString(j))
                        }
                        
                        // has() followed by getJSONObject throws if groupInfo exists but is not an
                        // object, which ends the whole run in the outer catch.
                        val groupInfoObj = if (chatJson.has("groupInfo")) chatJson.getJSONObject("groupInfo") else null
                        // These defaults apply both to chats without groupInfo and to keys missing
                        // inside it, so a one-to-one chat still carries group settings such as a
                        // cap of 1024 and ALL_MEMBERS permissions.
                        var descText = ""
                        var iconUrlText = ""
                        var maxMembers = 1024
                        var inviteCode = ""
                        var approval = false
                        var editPerm = "ALL_MEMBERS"
                        var sendPerm = "ALL_MEMBERS"
                        var addPerm = "ALL_MEMBERS"
                        var dropInActive = false
                        
                        // Members are parsed only from groupInfo, so a chat without it adds no
                        // member rows.
                        if (groupInfoObj != null) {
                            descText = groupInfoObj.optString("description", "")
                            iconUrlText = groupInfoObj.optString("iconUrl", "")
                            maxMembers = groupInfoObj.optInt("maxMembers", 1024)
                            inviteCode = groupInfoObj.optString("inviteLinkCode", "")
                            approval = groupInfoObj.optBoolean("requireAdminApproval", false)
                            editPerm = groupInfoObj.optString("editInfoPermission", "ALL_MEMBERS")
                            sendPerm = groupInfoObj.optString("sendMessagesPermission", "ALL_MEMBERS")
                            addPerm = groupInfoObj.optString("addMembersPermission", "ALL_MEMBERS")
                            dropInActive = groupInfoObj.optBoolean("dropInVoiceActive", false)
                            
                            // Parse group members
                            val membersArray = groupInfoObj.optJSONArray("members")
                            // Each member is tagged with this chat's id, and the fallback userId
                            // uses the member's position, e.g. user_0 for a first member that has
                            // none.
                            if (membersArray != null) {
                                for (k in 0 until membersArray.length()) {
                                    val mObj = membersArray.getJSONObject(k)
                                    // optString without a default gives an empty string for a
                                    // missing customTag, which takeIf turns into null, and a
                                    // missing joinedTimestamp becomes the time of this run.
                                    groupMembers.add(
                                        GroupMemberEntity(
                                            groupId = id,
                                            userId = mObj.optString("userId", "user_$k"),
                                            name = mObj.optString("name", "Member"),
                                            phoneNumber = mObj.optString("phoneNumber", ""),
                                            avatarUrl = mObj.optString("avatarUrl", ""),
                                            role = mObj.optString("role", "MEMBER"),
                                            customTag = mObj.optString("customTag").takeIf { it.isNotBlank() },
                                            joinedTimestamp = mObj.optLong("joinedTimestamp", System.currentTimeMillis())
                                        )
                                    )
                                }
                            }
                        }
                        
                        // The username is derived from the display name by lowercasing it and
                        // replacing each space with an underscore, e.g. "Team Chat" becomes
                        // "team_chat", while tabs and other whitespace are left as they are.
                        val keyName = peerName.lowercase().replace(" ", "_")
                        // groupMemberCount counts every member collected so far under this id,
                        // including those from earlier chats and stores, with a floor of 1. A
                        // contact chat with no members gets 1, and a group listing three members,
                        // read once, gets 3.
                        chatsList.add(
                            ChatEntity(
                                id = id,
                                peerUserId = peerId,
                                peerUserName = peerName,
                                peerUserUsername = keyName,
                                peerUserAvatarUrl = peerAvatar,
                                peerUserPhone = peerPhone,
                                peerUserBio = peerBio,
                                isPeerOnline = peerOnline,
                                lastMessage = chatJson.optString("lastMessage", ""),
                                lastMessageTime = chatJson.optString("lastMessageTime", ""),
                                unreadCount = chatJson.optInt("unreadCount", 0),
                                isPinned = chatJson.optBoolean("isPinned", false),
                                isArchived = chatJson.optBoolean("isArchived", false),
                                isMuted = chatJson.optBoolean("isMuted", false),
                                isGroup = isGroup,
                                isChannel = chatJson.optBoolean("isChannel", false),
                                groupName = chatJson.optString("groupName").takeIf { it.isNotBlank() },
                                category = chatJson.optString("category", if (isGroup) "groups" else "all"),
                                disappearingTimerSeconds = chatJson.optLong("disappearingTimer", 0L),
                                draftText = chatJson.optString("draftText", ""),
                                // List fields are stored as JSON array strings
                                groupAdminsJson = JSONArray(admins).toString(),
                                wallpaperTheme = chatJson.optString("wallpaperTheme").takeIf { it.isNotBlank() },
                                pinnedMessageIdsJson = JSONArray(pins).toString(),
                                muteUntilMillis = chatJson.optLong("muteUntilMillis", 0L),
                                muteMentions = chatJson.optBoolean("muteMentions", false),
                                groupDescription = descText,
                                groupIconUrl = iconUrlText,
                                groupMemberCount = groupMembers.count { it.groupId == id }.coerceAtLeast(1),
                                groupMaxMembers = maxMembers,
                                groupInviteCode = inviteCode,
                                groupRequireAdminApproval = approval,
                                groupEditInfoPermission = editPerm,
                                groupSendMessagesPermission = sendPerm,
                                groupAddMembersPermission = addPerm,
                                groupDropInVoiceActive = dropInActive
                            )
                        )
                    }
                }

                // Loop and parse messages
                val messagesJsonStr = storePrefs.getString("persisted_messages", null)
                // Messages are read independently of chats, so a store with messages but no chats
                // still contributes rows.
                if (!messagesJsonStr.isNullOrBlank()) {
                    val rootObj = JSONObject(messagesJsonStr)
                    // Each top-level key is a chat id mapped to an array of message objects, and
                    // getJSONArray throws if a value is not an array, which ends the run in the
                    // outer catch.
                    val keys = rootObj.keys()
                    while (keys.hasNext()) {
                        val chatId = keys.next()
                        val chatMessagesArr = rootObj.getJSONArray(chatId)
                        for (i in 0 until chatMessagesArr.length()) {
                            val mObj = chatMessagesArr.getJSONObject(i)
                            // A missing id gets a time-based fallback, so such a message receives
                            // a different id on every run and is not merged by the id-based
                            // dedupe. senderId falls back to me or peer according to isFromMe,
                            // which itself defaults to true. Optional numbers pass through takeIf,
                            // so zero or negative values become null just as missing ones do.
                            messagesList.add(
                                MessageEntity(
                                    id = mObj.optString("id", "msg_${chatId}_${System.currentTimeMillis()}_$i"),
                                    chatId = chatId,
                                    senderId = mObj.optString("senderId", if (mObj.optBoolean("isFromMe", true)) "me" else "peer"),
                                    text = mObj.optString("text", ""),
                                    timestamp = mObj.optString("timestamp", ""),
                                    isFromMe = mObj.optBoolean("isFromMe", true),
                                    status = mObj.optString("status", "READ"),
                                    type = mObj.optString("type", "TEXT"),
                                    mediaUrl = mObj.optString("mediaUrl").takeIf { it.isNotBlank() },
                                    voiceDurationSeconds = mObj.optInt("voiceDuration").takeIf { it > 0 },
                                    rawTimestampMillis = mObj.optLong("rawTimestampMillis", System.currentTimeMillis()),
                                    retryCount = mObj.optInt("retryCount", 0),
                                    replyToJson = if (mObj.has("replyTo")) mObj.getJSONObject("replyTo").toString() else null,
                                    reactionsJson = if (mObj.has("reactions")) mObj.getJSONObject("reactions").toString() else "{}",
                                    isEdited = mObj.optBoolean("isEdited", false),
                                    editedTimestamp = mObj.optString("editedTimestamp").takeIf { it.isNotBlank() },
                                    isDeletedForEveryone = mObj.optBoolean("isDeletedForEveryone", false),
                                    isPinned = mObj.optBoolean("isPinned", false),
                                    pinnedUntilMillis = mObj.optLong("pinnedUntilMillis").takeIf { it > 0L },
                                    isStarred = mObj.optBoolean("isStarred", false),
                                    isKept = mObj.optBoolean("isKept", false),
                                    isForwarded = mObj.optBoolean("isForwarded", false),
                                    forwardedCount = mObj.optInt("forwardedCount", 0),
                                    isHd = mObj.optBoolean("isHd", false),
                                    stickerUrl = mObj.optString("stickerUrl").takeIf { it.isNotBlank() },
                                    mentionsJson = if (mObj.has("mentions")) mObj.getJSONArray("mentions").toString() else "[]",
                                    pollDataJson = if (mObj.has("pollData")) mObj.getJSONObject("pollData").toString() else null,
                                    eventDataJson = if (mObj.has("eventData")) mObj.getJSONObject("eventData").toString() else null,
                                    locationDataJson = if (mObj.has("locationData")) mObj.getJSONObject("locationData").toString() else null,
                                    contactDataJson = if (mObj.has("contactData")) mObj.getJSONObject("contactData").toString() else null,
                                    disappearingTimerSeconds = mObj.optLong("disappearingTimer").takeIf { it > 0L }
                                )
                            )
                        }
                    }
                }
            }

            // Insert extracted data into the Room database
            if (chatsList.isNotEmpty()) {
                // distinctBy keeps the first occurrence. Because the per-user store is read first,
                // its copy of a shared id wins over the legacy store's copy.
                database.chatDao().insertChats(chatsList.distinctBy { it.id })
            }
            // Members are deduplicated by group and user together, e.g. group g1 with user u2
            // gives the key g1_u2, so one user can still belong to several groups.
            if (groupMembers.isNotEmpty()) {
                database.groupMemberDao().insertMembers(groupMembers.distinctBy { "${it.groupId}_${it.userId}" })
            }
            // When both stores hold a message with the same id, the per-user copy is kept,
            // following the same first-wins rule as chats.
            if (messagesList.isNotEmpty()) {
                database.messageDao().insertMessages(messagesList.distinctBy { it.id })
            }

            // The logged counts are taken before deduplication, so they can exceed the rows
            // actually inserted. The flag is set only after all three inserts return, and apply()
            // writes it asynchronously.
            Log.d(TAG, "Room Database migration completed successfully: ${chatsList.size} chats, ${messagesList.size} messages.")
            
            // Mark migration complete
            prefs.edit().putBoolean(KEY_MIGRATION_DONE, true).apply()

        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown so the calling coroutine stops normally instead of being
            // logged as an error, and because the flag stays unset, a cancelled run starts over
            // next time.
            throw e
        } catch (e: Exception) {
            // Any other exception is logged and swallowed. The flag stays false, so the migration runs
            // again on the next call, and rows inserted before the failure are inserted again.
            Log.e(TAG, "Error during Room database migration", e)
        }
    }
}
