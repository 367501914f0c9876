/*
 * Keeps a peer-to-peer signaling channel over MQTT, where each identity hash has its own topic
 * "brisavo/p2p/<hash>". Outbound signals are signed envelopes published at QoS 1, or queued while
 * offline and flushed after the next connect. Inbound messages on subscribed topics are parsed,
 * stripped of self-sent and repeated-nonce envelopes, and emitted on incomingSignals. start() must
 * run first, since an empty phone hash keeps the heartbeat and scheduled reconnects idle. A single
 * isConnecting flag serializes connection attempts. Failures feed a backoff and broker-failover
 * policy that builds a fresh client on each attempt.
 */
package com.brisavo.app.data.p2p.signaling

import android.content.Context
import android.util.Log
import com.brisavo.app.data.p2p.model.SignalType
import com.brisavo.app.data.p2p.model.SignalingEnvelope
import com.brisavo.app.data.sync.OutboxManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

private const val TAG = "BrisavoSignaling"

class SignalingClient(
    private val context: Context
) {
    /**
     * Replaced by a new instance on every connection attempt, and null before the first one and
     * after stop(); callers read it once into a local so the null and connected checks apply to
     * the same instance.
     */
    private var mqttClient: MqttAsyncClient? = null
    /**
     * The SupervisorJob keeps one failing coroutine from cancelling the others, and stop() does
     * not cancel this scope, so the heartbeat loop keeps running after stop().
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Public MQTT brokers: primary and fallback
    private val PRIMARY_BROKER get() = brokerUris.first()
    /**
     * With a single configured URI, primary and fallback are the same broker.
     */
    private val FALLBACK_BROKER get() = brokerUris.last()

    // Last time (epoch millis) a signal arrived from each sender hash
    private val lastSeenMillis = ConcurrentHashMap<String, Long>()

    // Listeners for packets received instantly
    private val _incomingSignals = MutableSharedFlow<SignalingEnvelope>(replay = 0, extraBufferCapacity = 256)
    /**
     * With no replay, a collector only sees envelopes that arrive after it starts collecting; the
     * 256-slot buffer absorbs bursts for slow collectors.
     */
    val incomingSignals: SharedFlow<SignalingEnvelope> = _incomingSignals.asSharedFlow()

    private val _isConnectedState = MutableStateFlow(false)
    val isConnectedState: StateFlow<Boolean> = _isConnectedState.asStateFlow()

    // Properties filled on start()
    private var myPhoneHash: String = ""
    /**
     * Blank until start(), and put into every signed envelope and into the MQTT client ID.
     */
    private var myPublicKeyBase64: String = ""
    private var myDeviceId: String = ""

    // Tracked nonces to prevent replay signals
    private val seenSignalNonces = ConcurrentHashMap.newKeySet<String>()

    // Keep track of topics to resubscribe automatically on reconnect
    private val subscribedTopics = ConcurrentHashMap.newKeySet<String>()

    // Queue for pending outbound packets
    private val pendingOutboundQueue = ConcurrentLinkedQueue<Pair<String, ByteArray>>()

    // Reconnect state: prevent rapid retries and manage failover
    @Volatile private var lastWorkingBroker: String? = null
    /**
     * Reset to 0 on each successful connect; selectBroker also resets it when it gives up on the
     * sticky broker.
     */
    @Volatile private var consecutiveFailuresOnSticky = 0
    /**
     * Drives both the backoff exponent and the primary/fallback alternation; reset to 0 on
     * success.
     */
    private var connectionAttempts = 0
    /**
     * Set by the one caller that wins compareAndSet and cleared in every success and failure path,
     * so at most one connection attempt is in flight.
     */
    private val isConnecting = AtomicBoolean(false)
    private val MAX_STICKY_FAILURES = 3
    private val BASE_RECONNECT_DELAY_MS = 2000L
    private val MAX_RECONNECT_DELAY_MS = 30000L

    /**
     * The heartbeat starts at construction but stays idle until start() supplies a phone hash.
     */
    init {
        startHeartbeat()
    }

    fun start(phoneHash: String, publicKeyBase64: String, deviceId: String) {
        myPhoneHash = phoneHash
        myPublicKeyBase64 = publicKeyBase64
        myDeviceId = deviceId

        Log.d(TAG, "Starting P2P Signaling Engine for hash: $phoneHash, device: $deviceId")
        // Subscribing here finds no client, so it calls initMqttConnection() and claims
        // isConnecting; the forced call below then fails compareAndSet and is skipped, leaving one
        // attempt.
        subscribeToSignalTopic(myPhoneHash)
        
        // Trigger initial setup
        initMqttConnection(force = true)
    }

    /**
     * Explicitly force reconnects the underlying connection to regain network heartbeat.
     */
    fun reconnect() {
        // Does nothing before start() or after stop(), because both leave the phone hash blank.
        if (myPhoneHash.isNotBlank()) {
            Log.d(TAG, "Explicit reconnect requested for hash: $myPhoneHash")
            initMqttConnection(force = true)
        }
    }

    /**
     * Fails over to a secondary broker if sticky broker fails consistently.
     */
    private fun selectBroker(): String {
        val sticky = lastWorkingBroker
        // Example: the last working broker is X. With 2 failures, X is returned. With 3 failures,
        // the counter resets and an odd connectionAttempts picks the fallback. Once that fails,
        // the counter is 1 again, so X is tried next.
        return if (sticky != null && consecutiveFailuresOnSticky < MAX_STICKY_FAILURES) {
            sticky
        } else {
            consecutiveFailuresOnSticky = 0
            // Reached when no broker has worked yet or the sticky one failed too often; even
            // attempt counts use the primary, odd ones the fallback.
            if (connectionAttempts % 2 == 0) PRIMARY_BROKER else FALLBACK_BROKER
        }
    }

    private fun calculateBackoffDelay(): Long {
        // The exponent caps at 4: attempts 0, 1, 2 and 3 give 2000, 4000, 8000 and 16000 ms before
        // jitter, and 4 or more gives 32000, which the cap below cuts to 30000.
        val exponentialDelay = BASE_RECONNECT_DELAY_MS * (1L shl min(connectionAttempts, 4))
        val jitter = (Math.random() * 500).toLong()
        // The cap applies after jitter is added, so every delay at attempt 4 or later is exactly
        // 30000 ms.
        return min(exponentialDelay + jitter, MAX_RECONNECT_DELAY_MS)
    }

    fun initMqttConnection(force: Boolean = false) {
        // force only skips these two early returns; an attempt already in flight still wins,
        // because the compareAndSet below fails.
        if (!force && isConnecting.get()) return
        if (!force && mqttClient?.isConnected == true) return

        if (!isConnecting.compareAndSet(false, true)) {
            Log.d(TAG, "Connection already in progress, skipping duplicate attempt")
            return
        }

        scope.launch {
            try {
                // Runs on the IO dispatcher because the old client's forced disconnect blocks.
                val targetBrokerUrl = selectBroker()
                
                // Stable client ID derived from device ID and phone hash
                val shortHash = if (myPhoneHash.isNotBlank()) myPhoneHash.take(8) else "anon"
                val shortDeviceId = if (myDeviceId.isNotBlank()) myDeviceId.take(8) else "dev"
                // Example: device ID "abcdef123456" and hash "9f8e7d6c5b4a" give
                // "brisavo_abcdef12_9f8e7d6c". The ID stays the same across reconnects, which lets
                // the non-clean session below be resumed.
                val clientId = "brisavo_$shortDeviceId" + "_" + shortHash

                // Close existing instance
                mqttClient?.let { oldClient ->
                    try {
                        // The old client is shut down before the new one is created, so two
                        // clients with the same ID never compete for the broker session; close
                        // errors are ignored.
                        if (oldClient.isConnected) {
                            oldClient.disconnectForcibly(300, 300)
                        }
                        oldClient.close()
                    } catch (ignored: Exception) {}
                }

                Log.d(TAG, "Initializing MQTT client (Stable ID): $clientId -> $targetBrokerUrl (attempt #${connectionAttempts})")

                // Paho internal memory persistence
                val newClient = MqttAsyncClient(targetBrokerUrl, clientId, MemoryPersistence())
                // Assigned before connect() so the callbacks, sendSignal and the heartbeat all see
                // the new client, even while it is still connecting.
                mqttClient = newClient

                newClient.setCallback(object : MqttCallbackExtended {
                    override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                        Log.d(TAG, "MQTT Connection Established to $serverURI (reconnect: $reconnect)")
                        // Applies the same success steps as the connect listener's onSuccess;
                        // resubscribing and draining both return early if the client is not
                        // connected.
                        isConnecting.set(false)
                        _isConnectedState.value = true
                        connectionAttempts = 0
                        consecutiveFailuresOnSticky = 0
                        lastWorkingBroker = targetBrokerUrl
                        
                        // Restore subscriptions lost during disconnect
                        resubscribeAllTopics()
                        // Flush buffered outbound packets
                        drainPendingOutboundSignals()
                        
                        // Also flush the offline outbox queue
                        try {
                            // Outbox errors are swallowed so they cannot break the connect
                            // callback.
                            OutboxManager.getInstance(context).drainOutboxQueue()
                        } catch (ignored: Exception) {}
                    }

                    override fun connectionLost(cause: Throwable?) {
                        Log.w(TAG, "MQTT Connection Lost: ${cause?.message}")
                        _isConnectedState.value = false
                        isConnecting.set(false)
                        // Both counters grow on every loss, which lengthens the backoff and pushes
                        // selectBroker toward failover.
                        connectionAttempts++
                        consecutiveFailuresOnSticky++
                        scheduleReconnect()
                    }

                    override fun messageArrived(topic: String?, message: MqttMessage?) {
                        if (message == null) return
                        try {
                            // Payloads are decoded as UTF-8, and any message that fromJson cannot
                            // parse is dropped without an error.
                            val payloadStr = String(message.payload, Charsets.UTF_8)
                            val envelope = SignalingEnvelope.fromJson(payloadStr) ?: return

                            // Reject self-loopback
                            if (envelope.senderHash == myPhoneHash) return

                            // Reject replays
                            if (!seenSignalNonces.add(envelope.nonce)) return
                            // Presence is recorded only for envelopes that pass both the loopback
                            // and nonce checks.
                            lastSeenMillis[envelope.senderHash] = System.currentTimeMillis()

                            // If no collector is active the envelope is simply not delivered. If
                            // the buffer is full, tryEmit returns false and the envelope is lost,
                            // although its nonce is already marked as seen.
                            _incomingSignals.tryEmit(envelope)
                            Log.d(TAG, "Instant P2P Delivery: Received ${envelope.type} from ${envelope.senderHash} on $topic")

                        } catch (e: Exception) {
                            Log.e(TAG, "Error processing incoming P2P signal on $topic", e)
                        }
                    }

                    override fun deliveryComplete(token: IMqttDeliveryToken?) {
                        // Successfully acknowledged publish
                    }
                })

                // Connect options
                val connOptions = MqttConnectOptions().apply {
                    // A persistent session means the broker keeps this client ID's subscriptions
                    // and QoS 1 messages across reconnects.
                    isCleanSession = false
                    connectionTimeout = 15
                    keepAliveInterval = 60
                    isAutomaticReconnect = false // scheduleReconnect builds the next client
                    serverURIs = brokerUris.toTypedArray()
                }

                // Connect is asynchronous; the launched coroutine ends here, and isConnecting
                // stays set until onSuccess or onFailure clears it.
                newClient.connect(connOptions, null, object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        Log.d(TAG, "MQTT connected successfully to $targetBrokerUrl")
                        isConnecting.set(false)
                        _isConnectedState.value = true
                        connectionAttempts = 0
                        consecutiveFailuresOnSticky = 0
                        lastWorkingBroker = targetBrokerUrl
                        
                        resubscribeAllTopics()
                        drainPendingOutboundSignals()
                        
                        try {
                            OutboxManager.getInstance(context).drainOutboxQueue()
                        } catch (ignored: Exception) {}
                    }

                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        Log.w(TAG, "Failed connecting to $targetBrokerUrl: ${exception?.message}")
                        isConnecting.set(false)
                        _isConnectedState.value = false
                        // Counts the failure like connectionLost does, then relies on
                        // scheduleReconnect for the next attempt.
                        connectionAttempts++
                        consecutiveFailuresOnSticky++
                        scheduleReconnect()
                    }
                })

            } catch (e: Exception) {
                // Covers exceptions thrown while building the client or starting connect, so
                // isConnecting cannot stay stuck at true.
                Log.e(TAG, "Error initializing MQTT connection", e)
                isConnecting.set(false)
                _isConnectedState.value = false
                connectionAttempts++
                consecutiveFailuresOnSticky++
                scheduleReconnect()
            }
        }
    }

    /**
     * The delay is computed from connectionAttempts as it stands now, which the caller has already
     * incremented.
     */
    private fun scheduleReconnect() {
        val delayMs = calculateBackoffDelay()
        Log.d(TAG, "Scheduling reconnect in ${delayMs}ms (attempt #$connectionAttempts)")
        scope.launch {
            delay(delayMs)
            if (myPhoneHash.isNotBlank()) {
                // Skips the retry if stop() cleared the identity or another path connected during
                // the delay.
                if (mqttClient == null || mqttClient?.isConnected == false) {
                    initMqttConnection(force = true)
                }
            }
        }
    }

    private fun resubscribeAllTopics() {
        val client = mqttClient ?: return
        if (!client.isConnected) return

        // Ensure our primary receiver topic is listed
        if (myPhoneHash.isNotBlank()) {
            // Prefix stripping matches subscribeToSignalTopic, so the own topic is not added twice
            // under different spellings.
            val hash = myPhoneHash.removePrefix("brisavo_sig_").removePrefix("brisavo/p2p/")
            subscribedTopics.add(hash)
        }

        // Every topic is re-requested at QoS 1; failures are only logged and are retried on the
        // next connect.
        for (clean in subscribedTopics) {
            val mqttTopic = "brisavo/p2p/$clean"
            try {
                client.subscribe(mqttTopic, 1, null, object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        Log.d(TAG, "Active subscription confirmed: $mqttTopic")
                    }
                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        Log.w(TAG, "Failed subscribing to $mqttTopic: ${exception?.message}")
                    }
                })
            } catch (e: Exception) {
                Log.e(TAG, "Error initiating subscription for $mqttTopic", e)
            }
        }
    }

    fun subscribeToSignalTopic(topic: String) {
        // Example: "brisavo_sig_abc" and "brisavo/p2p/abc" both become "abc", which maps to topic
        // "brisavo/p2p/abc".
        val clean = topic.removePrefix("brisavo_sig_").removePrefix("brisavo/p2p/")
        if (clean.isBlank()) return
        
        // Recorded before the connected check, so a topic added while offline is subscribed by
        // resubscribeAllTopics on connect.
        subscribedTopics.add(clean)

        val client = mqttClient
        // When offline, the else branch calls a non-forced initMqttConnection, which returns at
        // once if an attempt is in flight or the client is connected.
        if (client != null && client.isConnected) {
            val mqttTopic = "brisavo/p2p/$clean"
            try {
                client.subscribe(mqttTopic, 1, null, object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        Log.d(TAG, "Subscribed dynamically to $mqttTopic")
                    }
                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        Log.w(TAG, "Failed dynamic subscribe to $mqttTopic: ${exception?.message}")
                    }
                })
            } catch (e: Exception) {
                Log.e(TAG, "Error subscribing to $mqttTopic", e)
            }
        } else {
            // Not connected yet; start connecting
            initMqttConnection()
        }
    }

    /**
     * Sends signal instantaneously via MQTT. Queues and flushes if offline.
     */
    fun sendSignal(
        recipientHash: String,
        type: SignalType,
        sessionId: String,
        payloadJson: String = "{}",
        onResult: ((Boolean) -> Unit)? = null
    ) {
        // Envelope creation and publishing run on the IO scope; onResult is called later from that
        // coroutine or from a Paho callback thread.
        scope.launch {
            try {
                val signal = SignalingEnvelope.createSigned(
                    type = type,
                    sessionId = sessionId,
                    senderHash = myPhoneHash,
                    recipientHash = recipientHash,
                    senderPublicKeyBase64 = myPublicKeyBase64,
                    senderDeviceId = myDeviceId,
                    payloadJson = payloadJson
                )

                val payloadStr = signal.toJson()
                // The recipient hash is cleaned the same way subscribers clean theirs, so both
                // sides resolve to the same topic.
                val cleanHash = recipientHash.removePrefix("brisavo_sig_").removePrefix("brisavo/p2p/")
                val targetTopic = "brisavo/p2p/$cleanHash"
                val payloadBytes = payloadStr.toByteArray(Charsets.UTF_8)

                val client = mqttClient
                // A false onResult in the branches below means the signal was queued, not
                // discarded; it is sent when drainPendingOutboundSignals runs after a connect.
                if (client != null && client.isConnected) {
                    try {
                        val msg = MqttMessage(payloadBytes).apply {
                            qos = 1
                            isRetained = false
                        }

                        client.publish(targetTopic, msg, null, object : IMqttActionListener {
                            override fun onSuccess(asyncActionToken: IMqttToken?) {
                                Log.d(TAG, "Dispatched P2P signal ${type.name} to $cleanHash via MQTT")
                                onResult?.invoke(true)
                            }

                            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                                Log.w(TAG, "Failed publishing P2P signal to $cleanHash: ${exception?.message}. Re-queueing.")
                                // Re-queue if publish fails
                                pendingOutboundQueue.add(Pair(targetTopic, payloadBytes))
                                // Forces a new client even though one looked connected, since a
                                // failed publish is taken as a broken connection.
                                initMqttConnection(force = true)
                                onResult?.invoke(false)
                            }
                        })
                    } catch (e: Exception) {
                        Log.e(TAG, "Error publishing signal via MQTT. Re-queueing.", e)
                        pendingOutboundQueue.add(Pair(targetTopic, payloadBytes))
                        initMqttConnection(force = true)
                        onResult?.invoke(false)
                    }
                } else {
                    Log.d(TAG, "Signaling offline. Queued outbound signal for $cleanHash")
                    pendingOutboundQueue.add(Pair(targetTopic, payloadBytes))
                    // Forced so the queued signal gets a connection attempt now, unless one is
                    // already in flight.
                    initMqttConnection(force = true)
                    onResult?.invoke(false)
                }
            } catch (e: Exception) {
                // Only an envelope that could not be built or serialized is dropped without being
                // queued.
                Log.e(TAG, "Error creating signal envelope", e)
                onResult?.invoke(false)
            }
        }
    }

    private fun drainPendingOutboundSignals() {
        val client = mqttClient ?: return
        if (!client.isConnected) return

        // Uses the client captured above, so a client swap during draining stops the loop through
        // the connected check instead of publishing to the new instance.
        scope.launch {
            var succeededCount = 0
            while (true) {
                val next = pendingOutboundQueue.poll() ?: break
                // On disconnect the item goes back at the tail, behind anything still queued.
                if (!client.isConnected) {
                    pendingOutboundQueue.add(next) // re-insert
                    break
                }
                try {
                    val msg = MqttMessage(next.second).apply {
                        qos = 1
                        isRetained = false
                    }
                    // Counted as sent once publish accepts the message, without waiting for broker
                    // acknowledgement; the 100 ms pause below spaces out the flush.
                    client.publish(next.first, msg)
                    succeededCount++
                    delay(100)
                } catch (e: Exception) {
                    Log.e(TAG, "Error flushing buffered signal, re-queuing", e)
                    pendingOutboundQueue.add(next)
                    break
                }
            }
            if (succeededCount > 0) {
                Log.d(TAG, "Successfully flushed $succeededCount buffered signals.")
            }
        }
    }

    /**
     * Heartbeat checking the connection every 10 seconds
     */
    private fun startHeartbeat() {
        scope.launch {
            while (isActive) {
                // Runs every 10 s for the life of the scope, and refreshes isConnectedState even
                // when no callback fired.
                delay(10000)
                if (myPhoneHash.isNotBlank()) {
                    val connected = mqttClient?.isConnected == true
                    _isConnectedState.value = connected
                    if (!connected) {
                        Log.d(TAG, "Heartbeat: Signaling disconnected. Triggering auto-reconnect...")
                        initMqttConnection(force = true)
                    }
                }
            }
        }
    }

    fun stop() {
        // Without an identity the heartbeat and a scheduled reconnect leave the connection closed.
        myPhoneHash = ""
        // Clearing topics and the queue means a later start() begins with only its own topic and
        // no pending signals; lastSeenMillis and the seen nonces are kept.
        subscribedTopics.clear()
        pendingOutboundQueue.clear()
        _isConnectedState.value = false
        try {
            mqttClient?.disconnectForcibly(500, 500)
            mqttClient?.close()
        } catch (ignored: Exception) {}
        mqttClient = null
    }

    /**
     * Reads the live client state, which can differ from isConnectedState until the next callback
     * or heartbeat tick.
     */
    fun isOnline(): Boolean = mqttClient?.isConnected == true

    /** When a signal last arrived from [peerHash], or null if none has. */
    fun queryPresence(peerHash: String): Long? = lastSeenMillis[peerHash]

    /**
     * The property value is split on commas without trimming, so entries must not contain spaces;
     * the list is read when the class is first loaded, and later assignments affect subsequent
     * connections.
     */
    companion object {
        /**
         * The broker URIs, primary first, for the client and its connect options. The system property
         * brisavo.mqtt.brokers (comma-separated) sets them, e.g. tcp://127.0.0.1:1883 for a local broker.
         */
        var brokerUris: List<String> = System.getProperty("brisavo.mqtt.brokers")?.split(",")
            ?: listOf("ssl://broker.emqx.io:8883", "ssl://broker.hivemq.com:8883")
    }
}
