/*
 * Moves files between peers as ordered, Base64-encoded chunk packets handed to caller-supplied
 * callbacks, so the same instance can both send and receive. The sender reads the file on a
 * background coroutine, announces it with a checksum, streams chunks and pauses while too many
 * chunk bytes are unacknowledged. The receiver writes each chunk at its offset, acks it and, on
 * the completion packet, re-hashes the file before reporting success. Both sides publish progress
 * through a per-transfer metrics StateFlow. Every map is keyed by transferId, so a start or resume
 * packet must be handled before that transfer's chunks are kept.
 */
package com.brisavo.app.data.p2p.transfer

import android.content.Context
import android.util.Base64
import android.util.Log
import com.brisavo.app.data.p2p.model.FileChunkPacket
import com.brisavo.app.data.p2p.model.FilePacketType
import com.brisavo.app.data.p2p.model.FileTransferMetrics
import com.brisavo.app.data.p2p.model.TransferStatus
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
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
 * Handles bi-directional P2P file transfers:
 * - Slices files into fixed-size chunks
 * - Implements throughput flow-control (backoff on unacknowledged in-flight bytes)
 * - Verifies SHA-256 integrity
 * - Emits speed, bytes, ETA, and progress state flows
 */
class FileTransferManager(private val context: Context) {

    /**
     * Both sides compute file offsets as chunkIndex * CHUNK_SIZE_BYTES, so sender and receiver
     * must use the same value or chunks land at wrong positions.
     */
    private val CHUNK_SIZE_BYTES = 16384        // 16KB data slice
    /**
     * With 16384-byte chunks, four unacknowledged chunks (4 * 16384 = 65536) reach this mark and
     * pause the sender.
     */
    private val BUFFER_HIGH_THRESHOLD_BYTES = 65536 // 64KB high watermark for slow-down
    private val TAG = "BrisavoFileTransfer"

    /**
     * The SupervisorJob keeps one failed transfer coroutine from cancelling the others; the IO
     * dispatcher suits the blocking file reads and hashing.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Metrics flow map indexed by transferId
    private val _transferMetrics = ConcurrentHashMap<String, MutableStateFlow<FileTransferMetrics>>()
    /**
     * Returns null until sendFile or a start/resume packet has registered a flow for this id.
     */
    fun getMetricsFlow(transferId: String): StateFlow<FileTransferMetrics>? {
        return _transferMetrics[transferId]?.asStateFlow()
    }

    /**
     * The sender adds each chunk's length after dispatching it, and every ack subtracts a full
     * chunk size.
     */
    private val inFlightBytesByTransfer = ConcurrentHashMap<String, AtomicLong>()
    /**
     * Holds the index from the most recent ack, which the sender reports as chunkIndex in its
     * metrics.
     */
    private val lastConfirmedChunkByTransfer = ConcurrentHashMap<String, AtomicInteger>()

    // Files being actively received: mapped by transferId
    private val receivingFiles = ConcurrentHashMap<String, File>()
    /**
     * Start/resume packet for the transfer, supplying totalChunks, totalBytes, MIME type and the
     * expected checksum.
     */
    private val receivingMetadata = ConcurrentHashMap<String, FileChunkPacket>()
    /**
     * Received chunk indices are kept as keys, so a duplicate chunk does not raise the count used
     * for progress.
     */
    private val receivingChunksBitset = ConcurrentHashMap<String, ConcurrentHashMap<Int, Boolean>>()

    /**
     * Slices a local file into chunks and hands them to [onSendPacket].
     * Pauses while unacknowledged bytes exceed the high watermark.
     */
    fun sendFile(
        file: File,
        mimeType: String,
        existingTransferId: String? = null,
        startFromChunk: Int = 0,
        onSendPacket: (FileChunkPacket) -> Unit
    ): String {
        // Passing the earlier id on resume lets the receiver find the file and chunk map it
        // already holds.
        val transferId = existingTransferId ?: UUID.randomUUID().toString()
        val totalBytes = file.length()
        // Ceiling division, e.g. 40000 bytes gives (40000 + 16383) / 16384 = 3 chunks; an empty
        // file gives 0, raised to 1.
        val totalChunks = ((totalBytes + CHUNK_SIZE_BYTES - 1) / CHUNK_SIZE_BYTES).toInt().coerceAtLeast(1)

        // A resumed transfer starts with nothing in flight; acks of the earlier attempt are gone.
        val inFlightCounter = AtomicLong(0L).also { inFlightBytesByTransfer[transferId] = it }
        // getOrPut keeps an existing counter, so startFromChunk seeds it only the first time this
        // id is sent.
        val confirmedChunkCounter = lastConfirmedChunkByTransfer.getOrPut(transferId) { AtomicInteger(startFromChunk) }

        // Initialize local metrics flow state
        val metricsFlow = _transferMetrics.getOrPut(transferId) {
            // An existing flow is kept as it is. Example for a new one: resuming at chunk 3 of a
            // 40000-byte file gives 3 * 16384 = 49152, capped at 40000.
            MutableStateFlow(
                FileTransferMetrics(
                    transferId = transferId,
                    fileName = file.name,
                    mimeType = mimeType,
                    totalBytes = totalBytes,
                    bytesTransferred = (startFromChunk.toLong() * CHUNK_SIZE_BYTES).coerceAtMost(totalBytes),
                    progress = if (totalChunks > 0) startFromChunk.toFloat() / totalChunks else 0f,
                    speedBytesPerSec = 0L,
                    etaSeconds = 0L,
                    chunkIndex = startFromChunk,
                    status = TransferStatus.TRANSFERRING
                )
            )
        }

        // The id is returned at once; reading, hashing and every onSendPacket call happen later on
        // an IO thread.
        scope.launch {
            var stream: RandomAccessFile? = null
            try {
                // Calculate file SHA-256 checksum for integrity
                val checksum = calculateFileSha256(file)

                // Send Start/Resume Packet
                if (startFromChunk == 0) {
                    // The whole file is hashed before any packet goes out, so the announcement
                    // carries the checksum the receiver checks on completion.
                    onSendPacket(
                        FileChunkPacket(
                            type = FilePacketType.FILE_START,
                            transferId = transferId,
                            totalChunks = totalChunks,
                            fileName = file.name,
                            mimeType = mimeType,
                            totalBytes = totalBytes,
                            sha256Checksum = checksum
                        )
                    )
                } else {
                    // The resume packet carries the starting chunk so the receiver's metrics begin
                    // at that point.
                    onSendPacket(
                        FileChunkPacket(
                            type = FilePacketType.FILE_RESUME,
                            transferId = transferId,
                            chunkIndex = startFromChunk,
                            totalChunks = totalChunks,
                            fileName = file.name,
                            mimeType = mimeType,
                            totalBytes = totalBytes,
                            sha256Checksum = checksum
                        )
                    )
                }

                val startOffset = startFromChunk.toLong() * CHUNK_SIZE_BYTES
                stream = RandomAccessFile(file, "r")
                // Seeking to a chunk boundary keeps chunk indices in step with the receiver's
                // write offsets.
                stream.seek(startOffset)

                var chunkIndex = startFromChunk
                val buffer = ByteArray(CHUNK_SIZE_BYTES)
                val startTime = System.currentTimeMillis()
                var bytesSent = startOffset
                var read = stream.read(buffer)

                // When the coroutine is cancelled, delay throws CancellationException, which the
                // catch block below turns into FAILED.
                while (read != -1 && isActive) {
                    // Flow Control / Backpressure Throttling
                    // If the outstanding unacknowledged bytes are too high, pause until acks bring them down.
                    while (inFlightCounter.get() >= BUFFER_HIGH_THRESHOLD_BYTES && isActive) {
                        // Polls every 10 ms; only FILE_CHUNK_ACK handling in handleIncomingPacket
                        // lowers the counter.
                        delay(10)
                    }

                    // The buffer is reused for the next read, so it is encoded here; a short read
                    // is trimmed so only the bytes actually read are sent.
                    val dataToSend = if (read == CHUNK_SIZE_BYTES) buffer else buffer.copyOf(read)
                    val base64String = Base64.encodeToString(dataToSend, Base64.NO_WRAP)

                    // Dispatch Chunk Packet
                    onSendPacket(
                        FileChunkPacket(
                            type = FilePacketType.FILE_CHUNK,
                            transferId = transferId,
                            chunkIndex = chunkIndex,
                            totalChunks = totalChunks,
                            dataBase64 = base64String
                        )
                    )

                    // Update counters
                    inFlightCounter.addAndGet(read.toLong())
                    chunkIndex++
                    bytesSent += read

                    // Calculate Speed/ETA Metrics
                    val currentTime = System.currentTimeMillis()
                    val elapsedMs = currentTime - startTime
                    // Speed counts only bytes sent in this session, starting from startOffset, so
                    // a resume does not inflate it.
                    val elapsedSec = elapsedMs / 1000.0
                    
                    // Example: 163840 bytes in 2.0 s gives 81920 B/s; with 1000000 total, ETA =
                    // 836160 / 81920 = 10 s after integer division.
                    val speed = if (elapsedSec > 0) {
                        ((bytesSent - startOffset) / elapsedSec).toLong()
                    } else 0L
                    
                    val eta = if (speed > 0L) {
                        (totalBytes - bytesSent) / speed
                    } else 0L

                    // Progress follows bytes dispatched, while chunkIndex follows the last ack, so
                    // the two can differ.
                    metricsFlow.value = metricsFlow.value.copy(
                        bytesTransferred = bytesSent,
                        progress = (bytesSent.toFloat() / totalBytes).coerceIn(0f, 1f),
                        speedBytesPerSec = speed,
                        etaSeconds = eta,
                        chunkIndex = confirmedChunkCounter.get(),
                        status = TransferStatus.TRANSFERRING
                    )

                    read = stream.read(buffer)
                }

                // Closed before the completion packet; the second close in finally does nothing on
                // an already closed file.
                stream.close()

                // Send Completion Packet
                onSendPacket(
                    FileChunkPacket(
                        type = FilePacketType.FILE_COMPLETE,
                        transferId = transferId,
                        totalChunks = totalChunks,
                        sha256Checksum = checksum
                    )
                )

            } catch (e: Exception) {
                // Any failure here, including one thrown by onSendPacket or the hashing, marks the
                // transfer FAILED and skips FILE_COMPLETE.
                Log.e(TAG, "Error during chunked file transfer", e)
                metricsFlow.value = metricsFlow.value.copy(status = TransferStatus.FAILED)
            } finally {
                stream?.close()
            }
        }

        return transferId
    }

    /**
     * Processes an incoming file packet (Start, Resume, Chunk, Ack, Complete, Cancel).
     * Reassembles the file on disk chunk by chunk and validates integrity.
     */
    @Throws(IOException::class)
    fun handleIncomingPacket(
        packet: FileChunkPacket,
        onSendAck: (FileChunkPacket) -> Unit,
        onFileCompleted: (File, String) -> Unit
    ) {
        val transferId = packet.transferId
        when (packet.type) {
            FilePacketType.FILE_START, FilePacketType.FILE_RESUME -> {
                // A resume packet replaces the stored metadata.
                receivingMetadata[transferId] = packet
                // An existing chunk map is kept, so chunks received before a resume still count
                // toward progress.
                receivingChunksBitset.getOrPut(transferId) { ConcurrentHashMap() }

                // Create the local target file
                val file = receivingFiles.getOrPut(transferId) {
                    // The name comes from the sender; resolveReceiveFile throws IOException if it
                    // would leave filesDir. An existing file is reused, which keeps the bytes
                    // already written.
                    resolveReceiveFile("transfer_${transferId}_${packet.fileName ?: "file"}")
                }
                if (!file.exists()) {
                    file.createNewFile()
                }

                // Initialize reactive flows
                val metricsFlow = MutableStateFlow(
                    FileTransferMetrics(
                        transferId = transferId,
                        fileName = packet.fileName ?: "File",
                        mimeType = packet.mimeType ?: "application/octet-stream",
                        totalBytes = packet.totalBytes,
                        bytesTransferred = packet.chunkIndex.toLong() * CHUNK_SIZE_BYTES,
                        progress = if (packet.totalChunks > 0) packet.chunkIndex.toFloat() / packet.totalChunks else 0f,
                        speedBytesPerSec = 0L,
                        etaSeconds = 0L,
                        chunkIndex = packet.chunkIndex,
                        status = TransferStatus.TRANSFERRING
                    )
                )
                // The flow is always replaced, so collectors of an earlier flow for this id stop
                // seeing updates.
                _transferMetrics[transferId] = metricsFlow
            }

            FilePacketType.FILE_CHUNK -> {
                // A chunk whose transfer has no file yet is dropped without an ack.
                val base64Data = packet.dataBase64 ?: return
                val data = Base64.decode(base64Data, Base64.NO_WRAP) ?: return
                val localFile = receivingFiles[transferId] ?: return
                val meta = receivingMetadata[transferId]

                try {
                    // Write chunk data at its position in the file
                    require(meta == null || packet.chunkIndex in 0 until meta.totalChunks) { "Chunk ${packet.chunkIndex} outside ${meta?.totalChunks}" }
                    // The position comes from the index alone, so chunks arriving out of order are
                    // still written to the right place.
                    RandomAccessFile(localFile, "rw").use { raf ->
                        raf.seek(packet.chunkIndex.toLong() * CHUNK_SIZE_BYTES)
                        raf.write(data)
                    }

                    // Mark chunk as received
                    receivingChunksBitset[transferId]?.put(packet.chunkIndex, true)

                    // Send Ack back to the sender
                    onSendAck(
                        FileChunkPacket(
                            type = FilePacketType.FILE_CHUNK_ACK,
                            transferId = transferId,
                            chunkIndex = packet.chunkIndex
                        )
                    )

                    // Update local progress metrics
                    if (meta != null) {
                        // Example: 2 of 3 chunks of a 40000-byte file gives 32768 bytes and
                        // progress 0.667.
                        val receivedCount = receivingChunksBitset[transferId]?.size ?: 0
                        val progress = (receivedCount.toFloat() / meta.totalChunks).coerceIn(0f, 1f)

                        _transferMetrics[transferId]?.let { flow ->
                            flow.value = _transferMetrics[transferId]?.value?.copy(
                                bytesTransferred = (receivedCount.toLong() * CHUNK_SIZE_BYTES).coerceAtMost(meta.totalBytes),
                                progress = progress,
                                chunkIndex = packet.chunkIndex
                            ) ?: return
                        }
                    }

                } catch (e: Exception) {
                    Log.e(TAG, "Error writing chunk ${packet.chunkIndex}", e)
                    _transferMetrics[transferId]?.let { flow -> flow.value = flow.value.copy(status = TransferStatus.FAILED) }
                }
            }

            FilePacketType.FILE_CHUNK_ACK -> {
                // Decrement in-flight oustanding bytes count to allow the waiting loop to resume
                inFlightBytesByTransfer[transferId]?.addAndGet(-CHUNK_SIZE_BYTES.toLong())
                // Plain set, so an ack arriving out of order can move the value backward.
                lastConfirmedChunkByTransfer[transferId]?.set(packet.chunkIndex)
            }

            FilePacketType.FILE_COMPLETE -> {
                // Hashing runs on the IO scope so this handler returns immediately.
                scope.launch {
                    val meta = receivingMetadata[transferId] ?: return@launch
                    val localFile = receivingFiles[transferId] ?: return@launch

                    // Verify SHA-256 checksum
                    val receivedChecksum = calculateFileSha256(localFile)
                    // Hex case is ignored; if the sender supplied no checksum, the file is
                    // accepted unverified.
                    if (meta.sha256Checksum != null && !receivedChecksum.equals(meta.sha256Checksum, ignoreCase = true)) {
                        Log.e(TAG, "File checksum verification failed!")
                        _transferMetrics[transferId]?.let { flow ->
                            flow.value = _transferMetrics[transferId]?.value?.copy(status = TransferStatus.FAILED)
                                ?: return@launch
                        }
                    } else {
                        _transferMetrics[transferId]?.let { flow ->
                            flow.value = _transferMetrics[transferId]?.value?.copy(
                                progress = 1f,
                                status = TransferStatus.COMPLETED
                            ) ?: return@launch
                        }
                        // Called only after a successful check, on an IO thread.
                        onFileCompleted(localFile, meta.mimeType ?: "application/octet-stream")
                    }

                    // Cleanup
                    receivingFiles.remove(transferId)
                    receivingMetadata.remove(transferId)
                    receivingChunksBitset.remove(transferId)
                }
            }

            FilePacketType.FILE_CANCEL -> {
                // The partial file is deleted along with the receive state.
                receivingFiles.remove(transferId)?.delete()
                receivingMetadata.remove(transferId)
                receivingChunksBitset.remove(transferId)
                _transferMetrics[transferId]?.let { flow ->
                    flow.value = _transferMetrics[transferId]?.value?.copy(status = TransferStatus.CANCELLED)
                        ?: return
                }
            }

            else -> {}
        }
    }

    private fun resolveReceiveFile(name: String): File {
        val baseDir = context.filesDir.canonicalFile
        val target = File(context.filesDir, name)
        // Canonical paths resolve ".." and subdirectories, so any name whose parent is not
        // filesDir itself is rejected.
        if (target.canonicalFile.parentFile != baseDir) {
            throw IOException("Invalid transfer file name")
        }
        return target
    }

    /**
     * Streams the file in 8 KB blocks rather than loading it whole.
     */
    private fun calculateFileSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { fis ->
            val buffer = ByteArray(8192)
            var read: Int
            while (fis.read(buffer).also { read = it } != -1) {
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
