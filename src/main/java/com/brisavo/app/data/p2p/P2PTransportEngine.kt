/*
 * Moves encrypted chat messages and their delivery and read acknowledgements between devices over
 * an HTTP publish/subscribe relay. initSession must run first: it records the local phone number,
 * name and phone hash that every outgoing packet and each room id use, then opens listeners on the
 * personal inbox topic and on one room topic per stored chat. Outgoing packets are JSON strings
 * POSTed to both the pair's room topic and the recipient's inbox topic. Incoming lines from each
 * streaming GET are filtered, deduplicated by packetId and turned into status updates or stored
 * messages in LocalStore. All network work runs in one IO coroutine scope.
 */
package com.brisavo.app.data.p2p

import android.content.Context
import android.util.Log
import com.brisavo.app.data.crypto.CryptoManager
import com.brisavo.app.data.crypto.EncryptedPacket
import com.brisavo.app.data.local.LocalStore
import com.brisavo.app.data.models.Message
import com.brisavo.app.data.models.MessageStatus
import com.brisavo.app.data.models.MessageType
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Built only through getInstance, so one engine owns the listener map, the dedup set and the
 * session fields for the whole process.
 */
class P2PTransportEngine private constructor(private val context: Context) {
    private val TAG = "P2PTransportEngine"
    /**
     * SupervisorJob keeps an exception in one launched send or listener from cancelling its
     * sibling coroutines; each launch still catches its own exceptions.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val localStore = LocalStore.getInstance(context)

    /**
     * Maps topic name to its streaming listener job; listenToTopic checks it so each topic gets at
     * most one listener, and no entry is ever removed here.
     */
    private val activeListeners = ConcurrentHashMap<String, Job>()
    /**
     * Holds the packetIds already handled. Each packet is published to both the room and the inbox
     * topic, so the same packet can arrive twice, and add() returning false drops the second copy.
     */
    private val processedPacketIds = Collections.synchronizedSet(HashSet<String>())

    /**
     * Empty until initSession; subscribeToAllActiveChats skips work while it is blank, but the
     * send and ack methods do not check it.
     */
    private var myPhoneNumber = ""
    private var myPhoneHash = ""
    private var myName = "User"

    // Public HTTP-based pub/sub relay
    private val RELAY_BASE_URL = "https://ntfy.sh"

    companion object {
        @Volatile
        private var INSTANCE: P2PTransportEngine? = null

        /**
         * Double-checked locking: the volatile read avoids the lock once an instance exists, and
         * the second null check inside synchronized stops two threads from each creating an
         * engine. Only the application context is kept.
         */
        fun getInstance(context: Context): P2PTransportEngine {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: P2PTransportEngine(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * Sets the identity fields and then subscribes. Calling it again with another number updates
     * the fields, but listeners on earlier topics keep running because activeListeners still holds
     * them.
     */
    fun initSession(phoneNumber: String, name: String) {
        this.myPhoneNumber = phoneNumber
        this.myName = name
        this.myPhoneHash = CryptoManager.hashPhoneNumber(phoneNumber)
        
        Log.d(TAG, "P2PTransportEngine initialized for hash: $myPhoneHash")

        // Start listening to personal inbox topic to receive incoming chat requests
        listenToTopic("brisavo_inbox_$myPhoneHash")

        // Start listening to all active chat rooms in the local store to restore active connections
        subscribeToAllActiveChats()
    }

    fun subscribeToAllActiveChats() {
        scope.launch {
            // Reads a snapshot of the chat list when the coroutine starts; a chat added later gets
            // its room listener only when a message is sent to it.
            val chats = localStore.chatsState.value
            for (chat in chats) {
                val peerPhone = chat.peerUser.phoneNumber
                // Chats without a peer phone, and calls made before initSession, are skipped
                // because no room id can be formed.
                if (peerPhone.isNotBlank() && myPhoneNumber.isNotBlank()) {
                    val roomId = CryptoManager.derivePairingRoomId(myPhoneNumber, peerPhone)
                    listenToTopic("brisavo_room_$roomId")
                }
            }
        }
    }

    /**
     * Returns at once. The coroutine encrypts message.text with a key derived from the peer's
     * public key, builds the MESSAGE_ENVELOPE JSON, publishes it to two topics and marks the
     * message SENT. Any exception, including a missing key or a non-2xx relay reply, leaves it
     * PENDING_OUTBOX instead.
     */
    fun sendEncryptedMessage(
        chatId: String,
        message: Message,
        peerPhoneNumber: String,
        peerPublicKeyBase64: String? = null
    ) {
        scope.launch {
            try {
                val myPublicBase64 = CryptoManager.getLocalPublicKeyBase64()

                // Derive the shared key. Without a valid peer key the peer could not decrypt, so the message stays queued.
                val secretKey = if (!peerPublicKeyBase64.isNullOrBlank()) {
                    try {
                        val peerPublicKey = CryptoManager.importPublicKey(peerPublicKeyBase64)
                        CryptoManager.deriveSharedAesKey(peerPublicKey)
                    } catch (e: Exception) {
                        // Wrapping the import or derivation failure sends it to the outer catch,
                        // so a bad key is handled the same way as a missing one.
                        throw IllegalStateException("Invalid public key of $peerPhoneNumber", e)
                    }
                } else {
                    throw IllegalStateException("No public key of $peerPhoneNumber")
                }

                // Only the text is encrypted; the sender phone, name, message type and packetId
                // travel in clear JSON fields next to the IV and ciphertext.
                val encryptedPacket = CryptoManager.encryptMessage(message.text, secretKey)
                val recipientPhoneHash = CryptoManager.hashPhoneNumber(peerPhoneNumber)
                val pairingRoomId = CryptoManager.derivePairingRoomId(myPhoneNumber, peerPhoneNumber)

                val wirePacket = JSONObject().apply {
                    put("packetType", "MESSAGE_ENVELOPE")
                    // The local message id becomes the packetId. The receiver stores the message
                    // under this id and echoes it back as ackMessageId, so the returning acks
                    // update this same message.
                    put("packetId", message.id)
                    put("senderPhoneHash", myPhoneHash)
                    put("senderPhone", myPhoneNumber)
                    put("senderName", myName)
                    put("recipientPhoneHash", recipientPhoneHash)
                    // The receiver reads this field to derive its side of the shared key.
                    put("senderPublicKeyBase64", myPublicBase64)
                    put("ivBase64", encryptedPacket.ivBase64)
                    put("encryptedPayloadBase64", encryptedPacket.cipherTextBase64)
                    put("messageType", message.type.name)
                    put("timestampMillis", System.currentTimeMillis())
                }

                // publishToTopic rethrows on failure, so if the room publish fails, the inbox
                // publish and the SENT update are both skipped.
                val wirePacketString = wirePacket.toString()

                // Broadcast to conversation room link
                publishToTopic("brisavo_room_$pairingRoomId", wirePacketString)

                // Broadcast to recipient's personal open inbox
                publishToTopic("brisavo_inbox_$recipientPhoneHash", wirePacketString)

                // Mark message as sent
                localStore.updateMessageStatus(message.id, MessageStatus.SENT)

                // Start listening to this room to catch the read/delivered ACKs
                listenToTopic("brisavo_room_$pairingRoomId")

            } catch (e: Exception) {
                // The message is set back to PENDING_OUTBOX; nothing in this class resends it.
                Log.e(TAG, "Error sending encrypted message", e)
                localStore.updateMessageStatus(message.id, MessageStatus.PENDING_OUTBOX)
            }
        }
    }

    /**
     * Publishes a DELIVERY_ACK that names the acknowledged message in ackMessageId. A fresh random
     * packetId stops the delivery ack and a later read ack for the same message from being dropped
     * as duplicates of each other.
     */
    fun sendDeliveryAck(packetId: String, peerPhone: String) {
        scope.launch {
            try {
                val pairingRoomId = CryptoManager.derivePairingRoomId(myPhoneNumber, peerPhone)
                val peerPhoneHash = CryptoManager.hashPhoneNumber(peerPhone)

                val ackPacket = JSONObject().apply {
                    put("packetType", "DELIVERY_ACK")
                    put("packetId", UUID.randomUUID().toString())
                    put("ackMessageId", packetId)
                    put("senderPhoneHash", myPhoneHash)
                    put("recipientPhoneHash", peerPhoneHash)
                    put("timestampMillis", System.currentTimeMillis())
                }
                val ackString = ackPacket.toString()

                publishToTopic("brisavo_room_$pairingRoomId", ackString)
                publishToTopic("brisavo_inbox_$peerPhoneHash", ackString)

            } catch (e: Exception) {
                // Failures are only logged; the ack is not retried.
                Log.e(TAG, "Failed to send delivery ack", e)
            }
        }
    }

    /**
     * Same flow as sendDeliveryAck but with READ_ACK, which the peer's handleIncomingWirePacket
     * maps to MessageStatus.READ.
     */
    fun sendReadAck(packetId: String, peerPhone: String) {
        scope.launch {
            try {
                val pairingRoomId = CryptoManager.derivePairingRoomId(myPhoneNumber, peerPhone)
                val peerPhoneHash = CryptoManager.hashPhoneNumber(peerPhone)

                val ackPacket = JSONObject().apply {
                    put("packetType", "READ_ACK")
                    put("packetId", UUID.randomUUID().toString())
                    put("ackMessageId", packetId)
                    put("senderPhoneHash", myPhoneHash)
                    put("recipientPhoneHash", peerPhoneHash)
                    put("timestampMillis", System.currentTimeMillis())
                }
                val ackString = ackPacket.toString()

                publishToTopic("brisavo_room_$pairingRoomId", ackString)
                publishToTopic("brisavo_inbox_$peerPhoneHash", ackString)

            } catch (e: Exception) {
                Log.e(TAG, "Failed to send read ack", e)
            }
        }
    }

    /**
     * Starts at most one long-lived coroutine per topic. It holds a streaming GET open on the
     * relay's /json endpoint and reconnects in a loop until the scope is cancelled.
     */
    private fun listenToTopic(topicName: String) {
        // A repeat call for a topic that already has a job returns at once, which is why
        // sendEncryptedMessage can call this on every send.
        if (activeListeners.containsKey(topicName)) return

        val listenJob = scope.launch {
            while (isActive) {
                var reader: BufferedReader? = null
                var connection: HttpURLConnection? = null
                try {
                    val streamUrl = URL("$RELAY_BASE_URL/$topicName/json")
                    connection = streamUrl.openConnection() as HttpURLConnection
                    connection.apply {
                        requestMethod = "GET"
                        // With a 60 s read timeout, readLine throws if the stream stays silent
                        // that long; the outer catch then waits and the loop reconnects.
                        readTimeout = 60000
                        connectTimeout = 15000
                        setRequestProperty("Accept", "application/x-ndjson")
                    }

                    // A non-200 answer skips reading and falls through to the 2 s pause before the
                    // next attempt.
                    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                        reader = BufferedReader(InputStreamReader(connection.inputStream))

                        // Read lines continuously from streaming JSON Lines endpoint
                        while (isActive) {
                            // null means the server closed the stream; break leaves the inner loop
                            // so the outer loop reconnects.
                            val line = reader.readLine() ?: break
                            try {
                                val lineObj = JSONObject(line)
                                // Only lines whose event field is "message" carry a payload; other
                                // events, and lines that fail to parse, are passed over by the
                                // catch below.
                                if (lineObj.optString("event") == "message") {
                                    val payload = lineObj.optString("message")
                                    if (payload.isNotBlank()) {
                                        // Runs on this listener's coroutine, so the next line is
                                        // read only after this packet has been handled.
                                        handleIncomingWirePacket(payload)
                                    }
                                }
                            } catch (e: Exception) {
                                // Ignore malformed lines / keep-alive events
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Wait longer after a failed connection
                    delay(3000)
                } finally {
                    // Closing the reader and the connection on every exit frees the socket before
                    // the next attempt.
                    try { reader?.close() } catch (e: Exception) {}
                    try { connection?.disconnect() } catch (e: Exception) {}
                }
                // After a failure the total wait is 3 s plus this 2 s, so 5 s; after a closed
                // stream or a non-200 reply it is 2 s.
                delay(2000) // Pause before reconnecting
            }
        }
        // Stored under the topic name so the containsKey check above finds it on later calls.
        activeListeners[topicName] = listenJob
    }

    /**
     * Parses one relay payload, drops its own and repeated packets, turns acks into status
     * changes, and decrypts, stores and acknowledges message envelopes. Every exception is caught
     * and logged, so a bad packet does not end the listener loop.
     */
    private fun handleIncomingWirePacket(rawPayload: String) {
        try {
            val json = JSONObject(rawPayload)
            val packetType = json.optString("packetType")
            val packetId = json.optString("packetId")
            val senderPhoneHash = json.optString("senderPhoneHash")
            val recipientPhoneHash = json.optString("recipientPhoneHash")

            // 1. Discard self-sent packets
            if (senderPhoneHash == myPhoneHash) return

            // 2. Discard duplicate packets
            if (!processedPacketIds.add(packetId)) return

            // Handle Acknowledgement packets
            when (packetType) {
                "DELIVERY_ACK" -> {
                    // ackMessageId is the packetId of the original envelope, which equals the
                    // sender's local message id, so the status update reaches that message.
                    val ackMessageId = json.optString("ackMessageId")
                    if (ackMessageId.isNotBlank()) {
                        localStore.updateMessageStatus(ackMessageId, MessageStatus.DELIVERED)
                    }
                    return
                }
                "READ_ACK" -> {
                    val ackMessageId = json.optString("ackMessageId")
                    if (ackMessageId.isNotBlank()) {
                        localStore.updateMessageStatus(ackMessageId, MessageStatus.READ)
                    }
                    return
                }
            }

            // Any other packetType, including an empty one, is ignored after it has already been
            // recorded as processed.
            if (packetType != "MESSAGE_ENVELOPE") return

            // It's a Message Envelope
            val senderPhone = json.optString("senderPhone")
            // The fallback name is used only when createOrGetChatByPhone makes a new chat below.
            val senderName = json.optString("senderName", "Contact")
            val senderPublicBase64 = json.optString("senderPublicKeyBase64")
            val ivBase64 = json.optString("ivBase64")
            val cipherTextBase64 = json.optString("encryptedPayloadBase64")
            val messageTypeStr = json.optString("messageType", "TEXT")

            // An unknown or missing type name falls back to TEXT instead of dropping the message.
            val messageType = try {
                MessageType.valueOf(messageTypeStr)
            } catch (e: Exception) {
                MessageType.TEXT
            }

            // Decrypt payload
            val myMasterKeyPair = CryptoManager.getOrCreateMasterKeyPair()
            val secretKey = if (senderPublicBase64.isNotBlank()) {
                try {
                    val senderPublicKey = CryptoManager.importPublicKey(senderPublicBase64)
                    CryptoManager.deriveSharedAesKey(senderPublicKey)
                } catch (e: Exception) {
                    CryptoManager.deriveSharedAesKey(myMasterKeyPair.public)
                }
            } else {
                CryptoManager.deriveSharedAesKey(myMasterKeyPair.public)
            }

            // If decryption throws, the message is still stored with a placeholder text so it
            // appears in the chat.
            val decryptedText = try {
                val packet = EncryptedPacket(ivBase64, cipherTextBase64)
                CryptoManager.decryptMessage(packet, secretKey)
            } catch (e: Exception) {
                "[Encrypted Message]"
            }

            // Find the chat for this sender or create a new one
            val allChats = localStore.chatsState.value
            // A chat matches on the peer phone number or on an id equal to that phone; otherwise
            // createOrGetChatByPhone supplies one under the sender's name.
            val existingChat = allChats.find { it.peerUser.phoneNumber == senderPhone || it.id == senderPhone }
            val chat = existingChat ?: localStore.createOrGetChatByPhone(senderName, senderPhone)

            // The packetId is reused as the local message id. The timestamp is the local receive
            // time in hour:minute AM/PM form, e.g. 3:07 PM, not the sender's timestampMillis.
            val incomingMessage = Message(
                id = packetId,
                chatId = chat.id,
                senderId = senderPhone,
                text = decryptedText,
                timestamp = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date()),
                isFromMe = false,
                status = MessageStatus.DELIVERED,
                type = messageType
            )

            // Save message into the local store
            localStore.saveIncomingMessage(incomingMessage)

            // Auto-acknowledge delivery status back to sender
            sendDeliveryAck(packetId, senderPhone)

        } catch (e: Exception) {
            Log.e(TAG, "Error handling wire packet", e)
        }
    }

    /**
     * POSTs the payload as the request body to RELAY_BASE_URL/topic and throws on any failure, so
     * callers choose the outcome: sendEncryptedMessage turns it into PENDING_OUTBOX, while the ack
     * senders only log it.
     */
    private suspend fun publishToTopic(topicName: String, payload: String) {
        // Keeps the blocking HTTP calls on the IO dispatcher whatever context the caller is in.
        withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                val url = URL("$RELAY_BASE_URL/$topicName")
                connection = url.openConnection() as HttpURLConnection
                connection.apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 10000
                    readTimeout = 10000
                    setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                }

                // use closes the writer, and with it the request body stream, before responseCode
                // is read.
                OutputStreamWriter(connection.outputStream, "UTF-8").use { writer ->
                    writer.write(payload)
                    writer.flush()
                }

                // Reading responseCode completes the request. check throws IllegalStateException
                // for any code outside 200..299, e.g. 429 or 500, and the catch logs and rethrows
                // it.
                val code = connection.responseCode
                Log.d(TAG, "Published to $topicName with code: $code")
                check(code in 200..299) { "Relay answered $code" }
            } catch (e: Exception) {
                Log.e(TAG, "Failed publishing to $topicName", e)
                throw e
            } finally {
                // Disconnects after both success and failure.
                try { connection?.disconnect() } catch (e: Exception) {}
            }
        }
    }
}
