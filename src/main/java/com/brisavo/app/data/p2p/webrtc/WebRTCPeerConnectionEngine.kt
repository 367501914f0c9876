/*
 * Tracks a connection state for each peer and carries P2P envelopes to and from peers as signals
 * over the signaling client. Two coroutines started at construction consume the client's incoming
 * signals and its online status. Each signal is handled in its own coroutine according to its
 * type, which updates that peer's state flow and then either emits an envelope or stores profile
 * data. Every state change made through the public API goes through setConnectionState, which
 * fires an open event when a peer enters CONNECTED. reconnectSignaling does nothing until
 * initIdentity has stored a phone hash.
 */
package com.brisavo.app.data.p2p.webrtc

import android.content.Context
import android.util.Log
import com.brisavo.app.data.p2p.model.ConnectionState
import com.brisavo.app.data.p2p.model.P2PEnvelope
import com.brisavo.app.data.p2p.model.SignalType
import com.brisavo.app.data.p2p.model.SignalingEnvelope
import com.brisavo.app.data.p2p.signaling.SignalingClient
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class WebRTCPeerConnectionEngine(
    private val context: Context,
    val signalingClient: SignalingClient
) {
    /**
     * SupervisorJob keeps a failing handler coroutine from cancelling the two long-running
     * collectors or other handlers.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val TAG = "BrisavoWebRTC"

    // Live connection state per peer (peerHash -> StateFlow)
    private val _peerConnectionStates = ConcurrentHashMap<String, MutableStateFlow<ConnectionState>>()

    // Emits a peer's hash when its channel opens and is ready to take messages
    private val _dataChannelOpenEvents = MutableSharedFlow<String>(extraBufferCapacity = 64)
    /**
     * Replay is zero, so a hash emitted while nobody collects is not delivered later, and tryEmit
     * never suspends the caller.
     */
    val dataChannelOpenEvents: SharedFlow<String> = _dataChannelOpenEvents.asSharedFlow()

    // Envelopes arriving from peers (via signaling)
    private val _incomingEnvelopes = MutableSharedFlow<P2PEnvelope>(extraBufferCapacity = 128)
    /**
     * Filled with the suspending emit, so when all 128 buffer slots are taken the handler
     * coroutine waits instead of dropping the envelope.
     */
    val incomingEnvelopes: SharedFlow<P2PEnvelope> = _incomingEnvelopes.asSharedFlow()

    /**
     * Empty until initIdentity runs, and reconnectSignaling treats a blank hash as not yet
     * initialised.
     */
    private var myPhoneHash: String = ""
    private var myPhone: String = ""
    private var myPublicKeyBase64: String = ""
    private var myDeviceId: String = ""
    /**
     * Sent with myPhone and myAvatar in the reply to LOOKUP_PEER, and restored to "User" whenever
     * updateProfileInfo gets a blank name.
     */
    private var myName: String = "User"
    private var myAvatar: String? = null

    init {
        scope.launch {
            signalingClient.incomingSignals.collect { signal ->
                handleSignalingMessage(signal)
            }
        }

        // Watch the signaling connection: when it drops, CONNECTED peers become RECONNECTING
        scope.launch {
            signalingClient.isConnectedState.collect { connected ->
                if (!connected) {
                    // These writes bypass setConnectionState, so they emit no open event and no
                    // log entry. Peers return to CONNECTED only when a later signal arrives or a
                    // send is made, because reconnection itself resets nothing here.
                    _peerConnectionStates.forEach { (_, state) ->
                        if (state.value == ConnectionState.CONNECTED) {
                            state.value = ConnectionState.RECONNECTING
                        }
                    }
                }
            }
        }
    }

    fun initIdentity(phone: String, phoneHash: String, publicKeyBase64: String, deviceId: String) {
        this.myPhone = phone
        this.myPhoneHash = phoneHash
        this.myPublicKeyBase64 = publicKeyBase64
        this.myDeviceId = deviceId
        // The phone number is not passed on here; it is kept only for profile replies.
        signalingClient.start(phoneHash, publicKeyBase64, deviceId)
    }

    fun updateProfileInfo(name: String, avatar: String?) {
        this.myName = name.ifBlank { "User" }
        this.myAvatar = avatar
    }

    fun reconnectSignaling() {
        if (myPhoneHash.isNotBlank()) {
            signalingClient.reconnect()
        }
    }

    fun isDataChannelOpen(peerHash: String): Boolean {
        // A peer with no entry returns false, and this lookup does not create one.
        return _peerConnectionStates[peerHash]?.value == ConnectionState.CONNECTED
    }

    fun isSignalingConnected(): Boolean {
        return signalingClient.isOnline()
    }

    fun getConnectionStateFlow(peerHash: String): StateFlow<ConnectionState> {
        // Creates a DISCONNECTED entry, so callers can observe a peer before any signal arrives,
        // and hands out a read-only view.
        return _peerConnectionStates.getOrPut(peerHash) {
            MutableStateFlow(ConnectionState.DISCONNECTED)
        }.asStateFlow()
    }

    fun setConnectionState(peerHash: String, state: ConnectionState) {
        val flow = _peerConnectionStates.getOrPut(peerHash) { MutableStateFlow(ConnectionState.DISCONNECTED) }
        val previous = flow.value
        flow.value = state
        Log.d(TAG, "Peer $peerHash state -> ${state.name}")
        // For example, DISCONNECTED to CONNECTED emits the hash and RECONNECTING to CONNECTED
        // emits it again, while CONNECTED to CONNECTED emits nothing, so repeated heartbeats don't
        // refire.
        if (previous != ConnectionState.CONNECTED && state == ConnectionState.CONNECTED) {
            _dataChannelOpenEvents.tryEmit(peerHash)
        }
    }

    fun sendEnvelope(
        envelope: P2PEnvelope,
        peerHash: String,
        onResult: ((Boolean) -> Unit)? = null
    ): Boolean {
        // The peer is marked CONNECTED before sending, whatever the send turns out to do. The
        // envelope travels as an SDP_OFFER signal, with the conversation id as its session id.
        setConnectionState(peerHash, ConnectionState.CONNECTED)
        signalingClient.sendSignal(
            recipientHash = peerHash,
            type = SignalType.SDP_OFFER,
            sessionId = envelope.conversationId,
            payloadJson = envelope.toJson(),
            onResult = onResult
        )
        // Reports only whether the signaling client is online when this returns, while delivery is
        // reported to onResult.
        return isSignalingConnected()
    }

    private fun handleSignalingMessage(signal: SignalingEnvelope) {
        scope.launch {
            val peerHash = signal.senderHash
            when (signal.type) {
                SignalType.SDP_OFFER -> {
                    // A payload that fromJson rejects with null is ignored and leaves the state
                    // unchanged.
                    val envelope = P2PEnvelope.fromJson(signal.payloadJson)
                    if (envelope != null) {
                        setConnectionState(peerHash, ConnectionState.CONNECTED)
                        _incomingEnvelopes.emit(envelope)
                    }
                }
                SignalType.LOOKUP_PEER -> {
                    setConnectionState(peerHash, ConnectionState.CONNECTED)
                    // Reply with our profile data
                    val profileJson = org.json.JSONObject().apply {
                        put("peerName", myName)
                        put("peerPhone", myPhone)
                        put("peerAvatar", myAvatar ?: "")
                    }.toString()
                    // The reply is a HEARTBEAT on the same session id, and the avatar is sent as
                    // an empty string when none is set.
                    signalingClient.sendSignal(
                        recipientHash = peerHash,
                        type = SignalType.HEARTBEAT,
                        sessionId = signal.sessionId,
                        payloadJson = profileJson
                    )
                }
                SignalType.HEARTBEAT -> {
                    setConnectionState(peerHash, ConnectionState.CONNECTED)
                    // Parse and update the name and profile photo when present
                    try {
                        // Malformed JSON throws here and is caught below, so the peer stays
                        // CONNECTED but no profile data is stored.
                        val json = org.json.JSONObject(signal.payloadJson)
                        val peerName = json.optString("peerName", "")
                        // A phone is taken only from its own owner, whose discovery id sent the signal.
                        val peerPhone = json.optString("peerPhone", "").takeIf { com.brisavo.app.data.crypto.CryptoManager.derivePhoneDiscoveryId(it) == peerHash } ?: ""
                        val peerAvatar = json.optString("peerAvatar", "")
                        
                        // Name and avatar are stored under the peer hash and, when the phone
                        // passed the check above, under the phone number too.
                        val localStore = com.brisavo.app.data.local.LocalStore.getInstance(context)
                        if (peerName.isNotBlank()) {
                            localStore.updateContactNameIfDefault(peerHash, peerName)
                            if (peerPhone.isNotBlank()) {
                                localStore.updateContactNameIfDefault(peerPhone, peerName)
                            }
                        }
                        if (peerAvatar.isNotBlank()) {
                            localStore.updateContactAvatar(peerHash, peerAvatar)
                            if (peerPhone.isNotBlank()) {
                                localStore.updateContactAvatar(peerPhone, peerAvatar)
                            }
                        }
                    } catch (_: Exception) {}
                }
                SignalType.SESSION_END -> {
                    // Signal types not listed above are ignored and leave the state unchanged.
                    setConnectionState(peerHash, ConnectionState.DISCONNECTED)
                }
                else -> Unit
            }
        }
    }
}
