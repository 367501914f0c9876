/*
 * Keeps outgoing chat messages in a local queue and pushes them to the P2P layer whenever
 * connectivity allows. sendMessage stores each message through LocalStore as SENDING or
 * PENDING_OUTBOX, and the drain and resend routines later read those rows back, oldest first, and
 * pass each to P2PManager.sendEncryptedMessage through dispatchMessage. Drains and sweeps are
 * started by the network callback, signaling-state changes, DataChannel-open events, a 2.5 s
 * supervisor loop and a delayed cold-start pass. All of these share the _isInternetAvailable and
 * _isSimulatedOffline flags, which they check before launching and again before each message.
 * isDrainingQueue allows only one global drain at a time.
 */
package com.brisavo.app.data.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import com.brisavo.app.data.crypto.CryptoManager
import com.brisavo.app.data.local.LocalStore
import com.brisavo.app.data.models.ContactData
import com.brisavo.app.data.models.GroupEvent
import com.brisavo.app.data.models.LocationData
import com.brisavo.app.data.models.Message
import com.brisavo.app.data.models.MessageStatus
import com.brisavo.app.data.models.MessageType
import com.brisavo.app.data.models.PollData
import com.brisavo.app.data.models.QuotedMessage
import com.brisavo.app.data.p2p.P2PManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * OutboxManager: persistent outbox queue and reactive connectivity supervisor.
 * Buffers messages while offline, drains the queue in FIFO order once online,
 * and re-sends SENT-but-undelivered messages when signaling connects or a peer comes online.
 * Sending to a group is refused when the current user is not a participant.
 */
class OutboxManager private constructor(
    private val context: Context,
    private val localStore: LocalStore
) {
    /**
     * Process-wide singleton holder; the instance is created once and reused by every caller.
     */
    companion object {
        @Volatile
        private var INSTANCE: OutboxManager? = null

        /**
         * Double-checked locking: the unlocked read is the fast path, and INSTANCE is read again
         * inside the lock because another thread may have created it while this one waited.
         */
        fun getInstance(context: Context): OutboxManager {
            val internalInstance = INSTANCE
            if (internalInstance != null) {
                return internalInstance
            }
            return synchronized(this) {
                // The LocalStore is obtained under the same lock, so only the thread that wins the
                // lock uses it to build the manager.
                val localStore = LocalStore.getInstance(context)
                val instance = INSTANCE
                if (instance != null) {
                    instance
                } else {
                    // The application context is kept so that this long-lived object holds no
                    // reference to a shorter-lived Activity or Service context.
                    val created = OutboxManager(context.applicationContext, localStore)
                    INSTANCE = created
                    created
                }
            }
        }
    }

    /**
     * SupervisorJob keeps one failing child coroutine, such as a single dispatch, from cancelling
     * the collectors and the supervisor loop that share this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Declared above init on purpose: Kotlin runs property initializers and init blocks in source
     * order, so anything init uses must be declared before it.
     */
    private val p2pManager = P2PManager.getInstance(context)
    private val TAG = "BrisavoOutboxManager"

    /**
     * Starts as true, so sends and drains are attempted before the first callback arrives; only
     * onLost lowers it.
     */
    private val _isInternetAvailable = MutableStateFlow(true)
    val isInternetAvailable: StateFlow<Boolean> = _isInternetAvailable.asStateFlow()

    // Simulated offline mode, switched via toggleSimulatedOffline()
    private val _isSimulatedOffline = MutableStateFlow(false)
    /**
     * While true, every drain and sweep returns early, and running loops stop at their next
     * per-message check.
     */
    val isSimulatedOffline: StateFlow<Boolean> = _isSimulatedOffline.asStateFlow()

    /**
     * Holds the callback registered in registerNetworkMonitor; it stays null if registration
     * threw.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Set by compareAndSet in drainOutboxQueue and cleared in its finally block; the per-peer
     * drain does not use it.
     */
    private val isDrainingQueue = AtomicBoolean(false)

    // Debounce timestamp for rapid-toggle protection in onInternetRestored()
    @Volatile
    private var lastRestoreAttemptMs: Long = 0L

    /**
     * The order matters only in that every step launches into scope; the network callback may call
     * onInternetRestored right away, which is already possible because scope and p2pManager are
     * initialized above.
     */
    init {
        registerNetworkMonitor()
        listenForSignalingStateChanges()
        listenForDataChannelOpenEvents()
        startPeriodicOutboxSupervisor()
        // Proactive cold-start sync: wait for P2P/signaling warm-up, then drain outbox and
        // sweep any SENT-but-undelivered messages.
        performColdStartSync()
    }

    /**
     * Proactive cold-start synchronization - drains the outbox and resends undelivered
     * messages shortly after launch once signaling has had a chance to settle.
     */
    private fun performColdStartSync() {
        // Runs once per process, because init runs only when the singleton is first built.
        scope.launch {
            // Waits 1.5 s before reading any state.
            delay(1500)
            // The flags are read after the delay, so a network loss during the wait skips the
            // pass.
            if (_isInternetAvailable.value && !_isSimulatedOffline.value) {
                if (p2pManager.webRTCEngine.isSignalingConnected()) {
                    drainOutboxQueue()
                    resendAllUndelivered()
                } else {
                    // Without signaling, it only reconnects; the flush then comes from the
                    // isConnectedState collector once it reports true.
                    p2pManager.webRTCEngine.reconnectSignaling()
                }
            }
        }
    }

    /**
     * Observes signaling connection-state transitions so that newly-established signaling relay
     * sessions immediately drive an outbox flush + undelivered-resend sweep.
     */
    private fun listenForSignalingStateChanges() {
        scope.launch {
            // collect handles emissions one at a time, so a new connected event waits until this
            // body, including its 200 ms delay, has finished.
            p2pManager.webRTCEngine.signalingClient.isConnectedState.collect { isConnected ->
                if (isConnected && _isInternetAvailable.value && !_isSimulatedOffline.value) {
                    Log.d(TAG, "Signaling connected transition detected. Triggering outbox flush + undelivered sweep.")
                    delay(200)
                    // The drain returns at once if another drain holds isDrainingQueue, while the
                    // sweep always runs.
                    drainOutboxQueue()
                    resendAllUndelivered()
                }
            }
        }
    }

    /**
     * Going offline only sets the flag. Going back online while the internet flag is true runs
     * onInternetRestored, which is subject to its 1.5 s debounce.
     */
    fun toggleSimulatedOffline(forceOffline: Boolean) {
        _isSimulatedOffline.value = forceOffline
        if (!forceOffline && _isInternetAvailable.value) {
            onInternetRestored()
        }
    }

    /**
     * Universal package router - detects target presence, buffers message if offline,
     * or routes via DataChannel / signaling relay if online.
     */
    fun sendMessage(
        chatId: String,
        text: String,
        type: MessageType = MessageType.TEXT,
        mediaUrl: String? = null,
        voiceDuration: Int? = null,
        replyTo: QuotedMessage? = null,
        pollData: PollData? = null,
        locationData: LocationData? = null,
        contactData: ContactData? = null,
        eventData: GroupEvent? = null,
        isHd: Boolean = false,
        stickerUrl: String? = null,
        mentions: List<String> = emptyList(),
        peerPublicKeyBase64: String? = null
    ): Message {
        // If chatId is not in chatsState, chat is null, isGroup is false, and the message is
        // treated as a one-to-one chat whose chatId is the peer's phone number.
        val currentChats = localStore.chatsState.value
        val chat = currentChats.find { it.id == chatId }
        val isGroup = chat?.isGroup == true
        val group = chat?.groupInfo
        
        // Membership is checked only for groups whose groupInfo is present.
        if (isGroup && group != null) {
            val currentPhoneNumber = p2pManager.getMyPhoneNumber().ifBlank { "+15555550100" }
            val normalizedCurrent = CryptoManager.normalizePhoneNumber(currentPhoneNumber)
            // A member matches on userId "me", phoneNumber "Me", or an equal normalized number;
            // blank numbers are skipped so they never match.
            val isParticipant = group.members.any { m ->
                m.userId == "me" || m.phoneNumber == "Me" || (m.phoneNumber.isNotBlank() && CryptoManager.normalizePhoneNumber(m.phoneNumber) == normalizedCurrent)
            }
            if (!isParticipant) {
                Log.w(TAG, "Cannot send message: current user is not a participant of group $chatId")
                // This FAILED message is built here and returned without being stored in
                // LocalStore or dispatched.
                return Message(
                    id = "err_${System.currentTimeMillis()}",
                    chatId = chatId,
                    senderId = "me",
                    text = text,
                    timestamp = "",
                    isFromMe = true,
                    status = MessageStatus.FAILED
                )
            }
        }
        
        // Groups need signaling, while one-to-one chats also accept an open DataChannel. Example:
        // internet up, signaling down and the peer's channel open gives SENDING for a one-to-one
        // chat but PENDING_OUTBOX for a group.
        val isOnline = if (isGroup) {
            _isInternetAvailable.value && !_isSimulatedOffline.value && p2pManager.webRTCEngine.isSignalingConnected()
        } else {
            // The same phone lookup, falling back to chatId, is repeated in the per-peer drain and
            // resend so that discovery IDs can be compared with peer hashes.
            val targetPhone = chat?.peerUser?.phoneNumber ?: chatId
            val targetDiscoveryId = CryptoManager.derivePhoneDiscoveryId(targetPhone)
            isChannelReadyForPeer(targetDiscoveryId)
        }

        // SENDING marks a message sent right away; PENDING_OUTBOX waits for a drain to promote it.
        val status = if (isOnline) MessageStatus.SENDING else MessageStatus.PENDING_OUTBOX

        // Persist message locally immediately
        val message = localStore.enqueueOutgoingMessage(
            chatId = chatId,
            text = text,
            type = type,
            mediaUrl = mediaUrl,
            voiceDuration = voiceDuration,
            replyTo = replyTo,
            pollData = pollData,
            locationData = locationData,
            contactData = contactData,
            eventData = eventData,
            isHd = isHd,
            stickerUrl = stickerUrl,
            mentions = mentions,
            status = status
        )

        // Logs the readiness decision that chose the status.
        Log.d(TAG, "Enqueued message ${message.id} in chat $chatId (Group: $isGroup, Ready: $isOnline, Status: $status)")

        // The drain also selects SENDING rows, so a message stored here can also be picked up by
        // that drain, besides the direct dispatch below.
        if (isOnline) {
            // Trigger asynchronous outbox drain to ensure ordering (FIFO)
            drainOutboxQueue()
            // Individual dispatch (in case queue drain is busy or delayed)
            dispatchMessage(message, peerPublicKeyBase64)
        } else {
            // When the internet is up but the target is not reachable, signaling is reconnected;
            // its connected transition then drains the queue.
            if (_isInternetAvailable.value && !_isSimulatedOffline.value) {
                p2pManager.webRTCEngine.reconnectSignaling()
            }
        }

        // The returned message is the stored one, with the status chosen above; a later dispatch
        // failure only changes the stored status.
        return message
    }

    /**
     * Checks whether a message can go out to the peer right now: online, and either the peer's
     * WebRTC DataChannel is open or signaling is connected.
     */
    fun isChannelReadyForPeer(peerDiscoveryId: String): Boolean {
        // Both flags are checked first, so an open channel does not count while simulated offline
        // is on.
        return _isInternetAvailable.value && !_isSimulatedOffline.value &&
                (p2pManager.webRTCEngine.isDataChannelOpen(peerDiscoveryId) || p2pManager.webRTCEngine.isSignalingConnected())
    }

    /**
     * Handles network restoration (debounced): reconnects signaling, then flushes the outbox
     * and re-sends undelivered messages.
     */
    fun onInternetRestored() {
        // Debounce: a call within 1500 ms of the last accepted call is dropped. Example: accepted
        // at 10000; a call at 11200 (1200 ms later) is ignored, while one at 11600 runs. The first
        // call passes because the timestamp starts at 0.
        val now = System.currentTimeMillis()
        if (now - lastRestoreAttemptMs < 1500L) {
            Log.d(TAG, "Debouncing rapid network restore callback (${now - lastRestoreAttemptMs}ms since last attempt)")
            return
        }
        lastRestoreAttemptMs = now

        scope.launch {
            Log.d(TAG, "Network restored. Reconnecting signaling relay and subscribing...")
            // The P2P layer is told about the network before signaling is reconnected.
            p2pManager.onNetworkAvailable()

            p2pManager.webRTCEngine.reconnectSignaling()

            // Wait up to 6 seconds for the signaling relay session to connect
            var waitedMs = 0
            // Polls every 200 ms for at most 30 rounds (6000 ms) and stops early once signaling
            // connects or the internet flag drops.
            while (waitedMs < 6000 && !p2pManager.webRTCEngine.isSignalingConnected() && _isInternetAvailable.value) {
                delay(200)
                waitedMs += 200
            }

            Log.d(TAG, "Signaling status after restore: ${p2pManager.webRTCEngine.isSignalingConnected()}. Triggering outbox flush + undelivered sweep.")
            // The drain runs even if signaling is still down, while resendAllUndelivered returns
            // early in that case.
            drainOutboxQueue()
            resendAllUndelivered()
        }
    }

    /**
     * Listens for P2P Data Channel open events, then drains the pending outbox and
     * re-sends SENT-but-undelivered messages for that peer.
     */
    private fun listenForDataChannelOpenEvents() {
        scope.launch {
            // Each peerHash emitted is compared with discovery IDs derived from chat and member
            // phone numbers.
            p2pManager.webRTCEngine.dataChannelOpenEvents.collect { peerHash ->
                Log.d(TAG, "Peer $peerHash came online. Flushing pending outbox + re-sending undelivered...")
                // The two calls launch separately, so queued and undelivered messages for this
                // peer are sent at the same time.
                drainOutboxQueueForPeer(peerHash)
                resendUndeliveredForPeer(peerHash)
            }
        }
    }

    /**
     * Transactional ordered FIFO outbox drain.
     */
    fun drainOutboxQueue() {
        // Checked before taking the flag, so an offline call never blocks a later drain.
        if (!_isInternetAvailable.value || _isSimulatedOffline.value) {
            Log.d(TAG, "Cannot drain outbox: Offline or Simulated Offline.")
            return
        }

        // Only one global drain runs at a time. A second call is not queued but returns, so its
        // messages wait for the next trigger, such as a supervisor tick.
        if (!isDrainingQueue.compareAndSet(false, true)) {
            Log.d(TAG, "Outbox flush already in progress.")
            return
        }

        // The finally block releases the flag on every path, including the empty-queue return,
        // exceptions and cancellation.
        scope.launch {
            try {
                // SENDING rows are included, so messages still marked SENDING are dispatched again
                // on each drain. Ascending rawTimestampMillis gives oldest-first order.
                val pending = localStore.getPendingOutboxMessages()
                    .filter { it.status == MessageStatus.PENDING_OUTBOX || it.status == MessageStatus.SENDING }
                    .sortedBy { it.rawTimestampMillis }

                if (pending.isEmpty()) {
                    Log.d(TAG, "Outbox queue is empty.")
                    return@launch
                }

                // The reconnect is not awaited, and dispatch continues either way.
                if (!p2pManager.webRTCEngine.isSignalingConnected()) {
                    Log.d(TAG, "Signaling not yet online during drain, attempting reconnect...")
                    p2pManager.webRTCEngine.reconnectSignaling()
                }

                Log.d(TAG, "Flushing ${pending.size} pending outbox messages in FIFO order...")

                // Connectivity is checked before each message, so a loss stops the drain partway
                // and leaves the rest for later.
                for (msg in pending) {
                    if (!_isInternetAvailable.value || _isSimulatedOffline.value) {
                        break
                    }

                    // Mark queued messages as SENDING before dispatch
                    if (msg.status == MessageStatus.PENDING_OUTBOX) {
                        // Only PENDING_OUTBOX rows are promoted; SENDING rows keep their status.
                        localStore.updateMessageStatus(msg.id, MessageStatus.SENDING)
                    }

                    // dispatchMessage launches its own coroutine, so the loop does not wait for a
                    // send to finish; the order holds only for launches, which are spaced 150 ms
                    // apart.
                    dispatchMessage(msg, null)
                    // Short pause between dispatches
                    delay(150)
                }
            } finally {
                // Clearing here instead of after the loop keeps an exception from leaving draining
                // blocked forever.
                isDrainingQueue.set(false)
            }
        }
    }

    /**
     * Drains outbox for a specific peer hash.
     */
    private fun drainOutboxQueueForPeer(peerHash: String) {
        // The same offline guard as the global drain, but without the isDrainingQueue flag.
        if (!_isInternetAvailable.value || _isSimulatedOffline.value) {
            return
        }

        scope.launch {
            // Selects the same PENDING_OUTBOX and SENDING rows as the global drain, then keeps
            // those whose chat targets this peer.
            val pending = localStore.getPendingOutboxMessages()
                .filter { it.status == MessageStatus.PENDING_OUTBOX || it.status == MessageStatus.SENDING }
                .filter { msg ->
                    val chat = localStore.chatsState.value.find { c -> c.id == msg.chatId }
                    if (chat?.isGroup == true) {
                        // A group message matches if any member's discovery ID, derived from the
                        // raw phone number, equals peerHash.
                        chat.groupInfo?.members?.any { CryptoManager.derivePhoneDiscoveryId(it.phoneNumber) == peerHash } == true
                    } else {
                        // One-to-one chats derive the ID from the peer's number, or from chatId
                        // when the chat or peer is unknown.
                        val targetPhone = chat?.peerUser?.phoneNumber ?: msg.chatId
                        val targetDiscoveryId = CryptoManager.derivePhoneDiscoveryId(targetPhone)
                        targetDiscoveryId == peerHash
                    }
                }
                .sortedBy { it.rawTimestampMillis }

            // The per-message connectivity check and the 150 ms spacing match the global drain.
            for (msg in pending) {
                if (!_isInternetAvailable.value || _isSimulatedOffline.value) {
                    break
                }

                // Promotes PENDING_OUTBOX rows before dispatch, as the global drain does.
                if (msg.status == MessageStatus.PENDING_OUTBOX) {
                    localStore.updateMessageStatus(msg.id, MessageStatus.SENDING)
                }

                dispatchMessage(msg, null)
                delay(150)
            }
        }
    }

    /**
     * Re-sends SENT-but-undelivered messages for a specific peer hash.
     */
    fun resendUndeliveredForPeer(peerHash: String) {
        // Returns without launching when offline.
        if (!_isInternetAvailable.value || _isSimulatedOffline.value) {
            return
        }

        scope.launch {
            // 86_400_000 ms is 24 hours; only SENT messages newer than that are considered.
            val allUndelivered = localStore.getUndeliveredSentMessagesWithinTTL(86_400_000L)
            val matching = allUndelivered.filter { msg ->
                val chat = localStore.chatsState.value.find { it.id == msg.chatId }
                if (chat?.isGroup == true) {
                    // Here numbers are normalized before hashing, and blank numbers are skipped.
                    chat.groupInfo?.members?.any { member ->
                        member.phoneNumber.isNotBlank() && 
                        CryptoManager.derivePhoneDiscoveryId(CryptoManager.normalizePhoneNumber(member.phoneNumber)) == peerHash
                    } == true
                } else {
                    val targetPhone = chat?.peerUser?.phoneNumber ?: msg.chatId
                    // The one-to-one target is normalized before hashing as well.
                    val targetDiscoveryId = CryptoManager.derivePhoneDiscoveryId(CryptoManager.normalizePhoneNumber(targetPhone))
                    targetDiscoveryId == peerHash
                }
            }

            // Nothing is logged or sent when no message matches.
            if (matching.isEmpty()) return@launch

            Log.d(TAG, "Re-sending ${matching.size} SENT-but-undelivered messages to peer $peerHash")
            // Status is left unchanged, because these messages are already SENT and are only sent
            // again.
            for (msg in matching) {
                if (!_isInternetAvailable.value || _isSimulatedOffline.value) {
                    break
                }
                dispatchMessage(msg, null)
                // The 200 ms spacing matches resendAllUndelivered.
                delay(200)
            }
        }
    }

    /**
     * Globally re-sends all SENT-but-undelivered messages within a 24h TTL.
     */
    fun resendAllUndelivered() {
        // Unlike the per-peer resend, this also requires signaling to be connected.
        if (!_isInternetAvailable.value || _isSimulatedOffline.value) {
            return
        }
        if (!p2pManager.webRTCEngine.isSignalingConnected()) {
            return
        }
        scope.launch {
            // now is taken once, so every message is measured against the same moment.
            val now = System.currentTimeMillis()
            val undeliveredList = localStore.getUndeliveredSentMessagesWithinTTL(86_400_000L)
                .filter {
                    // Skips messages 5 s old or newer. Example: now 100000 and a timestamp of
                    // 96000 gives 4000, which is not over 5000, so that message is skipped.
                    now - it.rawTimestampMillis > 5000L
                }
                
            if (undeliveredList.isEmpty()) return@launch

            Log.d(TAG, "Sweeping ${undeliveredList.size} SENT-but-undelivered messages globally...")
            for (msg in undeliveredList) {
                if (!_isInternetAvailable.value || _isSimulatedOffline.value) {
                    break
                }
                dispatchMessage(msg, null)
                delay(200)
            }
        }
    }

    /**
     * Dispatches message to P2P manager.
     */
    private fun dispatchMessage(message: Message, peerPublicKeyBase64: String?) {
        // Each dispatch runs in its own coroutine, so callers return before the send completes.
        scope.launch {
            try {
                val chat = localStore.chatsState.value.find { it.id == message.chatId }
                // Groups have no peerUser, so chatId is passed as the target.
                val peerTarget = chat?.peerUser?.phoneNumber ?: message.chatId
                p2pManager.sendEncryptedMessage(message.chatId, message, peerTarget, peerPublicKeyBase64)
            } catch (e: Exception) {
                // Only exceptions thrown by sendEncryptedMessage reach here.
                Log.e(TAG, "Failed dispatching outbox message ${message.id}", e)
                // Revert status back to PENDING_OUTBOX to retry automatically later
                localStore.updateMessageStatus(message.id, MessageStatus.PENDING_OUTBOX)
            }
        }
    }

    /**
     * Keeps _isInternetAvailable in step with the system's internet-capable networks.
     */
    private fun registerNetworkMonitor() {
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            // The callback keeps its own set of live networks so that losing one of several does
            // not clear the flag.
            val callback = object : ConnectivityManager.NetworkCallback() {
                private val networks = mutableSetOf<Network>()

                override fun onAvailable(network: Network) {
                    Log.d(TAG, "Network Callback: Internet Available")
                    networks.add(network)
                    _isInternetAvailable.value = true
                    // Runs for every network that becomes available, and the debounce in
                    // onInternetRestored merges close-together calls.
                    onInternetRestored()
                }

                // Losing the last network only clears the flag. Running loops see it on their next
                // message and stop.
                override fun onLost(network: Network) {
                    Log.d(TAG, "Network Callback: Internet Lost")
                    networks.remove(network)
                    // Example: with Wi-Fi and cellular both up, losing Wi-Fi leaves one network in
                    // the set, so the flag stays true.
                    _isInternetAvailable.value = networks.isNotEmpty()
                }
            }
            // Kept after the callback is built and before it is registered.
            networkCallback = callback
            connectivityManager.registerNetworkCallback(request, callback)
        } catch (e: Exception) {
            // If registration fails, the flag keeps its initial true value.
            Log.e(TAG, "Error registering network monitor", e)
        }
    }

    /**
     * Periodic supervisor re-runs pending outbox messages every 2.5 seconds and sweeps
     * undelivered messages every sixth tick, if the internet is connected.
     */
    private fun startPeriodicOutboxSupervisor() {
        // Runs for the life of the scope. A tick first waits 2.5 s, then acts only when online.
        scope.launch {
            var tickCounter = 0
            while (isActive) {
                delay(2500)
                // The counter rises even on offline ticks, so the first online tick after six or
                // more ticks runs the sweep at once.
                tickCounter++
                if (_isInternetAvailable.value && !_isSimulatedOffline.value) {
                    val pendingCount = localStore.getPendingOutboxMessages()
                        .filter { it.status == MessageStatus.PENDING_OUTBOX || it.status == MessageStatus.SENDING }
                        .size
                    // The pending rows are counted first, so an empty queue causes no reconnect.
                    if (pendingCount > 0) {
                        if (p2pManager.webRTCEngine.isSignalingConnected()) {
                            drainOutboxQueue()
                        } else {
                            // If signaling is down, it reconnects instead of draining, and the
                            // connected transition performs the drain.
                            p2pManager.webRTCEngine.reconnectSignaling()
                        }
                    }
                    // Six ticks of 2500 ms means the undelivered sweep runs about every 15 s.
                    if (tickCounter >= 6) {
                        tickCounter = 0
                        if (p2pManager.webRTCEngine.isSignalingConnected()) {
                            resendAllUndelivered()
                        }
                    }
                }
            }
        }
    }
}
