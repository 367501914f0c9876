package com.brisavo.app.data.local.db

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RoomDatabase
import com.brisavo.app.data.local.db.entity.ChatEntity
import com.brisavo.app.data.local.db.entity.GroupMemberEntity
import com.brisavo.app.data.local.db.entity.MessageEntity
import com.brisavo.app.data.local.db.entity.StatusEntity

/** One account's chats, group members, messages and statuses (LocalStore opens one per account). */
@Database(
    entities = [ChatEntity::class, GroupMemberEntity::class, MessageEntity::class, StatusEntity::class],
    version = 1,
    exportSchema = false
)
abstract class BrisavoDatabase : RoomDatabase() {
    abstract fun chatDao(): ChatDao
    abstract fun groupMemberDao(): GroupMemberDao
    abstract fun messageDao(): MessageDao
    abstract fun statusDao(): StatusDao
}

// insertX keeps a row that exists (the migration may run again); upsertX replaces it.
@Dao
interface ChatDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertChats(chats: List<ChatEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertChats(chats: List<ChatEntity>)

    @Query("SELECT * FROM chats")
    fun getAll(): List<ChatEntity>

    @Query("DELETE FROM chats WHERE id = :chatId")
    fun delete(chatId: String)
}

@Dao
interface GroupMemberDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertMembers(members: List<GroupMemberEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertMembers(members: List<GroupMemberEntity>)

    @Query("SELECT * FROM group_members ORDER BY joinedTimestamp")
    fun getAll(): List<GroupMemberEntity>

    @Query("DELETE FROM group_members WHERE groupId = :groupId")
    fun deleteGroup(groupId: String)
}

@Dao
interface MessageDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertMessages(messages: List<MessageEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertMessages(messages: List<MessageEntity>)

    @Query("SELECT * FROM messages ORDER BY rawTimestampMillis")
    fun getAll(): List<MessageEntity>

    @Query("DELETE FROM messages WHERE id IN (:messageIds)")
    fun delete(messageIds: List<String>)

    @Query("DELETE FROM messages WHERE chatId = :chatId")
    fun deleteChat(chatId: String)
}

@Dao
interface StatusDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertStatuses(statuses: List<StatusEntity>)

    @Query("SELECT * FROM statuses WHERE rawTimestampMillis > :sinceMillis ORDER BY rawTimestampMillis DESC")
    fun getSince(sinceMillis: Long): List<StatusEntity>
}
