/*
 * Runs the peer-to-peer messaging layer as one process-wide instance that joins identity,
 * signaling subscriptions, per-peer encryption, the WebRTC transport and the local store. Outgoing
 * calls each launch a coroutine on the IO scope. Each builds a JSON payload, encrypts it once per
 * recipient with a pairing key derived from both phones, wraps it in a P2PEnvelope addressed by
 * the recipient's discovery id, and hands it to webRTCEngine.sendEnvelope. Incoming envelopes
 * arrive from the engine's flow, which the init block collects into handleIncomingEnvelope. That
 * method drops repeats, tries up to three keys, then handles receipts, revokes, reactions, group
 * changes, chunk transfers or ordinary messages, writing results to LocalStore and raising
 * notifications. Identity fields are shared by every path: initIdentity fills them, reset clears
 * them, and getMyPhoneNumber refills the phone lazily.
 */
package com.brisavo.app.data.p2p

import android.content.Context
import android.util.Log
import com.brisavo.app.data.crypto.CryptoManager
import com.brisavo.app.data.local.LocalStore
import com.brisavo.app.data.models.Chat
import com.brisavo.app.data.models.ContactData
import com.brisavo.app.data.models.GroupInfo
import com.brisavo.app.data.models.GroupMember
import com.brisavo.app.data.models.GroupPermission
import com.brisavo.app.data.models.GroupRole
import com.brisavo.app.data.models.LocationData
import com.brisavo.app.data.models.Message
import com.brisavo.app.data.models.MessageStatus
import com.brisavo.app.data.models.MessageType
import com.brisavo.app.data.models.PollData
import com.brisavo.app.data.models.PollOption
import com.brisavo.app.data.models.QuotedMessage
import com.brisavo.app.data.p2p.model.ConnectionState
import com.brisavo.app.data.p2p.model.P2PEnvelope
import com.brisavo.app.data.p2p.model.P2PMessageType
import com.brisavo.app.data.p2p.signaling.SignalingClient
import com.brisavo.app.data.p2p.stream.BinaryChunkTransferManager
import com.brisavo.app.data.p2p.webrtc.WebRTCPeerConnectionEngine
import com.brisavo.app.data.sync.OutboxManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * P2PManager is the orchestrator bridging the WebRTC engine, local storage, notifications,
 * and encryption modules.
 */
class P2PManager private constructor(context: Context) {
    /**
     * Created first in init, because the WebRTC engine takes it as a constructor argument. Later
     * it receives one topic subscription per discovery id: our own, each direct peer's and each
     * group member's.
     */
    val signalingClient: SignalingClient
    /**
     * Reassembles incoming chunk packets and consumes chunk acks. handleIncomingEnvelope feeds it
     * both kinds of packet.
     */
    val binaryChunkManager: BinaryChunkTransferManager
    /**
     * Single transport for every outgoing envelope. Its incomingEnvelopes flow is the only entry
     * point for received ones.
     */
    val webRTCEngine: WebRTCPeerConnectionEngine
    private val appContext: Context = context.applicationContext
    /**
     * Normalized own phone cache; blank means not yet known. Filled by initIdentity or lazily by
     * getMyPhoneNumber, and blanked by reset.
     */
    private var storedPhoneNumber: String = ""
    /**
     * Derived from storedPhoneNumber in initIdentity. onNetworkAvailable treats a blank value as
     * "identity never initialized" and runs a full initIdentity instead of a reconnect.
     */
    private var myPhoneDiscoveryId: String = ""
    /**
     * Built in initIdentity as "dev_" plus the first eight characters of the discovery id; a
     * discovery id starting "0123456789" gives "dev_01234567". It is blank until then, and
     * envelopes sent earlier carry the blank value.
     */
    internal var myDeviceId: String = ""
    /**
     * Own public key exported in initIdentity. Sent in message and group envelopes so receivers
     * can use decryption Strategy 2 and store it as the peer's key.
     */
    internal var myPublicKeyBase64: String = ""
    /**
     * Display name put on every outgoing envelope. A blank name is always replaced by "User".
     */
    internal var myName: String = "User"
    internal var myAvatar: String? = null
    /**
     * Concurrent set of every envelope id handleIncomingEnvelope has seen. add returns false on a
     * repeat, which is the only dedup test. It is kept for the life of the instance and reset does
     * not clear it.
     */
    private val processedMessageIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    internal val TAG: String = "AirchatP2PManager"
    /**
     * All background work runs here. SupervisorJob keeps one failed launch from cancelling the
     * collector or other sends.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Shared store whose chatsState snapshot supplies chats, members and admins to every send and
     * receive path.
     */
    internal val localStore: LocalStore = LocalStore.getInstance(appContext)

    /**
     * Order matters: signalingClient must exist before the engine that takes it. The chunk manager
     * is independent of both.
     */
    init {
        this.signalingClient = SignalingClient(appContext)
        this.webRTCEngine = WebRTCPeerConnectionEngine(appContext, signalingClient)
        this.binaryChunkManager = BinaryChunkTransferManager(appContext)

        // Restore identity from the saved auth session
        val prefs = appContext.getSharedPreferences("brisavo_auth_prefs", Context.MODE_PRIVATE)
        // Prefers the saved auth phone and falls back to the active account phone from the local
        // store.
        val phone = prefs.getString("phone_number", null) ?: localStore.getActiveAccountPhone()
        // getString can return null only when the key holds null, so the elvis keeps the name
        // non-null.
        val name = prefs.getString("full_name", "User") ?: "User"
        val avatar = prefs.getString("avatar_uri", null)

        // Without a phone, identity stays blank. It is set up later through initSession,
        // initIdentity or onNetworkAvailable.
        if (!phone.isNullOrBlank()) {
            initIdentity(phone, name, avatar)
        }

        // Listen for new remote P2P/WebRTC envelopes
        scope.launch {
            // This collector lives as long as the scope and is never cancelled here. Each envelope
            // gets its own coroutine inside handleIncomingEnvelope, so slow processing does not
            // block the flow.
            webRTCEngine.incomingEnvelopes.collect { envelope ->
                handleIncomingEnvelope(envelope)
            }
        }
    }

    /**
     * Whether [senderPhone] may change the group [groupId] as this phone holds it: a group not here
     * yet may be announced; its owner or an admin may change anything, a member what [memberMay] allows.
     */
    private fun senderMayChangeGroup(groupId: String, senderPhone: String, memberMay: (GroupInfo) -> Boolean): Boolean {
        // A group not yet in the local chat list always passes, so a first GROUP_INVITE can create
        // it. Later changes are then checked against the stored membership.
        val group = localStore.chatsState.value.find { it.id == groupId } ?: return true
        val senderNorm = CryptoManager.normalizePhoneNumber(senderPhone)
        // Members are matched by normalized phone, and entries with blank phones are skipped. A
        // sender who is not listed is refused before any role check.
        val sender = group.groupInfo?.members?.find { it.phoneNumber.isNotBlank() && CryptoManager.normalizePhoneNumber(it.phoneNumber) == senderNorm } ?: return false
        // Passes when the sender's role is not MEMBER, when the sender's normalized phone is in
        // groupAdmins, or when the caller's memberMay test allows it. For example, a plain member
        // adding people to a group whose addMembersPermission is ALL_MEMBERS passes through
        // memberMay.
        return sender.role != GroupRole.MEMBER || group.groupAdmins.any { CryptoManager.normalizePhoneNumber(it) == senderNorm } || memberMay(group.groupInfo!!)
    }

    /**
     * Sources in priority order: the cached value, the local store's active account, then saved
     * auth preferences. The first non-blank one is normalized and cached.
     */
    fun getMyPhoneNumber(): String {
        if (this.storedPhoneNumber.isNotBlank()) return this.storedPhoneNumber
        val sqlitePhone = this.localStore.getActiveAccountPhone()
        if (!sqlitePhone.isNullOrBlank()) {
            // Caching here means later calls skip the store and preference reads until reset
            // blanks the field.
            storedPhoneNumber = CryptoManager.normalizePhoneNumber(sqlitePhone)
            return storedPhoneNumber
        }
        val prefs = appContext.getSharedPreferences("brisavo_auth_prefs", Context.MODE_PRIVATE)
        val prefPhone = prefs.getString("phone_number", "") ?: ""
        if (prefPhone.isNotBlank()) {
            storedPhoneNumber = CryptoManager.normalizePhoneNumber(prefPhone)
            return storedPhoneNumber
        }
        // Blank result when no source has a phone. Most callers then substitute a fixed fallback
        // phone string.
        return ""
    }

    /**
     * Initializes the WebRTC identity parameters and local keys.
     */
    fun initIdentity(phone: String, name: String, avatar: String? = null) {
        // Every derived value below depends on the normalized form, so two spellings of one number
        // produce the same discovery id and keys.
        storedPhoneNumber = CryptoManager.normalizePhoneNumber(phone)
        myPhoneDiscoveryId = CryptoManager.derivePhoneDiscoveryId(storedPhoneNumber)
        // Takes eight characters of the discovery id; a shorter id is used whole.
        myDeviceId = "dev_${myPhoneDiscoveryId.take(8)}"
        // Exported again on every call, so the value follows whatever key CryptoManager currently
        // holds.
        this.myPublicKeyBase64 = CryptoManager.exportPublicKey()
        // Blank names become "User", matching updateMyProfile and reset.
        myName = if (name.isNotBlank()) name else "User"
        myAvatar = avatar

        // Profile data is pushed before initIdentity so the engine holds name and avatar by the
        // time identity is registered.
        webRTCEngine.updateProfileInfo(myName, avatar)
        // Hands phone, hash, key and device id to the engine. This is what lets onNetworkAvailable
        // later reconnect instead of re-initializing.
        webRTCEngine.initIdentity(
            phone = storedPhoneNumber,
            phoneHash = myPhoneDiscoveryId,
            publicKeyBase64 = myPublicKeyBase64,
            deviceId = myDeviceId
        )

        // Runs asynchronously, after the identity fields above are already set.
        subscribeToAllActiveChats()
    }

    /**
     * Thin alias; behaves exactly like initIdentity, including the chat resubscription.
     */
    fun initSession(phone: String, name: String, avatar: String? = null) {
        initIdentity(phone, name, avatar)
    }

    /**
     * Changes only name and avatar. Phone, discovery id, device id and key stay as they are.
     */
    fun updateMyProfile(name: String, avatar: String?) {
        this.myName = if (name.isNotBlank()) name else "User"
        this.myAvatar = avatar
        this.webRTCEngine.updateProfileInfo(this.myName, avatar)
    }

    /**
     * Blanks every identity field so later sends fall back to default values and
     * onNetworkAvailable re-initializes. Stopping signaling ends topic traffic, but the envelope
     * collector and processedMessageIds are left as they are.
     */
    fun reset() {
        storedPhoneNumber = ""
        myPhoneDiscoveryId = ""
        myDeviceId = ""
        myPublicKeyBase64 = ""
        myName = "User"
        myAvatar = null
        signalingClient.stop()
    }

    /**
     * Subscribes to signaling topics for all peers/groups in active chats to receive signaling and chat messages.
     */
    fun subscribeToAllActiveChats() {
        // Works on a single snapshot of chatsState taken when the coroutine runs. Chats added
        // later need another call to be subscribed.
        scope.launch {
            // Read inside the coroutine, so a phone cached by initIdentity just before is already
            // visible.
            val myPhone = getMyPhoneNumber()
            if (myPhone.isNotBlank()) {
                // Subscribe to our own phone hash for incoming messages/signaling
                val myPhoneDiscoveryId = CryptoManager.derivePhoneDiscoveryId(myPhone)
                // Our own topic is the one peers address envelopes to, so it is subscribed first
                // whenever a phone is known.
                signalingClient.subscribeToSignalTopic(myPhoneDiscoveryId)
            }

            val chats = localStore.chatsState.value
            for (chat in chats) {
                // Group chats subscribe every member's topic; direct chats subscribe only the
                // peer's. Both hash the normalized phone, the same way the send paths do.
                if (chat.isGroup) {
                    // Subscribe to all group member phone hashes
                    chat.groupInfo?.members?.forEach { member ->
                        if (member.userId != "me" && member.phoneNumber.isNotBlank()) {
                            val normalized = CryptoManager.normalizePhoneNumber(member.phoneNumber)
                            val memberDiscoveryId = CryptoManager.derivePhoneDiscoveryId(normalized)
                            signalingClient.subscribeToSignalTopic(memberDiscoveryId)
                        }
                    }
                } else {
                    // Subscribe to peer's phone hash
                    val peerPhone = chat.peerUser.phoneNumber
                    // Direct chats with a blank peer phone are skipped rather than hashed.
                    if (peerPhone.isNotBlank()) {
                        val normalized = CryptoManager.normalizePhoneNumber(peerPhone)
                        val peerDiscoveryId = CryptoManager.derivePhoneDiscoveryId(normalized)
                        signalingClient.subscribeToSignalTopic(peerDiscoveryId)
                    }
                }
            }
        }
    }

    /**
     * Called to reconnect signaling when Wi-Fi/Cellular is restored.
     */
    fun onNetworkAvailable() {
        // Chooses between full initialization and reconnect, based on whether a discovery id was
        // ever derived.
        scope.launch {
            Log.d(TAG, "P2PManager: Network restored. Reconnecting signaling relay...")
            val myPhone = getMyPhoneNumber()
            // A known phone with a blank discovery id means initIdentity never ran. With no phone
            // at all, the else branch still tries a reconnect.
            if (myPhone.isNotBlank() && myPhoneDiscoveryId.isBlank()) {
                // If P2P identity hasn't been initialized yet,
                // trigger identity initialization now to boot WebRTC and Signaling
                val prefs = appContext.getSharedPreferences("brisavo_auth_prefs", Context.MODE_PRIVATE)
                val name = prefs.getString("full_name", "User") ?: "User"
                val avatar = prefs.getString("avatar_uri", null)
                // initIdentity also resubscribes all chats, so this branch needs no separate
                // subscription call.
                initIdentity(myPhone, name, avatar)
            } else {
                // The engine reconnects with the identity it already holds.
                webRTCEngine.reconnectSignaling()

                // Resubscription starts 400 ms after the reconnect request. The subscribe calls
                // are not tied to the reconnect actually finishing.
                delay(400)
                subscribeToAllActiveChats()
            }
        }
    }

    // Get peer connection state flows for UI binding
    fun getConnectionStateFlow(peerPhoneNumber: String): StateFlow<ConnectionState> {
        // The phone is hashed exactly as passed, without normalizing, before the engine looks up
        // its state flow by that hash.
        val peerHash = CryptoManager.derivePhoneDiscoveryId(peerPhoneNumber)
        return webRTCEngine.getConnectionStateFlow(peerHash)
    }

    // Check short-lived phone-hash presence before showing "Online".
    suspend fun checkPeerPresence(peerPhoneNumber: String): Boolean = withContext(Dispatchers.IO) {
        val normalizedPeer = CryptoManager.normalizePhoneNumber(peerPhoneNumber)
        val peerDiscoveryId = CryptoManager.derivePhoneDiscoveryId(normalizedPeer)
        // Looks up the last presence timestamp for the peer's normalized discovery id. A null
        // result means no record and leads to false.
        val timestamp = signalingClient.queryPresence(peerDiscoveryId)
        
        // Online if timestamp is within 120 seconds
        if (timestamp != null) {
            val now = System.currentTimeMillis()
            val aliveMillis = now - timestamp
            // Example: a timestamp 90,000 ms old gives true, and one 150,000 ms old gives false. A
            // timestamp ahead of the local clock gives a negative age, which also counts as
            // online.
            return@withContext aliveMillis < 120000L // 2 minutes
        }
        false
    }

    // Notify connected members when a group is created (members, admins, permissions)
    fun announceGroupCreated(chat: Chat) {
        scope.launch {
            // With no stored phone, a fixed fallback string stands in as the sender phone. All
            // keys below are derived from it too.
            val selfPhone = getMyPhoneNumber().ifBlank { "+15550100001" }
            val groupId = chat.id
            val groupName = chat.groupName ?: "Group"

            val payloadJson = JSONObject()
            payloadJson.put("action", "GROUP_CREATED")
            payloadJson.put("groupId", groupId)
            payloadJson.put("groupName", groupName)
            payloadJson.put("description", chat.groupInfo?.description ?: "")
            payloadJson.put("iconUrl", chat.groupInfo?.iconUrl ?: "")
            // Creator phone is the OWNER member's non-blank phone, or our own when no owner has
            // one. The receiver records it as the creator and uses it as the notification's sender
            // phone.
            payloadJson.put("creatorPhone", chat.groupInfo?.members?.find { it.role == GroupRole.OWNER }?.phoneNumber?.takeIf { it.isNotBlank() } ?: selfPhone)

            // Falls back to our display name when the group lists no OWNER.
            val creatorName = chat.groupInfo?.members?.find { it.role == GroupRole.OWNER }?.name ?: myName
            payloadJson.put("creatorName", creatorName)

            val membersArray = org.json.JSONArray()
            // Serializes every member with role and optional tag. The receiver rebuilds
            // GroupMember entries from this array, mapping its own phone back to "me".
            chat.groupInfo?.members?.forEach { member ->
                val mObj = JSONObject()
                // Our own entry goes out under our phone and name: "me" and "You" would name the receiver.
                mObj.put("userId", if (member.userId == "me") selfPhone else member.userId)
                mObj.put("name", if (member.userId == "me") myName else member.name)
                // A blank phone stays blank for others, but our own entry gets the self phone so
                // receivers can identify us.
                val phone = member.phoneNumber.ifBlank { if (member.userId == "me") selfPhone else "" }
                mObj.put("phone", phone)
                mObj.put("role", member.role.name)
                member.customTag?.let { mObj.put("tag", it) }
                membersArray.put(mObj)
            }
            payloadJson.put("members", membersArray)

            // Serialized once; only the encryption below differs per recipient.
            val payload = payloadJson.toString()

            // Recipient Target Phones
            val recipients = mutableSetOf<String>()
            // Collects normalized member phones into a set, so duplicates get one envelope. Our
            // own entry, by "me" id or matching phone, and blank phones are left out.
            chat.groupInfo?.members?.forEach { member ->
                val norm = CryptoManager.normalizePhoneNumber(member.phoneNumber)
                if (norm.isNotBlank() && norm != "Me" && norm != selfPhone && member.userId != "me") {
                    recipients.add(norm)
                }
            }

            for (recipientPhone in recipients) {
                try {
                    val recipientDiscoveryId = CryptoManager.derivePhoneDiscoveryId(recipientPhone)
                    // Sender-side pairing key from self phone then recipient phone.
                    // handleIncomingEnvelope derives its first key with the phones in the opposite
                    // order.
                    val pairingKey = CryptoManager.derivePairingSecretKey(selfPhone, recipientPhone)
                    val enc = CryptoManager.encryptMessage(payload, pairingKey)

                    // Sent as GROUP_INVITE, which the receiver routes to its group-creation branch
                    // even before reading the payload action.
                    val envelope = P2PEnvelope(
                        version = 2,
                        messageId = groupId, // Stable messageId for deduplication
                        conversationId = groupId,
                        senderDeviceId = myDeviceId,
                        senderPhone = selfPhone,
                        senderName = myName,
                        senderAvatar = myAvatar,
                        receiverPhoneHash = recipientDiscoveryId,
                        timestamp = System.currentTimeMillis(),
                        messageType = P2PMessageType.GROUP_INVITE,
                        ivBase64 = enc.ivBase64,
                        encryptedPayloadBase64 = enc.cipherTextBase64,
                        senderPublicKeyBase64 = myPublicKeyBase64,
                        groupId = groupId,
                        groupName = groupName
                    )

                    // Sent without a completion callback, so delivery of the announcement is not
                    // tracked anywhere.
                    webRTCEngine.sendEnvelope(envelope, recipientDiscoveryId)
                } catch (e: Exception) {
                    Log.e(TAG, "Error broadcasting group created to $recipientPhone", e)
                }
            }
        }
    }

    // Notify connected members when a group is modified (members, admins, permissions)
    fun announceGroupUpdate(chat: Chat, updateType: String = "GROUP_UPDATE") {
        scope.launch {
            // Same fixed fallback sender phone as the other announcements when none is stored.
            val selfPhone = getMyPhoneNumber().ifBlank { "+15550100001" }
            val groupId = chat.id
            val groupName = chat.groupName ?: "Group"

            val payloadJson = JSONObject()
            // The action is always GROUP_UPDATE. updateType carries the specific change, and the
            // receiver checks it against member permissions.
            payloadJson.put("action", "GROUP_UPDATE")
            payloadJson.put("updateType", updateType)
            payloadJson.put("groupId", groupId)
            payloadJson.put("groupName", groupName)
            payloadJson.put("description", chat.groupInfo?.description ?: "")
            payloadJson.put("iconUrl", chat.groupInfo?.iconUrl ?: "")
            // When groupInfo is null these values are null, and JSONObject.put with null drops the
            // key. The receiver then reads "", valueOf fails, and that permission arrives as null.
            payloadJson.put("editInfoPermission", chat.groupInfo?.editInfoPermission?.name)
            payloadJson.put("sendMessagesPermission", chat.groupInfo?.sendMessagesPermission?.name)
            payloadJson.put("addMembersPermission", chat.groupInfo?.addMembersPermission?.name)

            // Full member list, built as in announceGroupCreated. The receiver replaces the stored
            // list with it when it is non-empty.
            val membersArray = org.json.JSONArray()
            chat.groupInfo?.members?.forEach { member ->
                val mObj = JSONObject()
                // Our own entry goes out under our phone and name: "me" and "You" would name the receiver.
                mObj.put("userId", if (member.userId == "me") selfPhone else member.userId)
                mObj.put("name", if (member.userId == "me") myName else member.name)
                val phone = member.phoneNumber.ifBlank { if (member.userId == "me") selfPhone else "" }
                mObj.put("phone", phone)
                mObj.put("role", member.role.name)
                member.customTag?.let { mObj.put("tag", it) }
                membersArray.put(mObj)
            }
            payloadJson.put("members", membersArray)

            val adminsArray = org.json.JSONArray()
            // Admin entries go out exactly as stored, not normalized. The receiver normalizes them
            // only when comparing.
            chat.groupAdmins.forEach { adminsArray.put(it) }
            payloadJson.put("admins", adminsArray)

            val payload = payloadJson.toString()

            // Recipient Target Phones
            val recipients = mutableSetOf<String>()
            // Same recipient rule as the group announcement: normalized, deduplicated, and never
            // ourselves.
            chat.groupInfo?.members?.forEach { member ->
                val norm = CryptoManager.normalizePhoneNumber(member.phoneNumber)
                if (norm.isNotBlank() && norm != "Me" && norm != selfPhone && member.userId != "me") {
                    recipients.add(norm)
                }
            }

            for (recipientPhone in recipients) {
                try {
                    val recipientDiscoveryId = CryptoManager.derivePhoneDiscoveryId(recipientPhone)
                    val pairingKey = CryptoManager.derivePairingSecretKey(selfPhone, recipientPhone)
                    val enc = CryptoManager.encryptMessage(payload, pairingKey)

                    val envelope = P2PEnvelope(
                        messageId = "grpUpd_${UUID.randomUUID()}_${System.currentTimeMillis()}",
                        conversationId = groupId,
                        senderDeviceId = myDeviceId,
                        senderPhone = selfPhone,
                        senderName = myName,
                        senderAvatar = myAvatar,
                        receiverPhoneHash = recipientDiscoveryId,
                        timestamp = System.currentTimeMillis(),
                        messageType = P2PMessageType.GROUP_UPDATE,
                        ivBase64 = enc.ivBase64,
                        encryptedPayloadBase64 = enc.cipherTextBase64,
                        senderPublicKeyBase64 = myPublicKeyBase64,
                        groupId = groupId,
                        groupName = groupName
                    )

                    // No delivery callback; an update that fails to send is not retried here.
                    webRTCEngine.sendEnvelope(envelope, recipientDiscoveryId)
                } catch (e: Exception) {
                    Log.e(TAG, "Error broadcasting group update to $recipientPhone", e)
                }
            }
        }
    }

    // Notify remote activity when a group member is removed
    fun announceMemberRemoved(
        chat: Chat,
        removedPhone: String,
        removedName: String
    ) {
        scope.launch {
            // Falls back to the same fixed phone string when no identity is stored.
            val selfPhone = getMyPhoneNumber().ifBlank { "+15550100001" }
            val groupId = chat.id
            val groupName = chat.groupName ?: "Group"

            val payloadJson = JSONObject()
            payloadJson.put("action", "GROUP_UPDATE")
            payloadJson.put("updateType", "MEMBER_REMOVED")
            payloadJson.put("groupId", groupId)
            payloadJson.put("groupName", groupName)
            // The receiver shows this name and phone as the one who removed the member. It reads
            // adminPhone when applying the removal.
            payloadJson.put("adminName", myName)
            payloadJson.put("adminPhone", selfPhone)
            // Phone as passed by the caller. The receiver compares it in normalized form to decide
            // whether it was itself removed.
            payloadJson.put("removedPhone", removedPhone)
            payloadJson.put("removedName", removedName)

            val payload = payloadJson.toString()

            // Recipient Target Phones
            val recipients = mutableSetOf<String>()
            // Remaining members receive the removal through the same normalized, self-excluding
            // recipient set.
            chat.groupInfo?.members?.forEach { member ->
                val norm = CryptoManager.normalizePhoneNumber(member.phoneNumber)
                if (norm.isNotBlank() && norm != "Me" && norm != selfPhone && member.userId != "me") {
                    recipients.add(norm)
                }
            }
            // Also alert the removed user if they are online!
            recipients.add(removedPhone)

            for (recipientPhone in recipients) {
                try {
                    val recipientDiscoveryId = CryptoManager.derivePhoneDiscoveryId(recipientPhone)
                    // Key derived with the removed phone exactly as it is in the set.
                    val pairingKey = CryptoManager.derivePairingSecretKey(selfPhone, recipientPhone)
                    val enc = CryptoManager.encryptMessage(payload, pairingKey)

                    val envelope = P2PEnvelope(
                        messageId = "grpUpd_${UUID.randomUUID()}_${System.currentTimeMillis()}",
                        conversationId = groupId,
                        senderDeviceId = myDeviceId,
                        senderPhone = selfPhone,
                        senderName = myName,
                        senderAvatar = myAvatar,
                        receiverPhoneHash = recipientDiscoveryId,
                        timestamp = System.currentTimeMillis(),
                        messageType = P2PMessageType.GROUP_UPDATE,
                        ivBase64 = enc.ivBase64,
                        encryptedPayloadBase64 = enc.cipherTextBase64,
                        senderPublicKeyBase64 = myPublicKeyBase64,
                        groupId = groupId,
                        groupName = groupName
                    )

                    // Each send is independent; a thrown error skips only that recipient.
                    webRTCEngine.sendEnvelope(envelope, recipientDiscoveryId)
                } catch (e: Exception) {
                    Log.e(TAG, "Error broadcasting removal update to $recipientPhone", e)
                }
            }
        }
    }

    /**
     * Encrypts a message payload and sends it to the peer or to every group member over WebRTC.
     */
    fun sendEncryptedMessage(
        chatId: String,
        message: Message,
        peerPhoneNumber: String,
        peerPublicKeyBase64: String? = null
    ) {
        scope.launch {
            try {
                // A missing chat makes isGroup false, so the message takes the direct path using
                // peerPhoneNumber.
                val chat = localStore.chatsState.value.find { it.id == chatId }
                val isGroup = chat?.isGroup == true

                // Build the custom JSON text payload containing content + rich fields
                val payloadJson = JSONObject()
                // The message id goes in the payload, but the receiver takes the id from the
                // envelope's messageId, which carries the same value.
                payloadJson.put("id", message.id)
                payloadJson.put("text", message.text)
                payloadJson.put("type", message.type.name)
                
                // Group fields in the payload let the receiver file the message under the group
                // even when envelope group fields are missing.
                if (isGroup) {
                    payloadJson.put("groupId", chatId)
                    payloadJson.put("groupName", chat?.groupName ?: "Group")
                    payloadJson.put("senderName", myName)
                }
                
                // Optional fields are added only when present. The receiver reads absent numeric
                // fields as 0 and turns them into null.
                message.mediaUrl?.let { payloadJson.put("mediaUrl", it) }
                message.voiceDurationSeconds?.let { payloadJson.put("voiceDuration", it) }
                message.disappearingTimerSeconds?.let { payloadJson.put("timer", it) }

                // Attach the file bytes as base64 when they are under 12 MiB
                val mediaUrl = message.mediaUrl
                if (!mediaUrl.isNullOrBlank()) {
                    try {
                        var fileBytes: ByteArray? = null
                        if (!mediaUrl.startsWith("content://")) {
                            val file = java.io.File(mediaUrl)
                            if (file.exists()) {
                                fileBytes = file.readBytes()
                            }
                        } else {
                            val uri = android.net.Uri.parse(mediaUrl)
                            // openInputStream can return null, and the stream is closed by use
                            // after reading.
                            appContext.contentResolver.openInputStream(uri)?.use { inputStream ->
                                fileBytes = inputStream.readBytes()
                            }
                        }
                        // Limit is 12 * 1024 * 1024 = 12,582,912 bytes. A 5 MB image is inlined as
                        // base64, while a 13 MB file is sent without fileData and the receiver
                        // gets only mediaUrl.
                        if (fileBytes != null && fileBytes!!.size < 12 * 1024 * 1024) {
                            // NO_WRAP keeps the base64 on one line inside the JSON string. The
                            // receiver decodes it with DEFAULT flags.
                            val base64 = android.util.Base64.encodeToString(fileBytes, android.util.Base64.NO_WRAP)
                            payloadJson.put("fileData", base64)
                            // The message text doubles as the file name, or "attachment" when the
                            // text is blank. The receiver keeps only the last path segment.
                            payloadJson.put("fileName", if (message.text.isNotBlank()) message.text else "attachment")
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Quote data travels as id, sender name and text, which the receiver turns into a
                // QuotedMessage.
                message.replyTo?.let { reply ->
                    val rJson = JSONObject()
                    rJson.put("id", reply.id)
                    rJson.put("senderName", reply.senderName)
                    rJson.put("text", reply.text)
                    payloadJson.put("replyTo", rJson)
                }
                // Poll options include current vote lists, so the receiver sees existing votes.
                message.pollData?.let { poll ->
                    val pJson = JSONObject()
                    pJson.put("question", poll.question)
                    pJson.put("allowMultiple", poll.allowMultiple)
                    val optionsArr = org.json.JSONArray()
                    poll.options.forEach { opt ->
                        val oJson = JSONObject()
                        oJson.put("id", opt.id)
                        oJson.put("text", opt.text)
                        val votesArr = org.json.JSONArray()
                        opt.votes.forEach { votesArr.put(it) }
                        oJson.put("votes", votesArr)
                        optionsArr.put(oJson)
                    }
                    pJson.put("options", optionsArr)
                    payloadJson.put("poll", pJson)
                }
                // Coordinates are sent as JSON numbers. The receiver defaults a missing one to
                // 0.0.
                message.locationData?.let { loc ->
                    val lJson = JSONObject()
                    lJson.put("lat", loc.latitude)
                    lJson.put("lng", loc.longitude)
                    lJson.put("placeName", loc.placeName)
                    lJson.put("address", loc.address)
                    payloadJson.put("location", lJson)
                }
                message.contactData?.let { contact ->
                    val cJson = JSONObject()
                    cJson.put("name", contact.name)
                    cJson.put("phone", contact.phoneNumber)
                    payloadJson.put("contact", cJson)
                }

                // One plaintext is shared by all recipients; only the key and the output of
                // encryptMessage differ.
                val payloadStr = payloadJson.toString()

                // Convert MessageType to P2PMessageType
                val p2pType = when (message.type) {
                    MessageType.IMAGE -> P2PMessageType.IMAGE
                    MessageType.VOICE -> P2PMessageType.VOICE
                    MessageType.FILE -> P2PMessageType.DOCUMENT
                    MessageType.LOCATION -> P2PMessageType.LOCATION
                    MessageType.CONTACT -> P2PMessageType.CONTACT
                    MessageType.POLL -> P2PMessageType.POLL
                    MessageType.EVENT -> P2PMessageType.EVENT
                    MessageType.STICKER -> P2PMessageType.STICKER
                    else -> P2PMessageType.TEXT
                }

                // Self phone, with a fallback when no identity is stored
                val myPhone = getMyPhoneNumber().ifBlank { "+15550100001" }

                if (isGroup) {
                    val myNormalized = CryptoManager.normalizePhoneNumber(myPhone)

                    // Check that the sender is a member of the group
                    if (chat != null) {
                        // Counts as a member through a "me" entry, a literal "Me" phone, or a
                        // normalized phone equal to ours. With no groupInfo at all, the elvis
                        // default treats us as a member.
                        val isMember = chat.groupInfo?.members?.any { mem ->
                            mem.userId == "me" || mem.phoneNumber == "Me" ||
                            (mem.phoneNumber.isNotBlank() && CryptoManager.normalizePhoneNumber(mem.phoneNumber) == myNormalized)
                        } ?: true

                        // A user no longer in the group sends nothing, and the message status is
                        // left unchanged.
                        if (!isMember) {
                            Log.w(TAG, "sendEncryptedMessage: user is not a participant of group $chatId, aborting send.")
                            return@launch
                        }
                    }

                    // Group chat: Send to all active members
                    val members = chat?.groupInfo?.members ?: emptyList()
                    val sentTo = mutableSetOf<String>()

                    val selfNormalized = CryptoManager.normalizePhoneNumber(myPhone)

                    // Every member except ourselves and blank phones; the set keeps one entry per
                    // normalized phone.
                    members.forEach { member ->
                        val targetPhone = CryptoManager.normalizePhoneNumber(member.phoneNumber)
                        if (targetPhone.isNotBlank() && targetPhone != "Me" && targetPhone != selfNormalized && targetPhone != myPhone && member.userId != "me") {
                            sentTo.add(targetPhone)
                        }
                    }

                    // Also add group admins to sentTo
                    chat?.groupAdmins?.forEach { admin ->
                        val adminNorm = CryptoManager.normalizePhoneNumber(admin)
                        if (adminNorm.isNotBlank() && adminNorm != "me" && adminNorm != selfNormalized && adminNorm != myPhone) {
                            if (members.any { CryptoManager.normalizePhoneNumber(it.phoneNumber) == adminNorm }) {
                                sentTo.add(adminNorm)
                            }
                        }
                    }

                    for (receiverPhone in sentTo) {
                        try {
                            val receiverDiscoveryId = CryptoManager.derivePhoneDiscoveryId(receiverPhone)
                            // Per-recipient pairing key with our phone first. The receiver's first
                            // strategy derives it with the phones swapped.
                            val pairingAes = CryptoManager.derivePairingSecretKey(myPhone, receiverPhone)

                            val encrypted = CryptoManager.encryptMessage(payloadStr, pairingAes)

                            // Envelope messageId equals the local message id, so receipts from
                            // every member point back at this message.
                            val envelope = P2PEnvelope(
                                version = 2,
                                messageId = message.id,
                                conversationId = chatId,
                                senderDeviceId = myDeviceId,
                                senderPhone = myPhone,
                                senderName = myName,
                                senderAvatar = myAvatar,
                                receiverPhoneHash = receiverDiscoveryId,
                                timestamp = System.currentTimeMillis(),
                                messageType = p2pType,
                                ivBase64 = encrypted.ivBase64,
                                encryptedPayloadBase64 = encrypted.cipherTextBase64,
                                senderPublicKeyBase64 = myPublicKeyBase64,
                                groupId = chatId,
                                groupName = chat?.groupName ?: "Group"
                            )

                            // Dispatch envelope to the member
                            webRTCEngine.sendEnvelope(envelope, receiverDiscoveryId) { sent ->
                                if (sent) {
                                    localStore.updateMessageStatus(message.id, MessageStatus.SENT)
                                }
                            }
                        } catch (e: Exception) {
                            // An exception for one member is logged and the remaining members are
                            // still attempted.
                            Log.e(TAG, "Error sending group message to $receiverPhone", e)
                        }
                    }
                } else {
                    // Direct chat message
                    val targetPhone = CryptoManager.normalizePhoneNumber(peerPhoneNumber)
                    val receiverDiscoveryId = CryptoManager.derivePhoneDiscoveryId(targetPhone)

                    val pairingAes = CryptoManager.derivePairingSecretKey(myPhone, targetPhone)

                    val encrypted = CryptoManager.encryptMessage(payloadStr, pairingAes)

                    val envelope = P2PEnvelope(
                        version = 2,
                        messageId = message.id,
                        conversationId = chatId,
                        senderDeviceId = myDeviceId,
                        senderPhone = myPhone,
                        senderName = myName,
                        senderAvatar = myAvatar,
                        receiverPhoneHash = receiverDiscoveryId,
                        timestamp = System.currentTimeMillis(),
                        messageType = p2pType,
                        ivBase64 = encrypted.ivBase64,
                        encryptedPayloadBase64 = encrypted.cipherTextBase64,
                        senderPublicKeyBase64 = myPublicKeyBase64,
                        groupId = null,
                        groupName = null
                    )

                    // Dispatch message to remote peer!
                    webRTCEngine.sendEnvelope(envelope, receiverDiscoveryId) { sent ->
                        if (sent) {
                            localStore.updateMessageStatus(message.id, MessageStatus.SENT)
                            Log.d(TAG, "Sent direct encrypted message ${message.id} to $targetPhone ($receiverDiscoveryId)")
                        } else {
                            localStore.updateMessageStatus(message.id, MessageStatus.PENDING_OUTBOX)
                            Log.d(TAG, "Queued message ${message.id} for delivery upon reconnect")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error sending encrypted envelope", e)
                localStore.updateMessageStatus(message.id, MessageStatus.PENDING_OUTBOX)
            }
        }
    }

    fun broadcastDeleteMessage(chatId: String, messageId: String) {
        scope.launch {
            try {
                val chat = localStore.chatsState.value.find { it.id == chatId }
                val isGroup = chat?.isGroup == true
                // Falls back to the same fixed phone string as the other send paths.
                val selfPhone = getMyPhoneNumber().ifBlank { "+15550100001" }

                // Receivers recognize the DELETE_FOR_EVERYONE action even when the envelope type
                // is not MESSAGE_REVOKE.
                val payloadJson = JSONObject()
                payloadJson.put("action", "DELETE_FOR_EVERYONE")
                payloadJson.put("messageId", messageId)
                payloadJson.put("chatId", chatId)
                val payloadStr = payloadJson.toString()

                if (isGroup) {
                    // Every member other than our "me" entry with a non-blank phone. Unlike
                    // message sends, there is no dedup set, and groupAdmins is not consulted.
                    val members = chat?.groupInfo?.members?.filter { it.userId != "me" && it.phoneNumber.isNotBlank() } ?: emptyList()
                    // No per-member try here, so an exception for one member ends the loop and
                    // goes to the outer catch.
                    for (mem in members) {
                        val targetPhone = CryptoManager.normalizePhoneNumber(mem.phoneNumber)
                        val receiverDiscoveryId = CryptoManager.derivePhoneDiscoveryId(targetPhone)
                        val pairingAes = CryptoManager.derivePairingSecretKey(selfPhone, targetPhone)
                        val encrypted = CryptoManager.encryptMessage(payloadStr, pairingAes)

                        val envelope = P2PEnvelope(
                            version = 2,
                            messageId = "del_${UUID.randomUUID()}",
                            conversationId = chatId,
                            senderDeviceId = myDeviceId,
                            senderPhone = selfPhone,
                            senderName = myName,
                            receiverPhoneHash = receiverDiscoveryId,
                            timestamp = System.currentTimeMillis(),
                            messageType = P2PMessageType.MESSAGE_REVOKE,
                            ivBase64 = encrypted.ivBase64,
                            encryptedPayloadBase64 = encrypted.cipherTextBase64,
                            ackMessageId = messageId,
                            groupId = chatId
                        )
                        webRTCEngine.sendEnvelope(envelope, receiverDiscoveryId)
                    }
                } else {
                    // Direct target is the peer's phone, or the chat id itself when the chat is
                    // not found locally.
                    val targetPhone = CryptoManager.normalizePhoneNumber(chat?.peerUser?.phoneNumber ?: chatId)
                    val receiverDiscoveryId = CryptoManager.derivePhoneDiscoveryId(targetPhone)
                    val pairingAes = CryptoManager.derivePairingSecretKey(selfPhone, targetPhone)
                    val encrypted = CryptoManager.encryptMessage(payloadStr, pairingAes)

                    val envelope = P2PEnvelope(
                        version = 2,
                        messageId = "del_${UUID.randomUUID()}",
                        conversationId = chatId,
                        senderDeviceId = myDeviceId,
                        senderPhone = selfPhone,
                        senderName = myName,
                        receiverPhoneHash = receiverDiscoveryId,
                        timestamp = System.currentTimeMillis(),
                        messageType = P2PMessageType.MESSAGE_REVOKE,
                        ivBase64 = encrypted.ivBase64,
                        encryptedPayloadBase64 = encrypted.cipherTextBase64,
                        ackMessageId = messageId
                    )
                    webRTCEngine.sendEnvelope(envelope, receiverDiscoveryId)
                }
                // Logged after dispatch is requested, not after delivery.
                Log.d(TAG, "Broadcast delete for everyone for message $messageId in chat $chatId")
            } catch (e: Exception) {
                Log.e(TAG, "Error broadcasting delete for everyone", e)
            }
        }
    }

    fun broadcastReaction(chatId: String, messageId: String, emoji: String) {
        scope.launch {
            try {
                val chat = localStore.chatsState.value.find { it.id == chatId }
                val isGroup = chat?.isGroup == true
                val selfPhone = getMyPhoneNumber().ifBlank { "+15550100001" }

                // senderPhone is included because the receiver records the reaction under the
                // payload's senderPhone ahead of the envelope's.
                val payloadJson = JSONObject()
                payloadJson.put("action", "REACTION")
                payloadJson.put("messageId", messageId)
                payloadJson.put("chatId", chatId)
                payloadJson.put("emoji", emoji)
                payloadJson.put("senderPhone", selfPhone)
                val payloadStr = payloadJson.toString()

                if (isGroup) {
                    // Same member selection as delete: everyone but our "me" entry, blank phones
                    // excluded.
                    val members = chat?.groupInfo?.members?.filter { it.userId != "me" && it.phoneNumber.isNotBlank() } ?: emptyList()
                    // A failure for one member ends the loop and is caught by the outer handler.
                    for (mem in members) {
                        val targetPhone = CryptoManager.normalizePhoneNumber(mem.phoneNumber)
                        val receiverDiscoveryId = CryptoManager.derivePhoneDiscoveryId(targetPhone)
                        val pairingAes = CryptoManager.derivePairingSecretKey(selfPhone, targetPhone)
                        val encrypted = CryptoManager.encryptMessage(payloadStr, pairingAes)

                        val envelope = P2PEnvelope(
                            version = 2,
                            messageId = "react_${UUID.randomUUID()}",
                            conversationId = chatId,
                            senderDeviceId = myDeviceId,
                            senderPhone = selfPhone,
                            senderName = myName,
                            receiverPhoneHash = receiverDiscoveryId,
                            timestamp = System.currentTimeMillis(),
                            messageType = P2PMessageType.REACTION,
                            ivBase64 = encrypted.ivBase64,
                            encryptedPayloadBase64 = encrypted.cipherTextBase64,
                            ackMessageId = messageId,
                            groupId = chatId
                        )
                        webRTCEngine.sendEnvelope(envelope, receiverDiscoveryId)
                    }
                } else {
                    // Falls back to chatId as the phone when the chat is missing or has no peer.
                    val targetPhone = CryptoManager.normalizePhoneNumber(chat?.peerUser?.phoneNumber ?: chatId)
                    val receiverDiscoveryId = CryptoManager.derivePhoneDiscoveryId(targetPhone)
                    val pairingAes = CryptoManager.derivePairingSecretKey(selfPhone, targetPhone)
                    val encrypted = CryptoManager.encryptMessage(payloadStr, pairingAes)

                    val envelope = P2PEnvelope(
                        version = 2,
                        messageId = "react_${UUID.randomUUID()}",
                        conversationId = chatId,
                        senderDeviceId = myDeviceId,
                        senderPhone = selfPhone,
                        senderName = myName,
                        receiverPhoneHash = receiverDiscoveryId,
                        timestamp = System.currentTimeMillis(),
                        messageType = P2PMessageType.REACTION,
                        ivBase64 = encrypted.ivBase64,
                        encryptedPayloadBase64 = encrypted.cipherTextBase64,
                        ackMessageId = messageId
                    )
                    // Direct reactions carry no groupId, so the receiver files them under our
                    // normalized phone.
                    webRTCEngine.sendEnvelope(envelope, receiverDiscoveryId)
                }
                Log.d(TAG, "Broadcast reaction $emoji for message $messageId in chat $chatId")
            } catch (e: Exception) {
                Log.e(TAG, "Error broadcasting reaction", e)
            }
        }
    }

    fun sendReadReceiptsForChat(chatId: String) {
        scope.launch {
            try {
                // Requires the chat to exist; the peer phone is needed as a fallback sender.
                val chat = localStore.chatsState.value.find { it.id == chatId } ?: return@launch
                // Uses the current snapshot of the chat's message flow, not a fresh query.
                val messages = localStore.getMessagesFlow(chatId).value
                // Incoming messages not yet READ. One receipt envelope is sent per message, so ten
                // unread messages produce ten envelopes.
                val unreadIncoming = messages.filter { !it.isFromMe && it.status != MessageStatus.READ }
                if (unreadIncoming.isEmpty()) return@launch

                val selfPhone = getMyPhoneNumber().ifBlank { "+15550100001" }
                
                unreadIncoming.forEach { msg ->
                    val senderId = msg.senderId.ifBlank { chat.peerUser.phoneNumber }
                    if (senderId.isNotBlank() && senderId != "me") {
                        val targetPhone = CryptoManager.normalizePhoneNumber(senderId)
                        val receiverDiscoveryId = CryptoManager.derivePhoneDiscoveryId(targetPhone)
                        val pairingAes = CryptoManager.derivePairingSecretKey(selfPhone, targetPhone)
                        // The constant text is encrypted only to prove the key. The receiver
                        // ignores the plaintext and reads ackMessageId.
                        val readPayload = "READ_ACK"
                        val encrypted = CryptoManager.encryptMessage(readPayload, pairingAes)

                        val envelope = P2PEnvelope(
                            version = 2,
                            messageId = "read_${UUID.randomUUID()}",
                            conversationId = chatId,
                            senderDeviceId = myDeviceId,
                            senderPhone = selfPhone,
                            senderName = myName,
                            receiverPhoneHash = receiverDiscoveryId,
                            timestamp = System.currentTimeMillis(),
                            messageType = P2PMessageType.READ_RECEIPT,
                            ivBase64 = encrypted.ivBase64,
                            encryptedPayloadBase64 = encrypted.cipherTextBase64,
                            ackMessageId = msg.id
                        )
                        // Local message statuses are not changed by this method.
                        webRTCEngine.sendEnvelope(envelope, receiverDiscoveryId)
                    }
                }
                Log.d(TAG, "Sent read receipts for ${unreadIncoming.size} messages in chat $chatId")
            } catch (e: Exception) {
                Log.e(TAG, "Error sending read receipts", e)
            }
        }
    }

    /**
     * Sends an acknowledgement packet confirming receipt.
     */
    fun sendDeliveryAck(messageId: String, peerPhoneNumber: String) {
        scope.launch {
            try {
                // Falls back to the same fixed phone string when no identity is stored.
                val myPhone = getMyPhoneNumber().ifBlank { "+15550100001" }
                val targetPhone = CryptoManager.normalizePhoneNumber(peerPhoneNumber)
                val peerDiscoveryId = CryptoManager.derivePhoneDiscoveryId(targetPhone)

                // Wrap ACK payload in AES encryption
                val pairingAes = CryptoManager.derivePairingSecretKey(myPhone, targetPhone)
                // The constant content is never parsed. The receiver returns as soon as decryption
                // succeeds and marks ackMessageId DELIVERED.
                val payloadStr = "DELIVERED_ACK"
                val encrypted = CryptoManager.encryptMessage(payloadStr, pairingAes)

                val ackEnvelope = P2PEnvelope(
                    messageId = "ack_${UUID.randomUUID()}",
                    conversationId = "ack_chat",
                    senderDeviceId = myDeviceId,
                    senderPhone = myPhone,
                    senderName = myName,
                    senderAvatar = myAvatar,
                    receiverPhoneHash = peerDiscoveryId,
                    timestamp = System.currentTimeMillis(),
                    messageType = P2PMessageType.DELIVERY_RECEIPT,
                    ivBase64 = encrypted.ivBase64,
                    encryptedPayloadBase64 = encrypted.cipherTextBase64,
                    ackMessageId = messageId
                )

                // No callback and no retry, so a lost ack leaves the sender's message short of
                // DELIVERED.
                webRTCEngine.sendEnvelope(ackEnvelope, peerDiscoveryId)
            } catch (e: Exception) {
                Log.e(TAG, "Error sending delivery ack for $messageId", e)
            }
        }
    }

    /**
     * Sends an individual chunk acknowledgement packet confirming receipt of a specific chunk.
     */
    fun sendChunkAck(senderPhone: String, ack: com.brisavo.app.data.p2p.stream.ChunkAckPacket) {
        // Returns before launching when the sender is unknown, since no key or hash can be
        // derived.
        if (senderPhone.isBlank()) return
        scope.launch {
            try {
                val myPhone = getMyPhoneNumber().ifBlank { "+15550100001" }
                val targetPhone = CryptoManager.normalizePhoneNumber(senderPhone)
                val peerDiscoveryId = CryptoManager.derivePhoneDiscoveryId(targetPhone)
                
                // Package ack as a small JSON message
                val payloadJson = JSONObject()
                // Nested under the "chunkAck" key, which handleIncomingEnvelope checks before any
                // message parsing.
                payloadJson.put("chunkAck", JSONObject(ack.toJson()))
                val payloadStr = payloadJson.toString()
                
                // Encrypt ack
                val pairingAes = CryptoManager.derivePairingSecretKey(myPhone, targetPhone)
                val encrypted = CryptoManager.encryptMessage(payloadStr, pairingAes)
                
                // No sender public key is attached, so the receiver can use only the pairing-key
                // strategies.
                val ackEnvelope = P2PEnvelope(
                    messageId = "chack_${UUID.randomUUID()}",
                    conversationId = "chunk_ack",
                    senderDeviceId = myDeviceId,
                    senderPhone = myPhone,
                    senderName = myName,
                    senderAvatar = myAvatar,
                    receiverPhoneHash = peerDiscoveryId,
                    timestamp = System.currentTimeMillis(),
                    messageType = P2PMessageType.TEXT,
                    ivBase64 = encrypted.ivBase64,
                    encryptedPayloadBase64 = encrypted.cipherTextBase64
                )
                
                webRTCEngine.sendEnvelope(ackEnvelope, peerDiscoveryId)
            } catch (e: Exception) {
                Log.e(TAG, "Error sending chunk ack for ${ack.chunkIndex} to $senderPhone", e)
            }
        }
    }

    /**
     * Processes an incoming envelope, storing its payload locally
     * and sending an ACK.
     */
    internal fun handleIncomingEnvelope(envelope: P2PEnvelope) {
        scope.launch {
            // Ignore duplicate envelopes before decryption
            if (!processedMessageIds.add(envelope.messageId)) {
                return@launch
            }

            // Resolve own phone number for key derivation
            var myPhone = getMyPhoneNumber()
            if (myPhone.isBlank()) {
                val prefs = appContext.getSharedPreferences("brisavo_auth_prefs", Context.MODE_PRIVATE)
                myPhone = prefs.getString("phone_number", "") ?: ""
                if (!myPhone.isNullOrBlank()) {
                    myPhone = CryptoManager.normalizePhoneNumber(myPhone)
                } else {
                    // With no phone anywhere, a fixed fallback string is used only for key
                    // derivation.
                    myPhone = "+15550100002"
                }
            }
            // A blank sender phone gets a fixed fallback string. The message is then filed under
            // that value.
            val senderPhone = if (!envelope.senderPhone.isNullOrBlank()) {
                envelope.senderPhone
            } else {
                "+15550100001"
            }
            
            // Stays null until one strategy decrypts. Each strategy runs only when every earlier
            // one has failed.
            var plaintext: String? = null

            // Strategy 1: Try symmetric key derivation with myPhone
            if (myPhone.isNotBlank() && senderPhone.isNotBlank()) {
                // The sender encrypted with derivePairingSecretKey(its phone, our phone). This
                // call passes ours first, so it succeeds when the derivation gives the same key
                // for both orders.
                val pairingAes = CryptoManager.derivePairingSecretKey(myPhone, senderPhone)
                // decryptMessage yields null rather than throwing here; the null is what moves
                // control on to the next strategy.
                plaintext = CryptoManager.decryptMessage(
                    envelope.encryptedPayloadBase64,
                    envelope.ivBase64,
                    pairingAes
                )
            }

            // Strategy 2: Try importing sender's public key and deriving a shared key
            if (plaintext == null) {
                // Uses the sender's public key from the envelope with our own key pair. Only
                // envelopes that carry a key reach this strategy.
                val senderPub = envelope.senderPublicKeyBase64
                if (!senderPub.isNullOrBlank()) {
                    try {
                        val senderPublicKey = CryptoManager.importPublicKey(senderPub)
                        val sharedAes = CryptoManager.deriveSharedAesKey(senderPublicKey)
                        plaintext = CryptoManager.decryptMessage(
                            envelope.encryptedPayloadBase64,
                            envelope.ivBase64,
                            sharedAes
                        )
                    } catch (ex: Exception) {
                        // Ignore
                    }
                }
            }

            // Strategy 3: Try pairing key with the "+91" prefix and plus sign stripped from both phones
            if (plaintext == null && myPhone.isNotBlank() && senderPhone.isNotBlank()) {
                try {
                    val pairingAes =
                        CryptoManager.derivePairingSecretKey(
                            myPhone.replace("+91", "").replace("+", ""),
                            senderPhone.replace("+91", "").replace("+", "")
                        )
                    plaintext = CryptoManager.decryptMessage(
                        envelope.encryptedPayloadBase64,
                        envelope.ivBase64,
                        pairingAes
                    )
                } catch (ex: Exception) {
                    // Ignore
                }
            }

            // When every strategy fails the envelope is dropped, and no ack is sent.
            if (plaintext == null) {
                Log.e(TAG, "Failed decrypting message payload from $senderPhone (myPhone: $myPhone)")
                return@launch
            }

            // Handle different system-level control packets
            if (envelope.messageType == P2PMessageType.DELIVERY_RECEIPT) {
                envelope.ackMessageId?.let { ackedId ->
                    localStore.updateMessageStatus(ackedId, MessageStatus.DELIVERED)
                }
                return@launch
            }
            if (envelope.messageType == P2PMessageType.READ_RECEIPT) {
                envelope.ackMessageId?.let { ackedId ->
                    localStore.updateMessageStatus(ackedId, MessageStatus.READ)
                }
                return@launch
            }

            // Parse the payload JSON
            try {
                // Any non-JSON payload throws here, and the outer catch logs and drops it.
                val payloadJson = JSONObject(plaintext)

                // Handle "DELETE_FOR_EVERYONE", "MESSAGE_REVOKE" system control message
                if (envelope.messageType == P2PMessageType.MESSAGE_REVOKE || payloadJson.optString("action") == "DELETE_FOR_EVERYONE") {
                    // Prefers the payload's messageId; the envelope's ackMessageId is the
                    // fallback.
                    val messageId = payloadJson.optString("messageId", envelope.ackMessageId ?: "")
                    // A one-to-one chat is named by the peer's phone on each side, so here it is the sender's.
                    val chatId = payloadJson.optString("chatId", envelope.conversationId).takeIf { envelope.groupId != null } ?: CryptoManager.normalizePhoneNumber(senderPhone)
                    // Only the author of a message deletes it for everyone.
                    val original = localStore.getMessagesFlow(chatId).value.find { it.id == messageId }
                    // Deletes only when the message exists here, is not ours, and its stored
                    // senderId matches the revoking phone once both are normalized. Anything else
                    // is ignored silently.
                    if (messageId.isNotBlank() && original != null && !original.isFromMe &&
                        CryptoManager.normalizePhoneNumber(original.senderId) == CryptoManager.normalizePhoneNumber(senderPhone)) {
                        localStore.deleteMessage(chatId, messageId, isRemoteDelete = true)
                        Log.d(TAG, "Processed remote delete for everyone: msgId=$messageId, chat=$chatId")
                    }
                    return@launch
                }

                // Handle "REACTION" json control message
                if (envelope.messageType == P2PMessageType.REACTION || payloadJson.optString("action") == "REACTION") {
                    // Message and chat are resolved exactly as in the revoke branch above.
                    val messageId = payloadJson.optString("messageId", envelope.ackMessageId ?: "")
                    val chatId = payloadJson.optString("chatId", envelope.conversationId).takeIf { envelope.groupId != null } ?: CryptoManager.normalizePhoneNumber(senderPhone)
                    val emoji = payloadJson.optString("emoji")
                    // Shadows the outer senderPhone inside this branch. The payload value wins
                    // when present, and the envelope sender is used otherwise.
                    val senderPhone = payloadJson.optString("senderPhone", senderPhone)
                    // Reactions without a target id or emoji are dropped.
                    if (messageId.isNotBlank() && emoji.isNotBlank()) {
                        // Toggle semantics: receiving the same emoji from the same phone a second
                        // time is passed to toggleReaction again.
                        localStore.toggleReaction(chatId, messageId, emoji, senderPhone)
                        Log.d(TAG, "Processed remote reaction: $emoji on msgId=$messageId from $senderPhone")
                    }
                    return@launch
                }

                // Handle "GROUP_INVITE" / GROUP CREATE
                if (envelope.messageType == P2PMessageType.GROUP_INVITE || payloadJson.optString("action") == "GROUP_CREATED") {
                    // Without any group id, a timestamp-based id is made up, so the group is
                    // stored under a new id.
                    val groupId = payloadJson.optString("groupId", envelope.groupId ?: "grp_${System.currentTimeMillis()}")
                    val groupName = payloadJson.optString("groupName", envelope.groupName ?: "New Group")
                    val description = payloadJson.optString("description", "")
                    val iconUrl = payloadJson.optString("iconUrl", "")
                    // Creator details default to the envelope sender when the payload omits them.
                    val creatorPhone = payloadJson.optString("creatorPhone", senderPhone)
                    val creatorName = payloadJson.optString("creatorName", envelope.senderName)
                    // A group already here is announced again when a member is added.
                    if (!senderMayChangeGroup(groupId, senderPhone) { it.addMembersPermission == GroupPermission.ALL_MEMBERS }) return@launch

                    val membersParsed = mutableListOf<GroupMember>()
                    val membersArr = payloadJson.optJSONArray("members")
                    if (membersArr != null) {
                        for (i in 0 until membersArr.length()) {
                            val mObj = membersArr.getJSONObject(i)
                            val phone = mObj.optString("phone", "")
                            // Reads as (phone matches ours) || (userId is "me"). Our entry from
                            // the sender's list becomes "me"/"You" locally, since the sender wrote
                            // our real phone.
                            val isMe = phone.isNotBlank() && CryptoManager.normalizePhoneNumber(phone) == storedPhoneNumber || mObj.optString("userId") == "me"
                            membersParsed.add(
                                GroupMember(
                                    userId = if (isMe) "me" else mObj.optString("userId", "user_$i"),
                                    name = if (isMe) "You" else mObj.optString("name", "Member"),
                                    phoneNumber = phone,
                                    role = try {
                                        // Unknown or misspelled roles fall back to MEMBER instead
                                        // of failing the whole invite.
                                        com.brisavo.app.data.models.GroupRole.valueOf(mObj.optString("role", "MEMBER"))
                                    } catch (e: Exception) {
                                        com.brisavo.app.data.models.GroupRole.MEMBER
                                    },
                                    customTag = mObj.optString("tag").takeIf { it.isNotBlank() }
                                )
                            )
                        }
                    } else {
                        // With no members array, a two-person group is built from the creator as
                        // OWNER and ourselves as MEMBER.
                        membersParsed.add(GroupMember(userId = "owner", name = creatorName, phoneNumber = creatorPhone, role = com.brisavo.app.data.models.GroupRole.OWNER))
                        membersParsed.add(GroupMember(userId = "me", name = "You", phoneNumber = storedPhoneNumber, role = com.brisavo.app.data.models.GroupRole.MEMBER))
                    }

                    // The returned chat's id is used for the notification, so tapping it opens the
                    // stored group.
                    val newChat = localStore.createOrReceiveGroup(
                        groupId = groupId,
                        groupName = groupName,
                        description = description,
                        iconUrl = iconUrl,
                        creatorPhone = creatorPhone,
                        creatorName = creatorName,
                        members = membersParsed
                    )

                    // Every accepted invite notifies, including a repeat announcement for a group
                    // already stored.
                    com.brisavo.app.notification.BrisavoNotificationManager.showIncomingMessageNotification(
                        context = appContext,
                        senderName = groupName,
                        senderPhone = creatorPhone,
                        messageText = "You were added to '$groupName' by $creatorName",
                        chatId = newChat.id
                    )
                    return@launch
                }

                // Handle "GROUP_UPDATE" system control message
                if (envelope.messageType == P2PMessageType.GROUP_UPDATE || payloadJson.optString("action") == "GROUP_UPDATE") {
                    val groupId = payloadJson.optString("groupId", envelope.groupId ?: "")
                    // Updates without a group id anywhere cannot be placed and are dropped.
                    if (groupId.isBlank()) return@launch
                    val groupName = payloadJson.optString("groupName", envelope.groupName ?: "Group")

                    val updateType = payloadJson.optString("updateType")
                    // Plain members may send INFO_UPDATED or MEMBER_ADDED only when the matching
                    // permission is ALL_MEMBERS, and TAG_UPDATED always. Any other type,
                    // MEMBER_REMOVED included, needs owner or admin. For a group not stored here
                    // the check always passes.
                    if (!senderMayChangeGroup(groupId, senderPhone) {
                            when (updateType) {
                                "INFO_UPDATED" -> it.editInfoPermission == GroupPermission.ALL_MEMBERS
                                "MEMBER_ADDED" -> it.addMembersPermission == GroupPermission.ALL_MEMBERS
                                "TAG_UPDATED" -> true // a member tags itself
                                else -> false
                            }
                        }) {
                        Log.w(TAG, "Dropping $updateType for $groupId from $senderPhone, who may not make it.")
                        return@launch
                    }
                    // The removedPhone key alone routes here too, whatever updateType says.
                    if (updateType == "MEMBER_REMOVED" || payloadJson.has("removedPhone")) {
                        val removedPhone = payloadJson.optString("removedPhone")
                        val removedName = payloadJson.optString("removedName", removedPhone)
                        // Display and phone of the remover default to the envelope sender, or
                        // "Admin" when the sender name is blank.
                        val adminName = payloadJson.optString("adminName", envelope.senderName.ifBlank { "Admin" })
                        val adminPhone = payloadJson.optString("adminPhone", senderPhone)

                        localStore.applyRemoteMemberRemoval(
                            groupId = groupId,
                            adminName = adminName,
                            adminPhone = adminPhone,
                            removedPhone = removedPhone,
                            removedName = removedName
                        )

                        // Alert local user if they are the removed member
                        val myNorm = CryptoManager.normalizePhoneNumber(myPhone)
                        val removedNorm = CryptoManager.normalizePhoneNumber(removedPhone)
                        if (myNorm.isNotBlank() && myNorm == removedNorm) {
                            com.brisavo.app.notification.BrisavoNotificationManager.showIncomingMessageNotification(
                                context = appContext,
                                senderName = groupName,
                                senderPhone = adminPhone,
                                messageText = "$adminName removed you from '$groupName'",
                                chatId = groupId
                            )
                        }
                        return@launch
                    }

                    // optString without a default returns "" for a missing key. Blank values
                    // become null in the store call below.
                    val description = payloadJson.optString("description")
                    val iconUrl = payloadJson.optString("iconUrl")
                    
                    val editInfoPermStr = payloadJson.optString("editInfoPermission")
                    // valueOf("") or an unknown name throws, which yields null for that
                    // permission.
                    val editInfoPerm = try { com.brisavo.app.data.models.GroupPermission.valueOf(editInfoPermStr) } catch (e: Exception) { null }
                    
                    val sendMsgPermStr = payloadJson.optString("sendMessagesPermission")
                    val sendMsgPerm = try { com.brisavo.app.data.models.GroupPermission.valueOf(sendMsgPermStr) } catch (e: Exception) { null }
                    
                    val addMemPermStr = payloadJson.optString("addMembersPermission")
                    val addMemPerm = try { com.brisavo.app.data.models.GroupPermission.valueOf(addMemPermStr) } catch (e: Exception) { null }

                    val membersParsed = mutableListOf<GroupMember>()
                    val membersArr = payloadJson.optJSONArray("members")
                    if (membersArr != null) {
                        for (i in 0 until membersArr.length()) {
                            val mObj = membersArr.getJSONObject(i)
                            val phone = mObj.optString("phone", "")
                            // Same mapping as the invite branch: an entry with our phone or a "me"
                            // userId becomes the local "me" entry.
                            val isMe = phone.isNotBlank() && CryptoManager.normalizePhoneNumber(phone) == storedPhoneNumber || mObj.optString("userId") == "me"
                            membersParsed.add(
                                GroupMember(
                                    userId = if (isMe) "me" else mObj.optString("userId", "user_$i"),
                                    name = if (isMe) "You" else mObj.optString("name", "Member"),
                                    phoneNumber = phone,
                                    role = try {
                                        com.brisavo.app.data.models.GroupRole.valueOf(mObj.optString("role", "MEMBER"))
                                    } catch (e: Exception) {
                                        com.brisavo.app.data.models.GroupRole.MEMBER
                                    },
                                    customTag = mObj.optString("tag").takeIf { it.isNotBlank() }
                                )
                            )
                        }
                    }

                    // Admin strings are kept exactly as sent; comparisons normalize them later.
                    val adminsParsed = mutableListOf<String>()
                    val adminsArr = payloadJson.optJSONArray("admins")
                    if (adminsArr != null) {
                        for (i in 0 until adminsArr.length()) {
                            adminsParsed.add(adminsArr.getString(i))
                        }
                    }

                    // Every blank string, empty list or unparsed permission is passed as null. An
                    // update carrying only permissions therefore sends null members and admins.
                    localStore.applyRemoteGroupUpdate(
                        groupId = groupId,
                        groupName = if (groupName.isNotBlank()) groupName else null,
                        description = if (description.isNotBlank()) description else null,
                        iconUrl = if (iconUrl.isNotBlank()) iconUrl else null,
                        editInfoPermission = editInfoPerm,
                        sendMessagesPermission = sendMsgPerm,
                        addMembersPermission = addMemPerm,
                        members = if (membersParsed.isNotEmpty()) membersParsed else null,
                        admins = if (adminsParsed.isNotEmpty()) adminsParsed else null
                    )

                    Log.d(TAG, "Applied Group Update for $groupId: sendPerm=$sendMsgPerm, editPerm=$editInfoPerm")
                    return@launch
                }

                // Either an envelope groupId or a payload groupId key marks the message as a group
                // message.
                val isGroup = envelope.groupId != null || payloadJson.has("groupId")

                // The envelope id becomes the stored id, the same one the sender used locally, so
                // receipts and revokes match it.
                val parsedId = envelope.messageId
                // Chunk acks stop here once passed to the transfer manager. A malformed ack is
                // logged and dropped.
                if (payloadJson.has("chunkAck")) {
                    try {
                        val chunkAckJson = payloadJson.getJSONObject("chunkAck")
                        val parsedAck = com.brisavo.app.data.p2p.stream.ChunkAckPacket.fromJson(chunkAckJson)
                        if (parsedAck != null) {
                            binaryChunkManager.onChunkAckReceived(parsedAck)
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                    return@launch
                }

                val parsedText = payloadJson.optString("text", "")
                val typeStr = payloadJson.optString("type", "TEXT")
                var parsedMediaUrl = payloadJson.optString("mediaUrl", "").takeIf { it.isNotBlank() }

                // Each chunk is acked straight away. Only the chunk that completes reassembly
                // continues, with the file path as mediaUrl; earlier chunks return without saving
                // a message.
                if (payloadJson.has("chunkTransfer")) {
                    try {
                        val chunkJson = payloadJson.getJSONObject("chunkTransfer")
                        val packet = com.brisavo.app.data.p2p.stream.BinaryChunkPacket.fromJson(chunkJson)
                        if (packet != null) {
                            // Process incoming binary chunk stream WITH acknowledgement hooks
                            val (finalFile, ackPacket) = binaryChunkManager.processIncomingChunkWithAck(packet)
                            
                            // Send chunk receipt acknowledgement immediately back to sender
                            sendChunkAck(envelope.senderPhone, ackPacket)
                            
                            if (finalFile != null) {
                                // Reassembly completed! Update parsedMediaUrl to the local file absolute path
                                parsedMediaUrl = finalFile.absolutePath
                            } else {
                                // Reassembly in progress! DO NOT save or display yet.
                                return@launch
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Write received binary attachment files sent inside JSON fileData
                if (payloadJson.has("fileData")) {
                    try {
                        val base64Str = payloadJson.getString("fileData")
                        // Keep only the last path segment of the remote file name
                        val fileName = java.io.File(payloadJson.optString("fileName", "attachment_${System.currentTimeMillis()}")).name
                        val fileBytes = android.util.Base64.decode(base64Str, android.util.Base64.DEFAULT)
                        // A millisecond timestamp prefix keeps files of the same name apart inside
                        // app-private files.
                        val receivedFile = java.io.File(appContext.filesDir, "received_${System.currentTimeMillis()}_$fileName")
                        receivedFile.writeBytes(fileBytes)
                        parsedMediaUrl = receivedFile.absolutePath
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                
                // Parse location, contact, poll payload details
                var parsedLocation: LocationData? = null
                val lObj = payloadJson.optJSONObject("location")
                if (lObj != null) {
                    // Missing fields get defaults, so a location with no coordinates lands at 0.0,
                    // 0.0.
                    parsedLocation = LocationData(
                        latitude = lObj.optDouble("lat", 0.0),
                        longitude = lObj.optDouble("lng", 0.0),
                        placeName = lObj.optString("placeName", "Location"),
                        address = lObj.optString("address", "")
                    )
                }

                var parsedContact: ContactData? = null
                val cObj = payloadJson.optJSONObject("contact")
                if (cObj != null) {
                    parsedContact = ContactData(
                        name = cObj.optString("name", "Contact"),
                        phoneNumber = cObj.optString("phone", "")
                    )
                }

                var parsedPoll: PollData? = null
                val pObj = payloadJson.optJSONObject("poll")
                if (pObj != null) {
                    // Options without an id use their index; the second option gets id 1.
                    val optList = mutableListOf<PollOption>()
                    val oArr = pObj.optJSONArray("options")
                    if (oArr != null) {
                        for (i in 0 until oArr.length()) {
                            val oObj = oArr.getJSONObject(i)
                            val votesList = mutableListOf<String>()
                            val vArr = oObj.optJSONArray("votes")
                            if (vArr != null) {
                                for (v in 0 until vArr.length()) {
                                    votesList.add(vArr.getString(v))
                                }
                            }
                            optList.add(
                                PollOption(
                                    id = oObj.optInt("id", i),
                                    text = oObj.optString("text", ""),
                                    votes = votesList
                                )
                            )
                        }
                    }
                    parsedPoll = PollData(
                        question = pObj.optString("question", "Poll"),
                        options = optList,
                        allowMultiple = pObj.optBoolean("allowMultiple", false)
                    )
                }

                // Unknown type names fall back to TEXT, so the message is still stored.
                val parsedType = try {
                    MessageType.valueOf(typeStr)
                } catch (e: Exception) {
                    MessageType.TEXT
                }

                // optLong returns 0 for a missing key, and takeIf turns 0 or a negative value into
                // null, meaning no timer.
                val parsedTimerDuration = payloadJson.optLong("timer").takeIf { it > 0L }
                val voiceDurationSeconds = payloadJson.optInt("voiceDuration").takeIf { it > 0 }

                // Format timestamp to time string
                val sdf = SimpleDateFormat("h:mm a", Locale.getDefault())
                val timeStr = sdf.format(Date(envelope.timestamp))

                val actualChatId: String
                val finalChatName: String
                // Envelope group fields win over payload fields. A missing payload groupId gives
                // "", which sends the message to the direct path.
                val gId = envelope.groupId ?: payloadJson.optString("groupId")
                val gName = envelope.groupName ?: payloadJson.optString("groupName", "Group")

                // Membership and permission checks run only when the group is stored locally. An
                // unknown group is created from the sender instead.
                if (isGroup && gId.isNotBlank()) {
                    actualChatId = gId
                    finalChatName = gName

                    // Security Check: Verify the message sender/user is actually a member
                    val senderNorm = CryptoManager.normalizePhoneNumber(senderPhone)
                    val myNorm = CryptoManager.normalizePhoneNumber(myPhone)
                    val currentChat = localStore.chatsState.value.find { it.id == actualChatId }
                    if (currentChat != null && currentChat.groupInfo != null) {
                        val members = currentChat.groupInfo?.members ?: emptyList()

                        // Check 1: Are we (myPhone or "me") in the group member list?
                        val amIMember = members.any { mem ->
                            mem.userId == "me" || mem.phoneNumber == "Me" ||
                            (mem.phoneNumber.isNotBlank() && CryptoManager.normalizePhoneNumber(mem.phoneNumber) == myNorm)
                        }
                        if (!amIMember) {
                            Log.w(TAG, "Dropping group message for $actualChatId: current user is not a participant.")
                            return@launch
                        }

                        // Check 2: Is the sender in the group member list?
                        val isSenderMember = members.any { mem ->
                            mem.phoneNumber.isNotBlank() && CryptoManager.normalizePhoneNumber(mem.phoneNumber) == senderNorm
                        }
                        if (!isSenderMember) {
                            Log.w(TAG, "Dropping group message from non-member $senderPhone for $actualChatId.")
                            return@launch
                        }

                        // Admins-Only enforcement on receiver
                        if (currentChat.groupInfo?.sendMessagesPermission == com.brisavo.app.data.models.GroupPermission.ADMINS_ONLY) {
                            val isSenderAdmin = currentChat.groupAdmins.any { CryptoManager.normalizePhoneNumber(it) == senderNorm }
                            val isSenderOwner = members.any { mem ->
                                mem.phoneNumber.isNotBlank() && CryptoManager.normalizePhoneNumber(mem.phoneNumber) == senderNorm &&
                                (mem.role == com.brisavo.app.data.models.GroupRole.OWNER || mem.role == com.brisavo.app.data.models.GroupRole.ADMIN)
                            }
                            if (!isSenderAdmin && !isSenderOwner) {
                                Log.w(TAG, "Dropping group message from non-admin $senderPhone because group is ADMINS_ONLY.")
                                return@launch
                            }
                        }
                    } else {
                        // Group does not exist yet but we received a group message - create it locally using sender details
                        val fallbackMembers = listOf(
                            GroupMember(userId = senderPhone, name = envelope.senderName, phoneNumber = senderPhone, role = com.brisavo.app.data.models.GroupRole.MEMBER),
                            GroupMember(userId = "me", name = "You", phoneNumber = storedPhoneNumber, role = com.brisavo.app.data.models.GroupRole.MEMBER)
                        )
                        localStore.createOrReceiveGroup(
                            groupId = actualChatId,
                            groupName = finalChatName,
                            description = "",
                            iconUrl = "",
                            creatorPhone = senderPhone,
                            creatorName = envelope.senderName,
                            members = fallbackMembers
                        )
                    }
                } else {
                    // Normal direct chat fallback
                    val senderName = if (!envelope.senderName.isNullOrBlank()) {
                        envelope.senderName
                    } else {
                        senderPhone
                    }
                    finalChatName = senderName

                    // Create or get the chat in LocalStore
                    val chat = localStore.createOrGetChatByPhone(senderName, senderPhone)
                    // Any decrypted direct message marks the sender online, and envelope profile
                    // data refreshes the contact.
                    localStore.updatePeerOnlineStatus(senderPhone, true)
                    if (!envelope.senderName.isNullOrBlank()) {
                        localStore.updateContactNameIfDefault(senderPhone, envelope.senderName)
                    }
                    if (!envelope.senderAvatar.isNullOrBlank()) {
                        localStore.updateContactAvatar(senderPhone, envelope.senderAvatar!!)
                    }
                    // Stores the sender's public key for later use in encryption or display.
                    if (envelope.senderPublicKeyBase64.isNotBlank()) {
                        localStore.updatePeerPublicKey(senderPhone, envelope.senderPublicKeyBase64)
                    }
                    actualChatId = chat.id
                }

                // Save decrypted Message to local DB
                val parsedMsg = Message(
                    id = parsedId,
                    chatId = actualChatId,
                    senderId = senderPhone,
                    text = parsedText,
                    timestamp = timeStr,
                    isFromMe = false,
                    status = MessageStatus.DELIVERED,
                    type = parsedType,
                    mediaUrl = parsedMediaUrl,
                    voiceDurationSeconds = voiceDurationSeconds,
                    rawTimestampMillis = envelope.timestamp,
                    replyTo = payloadJson.optJSONObject("replyTo")?.let { QuotedMessage(it.optString("id"), it.optString("senderName"), it.optString("text")) },
                    pollData = parsedPoll,
                    locationData = parsedLocation,
                    contactData = parsedContact,
                    disappearingTimerSeconds = parsedTimerDuration
                )

                // Insert to local store
                localStore.saveIncomingMessage(parsedMsg)

                // Send delivery acknowledgement back to the sender
                sendDeliveryAck(envelope.messageId, senderPhone)

                // The sender is reachable now: resend any of our undelivered outbox messages to them
                val senderDiscoveryId = CryptoManager.derivePhoneDiscoveryId(CryptoManager.normalizePhoneNumber(senderPhone))
                // Resends queued messages to this sender now that they have reached us. Outbox
                // errors are swallowed so they cannot undo the save.
                try {
                    OutboxManager.getInstance(appContext).resendUndeliveredForPeer(senderDiscoveryId)
                } catch (e: Exception) {
                    // Ignore
                }

                // Show local notification
                val notifBody = when (parsedType) {
                    MessageType.IMAGE -> "📷 Photo"
                    MessageType.VOICE -> "🎤 Voice message"
                    MessageType.FILE -> "📄 Attachment: ${if (parsedText.isNotBlank()) parsedText else "File"}"
                    MessageType.POLL -> "📊 Poll: ${parsedPoll?.question ?: "Vote now"}"
                    MessageType.LOCATION -> "📍 Location shared"
                    MessageType.CONTACT -> "👤 Contact card: ${parsedContact?.name ?: "Contact"}"
                    else -> if (isGroup) "${envelope.senderName}: $parsedText" else parsedText.ifBlank { "New Encrypted Message" }
                }
                // One notification per saved message, titled with the group name or the sender's
                // display name.
                com.brisavo.app.notification.BrisavoNotificationManager.showIncomingMessageNotification(
                    context = appContext,
                    senderName = finalChatName,
                    senderPhone = senderPhone,
                    messageText = notifBody,
                    chatId = actualChatId
                )

                Log.d(TAG, "Successfully processed incoming P2P message ${envelope.messageId} in chat $actualChatId")
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing incoming message JSON", e)
            }
        }
    }

    companion object {
        /**
         * Volatile so a fully built instance is visible to other threads right away.
         */
        @Volatile
        private var INSTANCE: P2PManager? = null

        fun getInstance(context: Context): P2PManager {
            // Double-checked locking: the unsynchronized read serves the common case, and the
            // second check inside the lock stops two threads from each building a manager.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    // Always built from the application context, so no Activity is held by the
                    // singleton.
                    val instance = P2PManager(context.applicationContext)
                    INSTANCE = instance
                    instance
                }
            }
        }
    }
}
