/*
 * Splits a file into Base64 chunk packets for sending, tracks which outgoing chunks the peer has
 * acknowledged, and reassembles incoming chunks into a file. The sender calls prepareFileChunks,
 * sends the packets, passes each ChunkAckPacket it gets back to onChunkAckReceived and polls
 * isTransferComplete. The receiver passes each packet to processIncomingChunkWithAck. That method
 * writes the chunk at its offset in a cache temp file and keeps per-transfer state in
 * incomingTransfers until every index has arrived, then copies the result into filesDir. Both
 * sides must use the same chunk size, because offsets are computed as index times
 * CHUNK_SIZE_BYTES.
 */
package com.brisavo.app.data.p2p.stream

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BinaryChunkTransferManager(private val context: Context) {
    private val TAG = "BinaryChunkTransfer"
    /**
     * The receiver uses this value to compute write offsets, so changing it on only one side
     * misplaces data.
     */
    private val CHUNK_SIZE_BYTES = 32 * 1024 // 32 KB raw chunks

    private val incomingTransfers = ConcurrentHashMap<String, IncomingTransferState>()
    /**
     * The set holds distinct indexes, so a duplicate ACK for the same chunk does not raise the
     * count.
     */
    private val outgoingAcks = ConcurrentHashMap<String, MutableSet<Int>>() // transferId -> set of ACK'd chunk indexes

    /**
     * Prepares a local file for chunked transfer.
     */
    suspend fun prepareFileChunks(
        fileUriOrPath: String,
        fileName: String = "attachment",
        mimeType: String = "application/octet-stream"
    ): List<BinaryChunkPacket> = withContext(Dispatchers.IO) {
        val chunks = mutableListOf<BinaryChunkPacket>()
        // The ack set is registered before the file is read, so it exists even when the method
        // later returns an empty list.
        val transferId = "xfer_" + UUID.randomUUID().toString().take(12)
        outgoingAcks[transferId] = ConcurrentHashMap.newKeySet()

        try {
            val inputStream: InputStream? = if (fileUriOrPath.startsWith("content://")) {
                context.contentResolver.openInputStream(Uri.parse(fileUriOrPath))
            } else {
                File(fileUriOrPath).takeIf { it.exists() }?.inputStream()
            }

            // Returns an empty list when the path does not exist or the resolver gives no stream.
            // The whole file is read into memory before it is split.
            val bytes = inputStream?.use { it.readBytes() } ?: return@withContext emptyList()
            val totalSize = bytes.size.toLong()
            // This is ceiling division. For example, 70000 bytes gives (70000+32767)/32768 = 3
            // chunks. An empty file gives 0, which is raised to 1, so it is sent as a single chunk
            // with empty data.
            val totalChunks = ((totalSize + CHUNK_SIZE_BYTES - 1) / CHUNK_SIZE_BYTES).toInt().coerceAtLeast(1)

            for (i in 0 until totalChunks) {
                val offset = i * CHUNK_SIZE_BYTES
                // Only the last chunk is short. In the 70000-byte case it covers 65536 until
                // 70000, which is 4464 bytes.
                val end = (offset + CHUNK_SIZE_BYTES).coerceAtMost(bytes.size)
                val chunkData = bytes.copyOfRange(offset, end)
                val base64 = Base64.encodeToString(chunkData, Base64.NO_WRAP)

                chunks.add(
                    BinaryChunkPacket(
                        transferId = transferId,
                        chunkIndex = i,
                        totalChunks = totalChunks,
                        fileName = fileName,
                        mimeType = mimeType,
                        totalSizeBytes = totalSize,
                        dataBase64 = base64
                    )
                )
            }
        } catch (e: Exception) {
            // The exception is only logged. The caller receives whatever chunks were built, which
            // may be none.
            Log.e(TAG, "Failed to prepare file chunks for $fileUriOrPath", e)
        }
        chunks
    }

    /**
     * Records incoming ACK for an outgoing file chunk.
     */
    fun onChunkAckReceived(ack: ChunkAckPacket) {
        // An ACK for an unknown transferId is ignored.
        outgoingAcks[ack.transferId]?.add(ack.chunkIndex)
        Log.d(TAG, "Transfer ${ack.transferId} ACK received for chunk ${ack.chunkIndex} (Total ACKs: ${outgoingAcks[ack.transferId]?.size}/${ack.totalChunks})")
        // A completion ACK marks every index as acknowledged, so earlier lost per-chunk ACKs do
        // not block isTransferComplete.
        if (ack.isComplete) {
            outgoingAcks[ack.transferId]?.addAll(0 until ack.totalChunks)
        }
    }

    /**
     * Checks if all chunks for a given transfer were acknowledged.
     */
    fun isTransferComplete(transferId: String, totalChunks: Int): Boolean {
        val acks = outgoingAcks[transferId] ?: return false
        return acks.size >= totalChunks
    }

    private class IncomingTransferState(
        val transferId: String,
        val totalChunks: Int,
        val fileName: String,
        val tempFile: File,
        val receivedChunks: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    )

    /**
     * Processes an incoming binary chunk packet, writes it to temporary local cache, 
     * and returns an ACK packet to send back to sender.
     */
    suspend fun processIncomingChunkWithAck(packet: BinaryChunkPacket): Pair<File?, ChunkAckPacket> = withContext(Dispatchers.IO) {
        val cacheDir = File(context.cacheDir, "p2p_incoming").apply { if (!exists()) mkdirs() }

        /**
         * Returns null when the transferId would place the temp file outside p2p_incoming. For
         * example, "../x" or "a/b" resolve to a different parent. No state is created in that
         * case.
         */
        val resolvedTempFile = resolveTempFile(cacheDir, packet.transferId)
        if (resolvedTempFile == null) {
            Log.e(TAG, "Invalid transfer id for incoming chunk: ${packet.transferId}")
            return@withContext Pair(
                null,
                ChunkAckPacket(
                    transferId = packet.transferId,
                    chunkIndex = packet.chunkIndex,
                    receivedCount = 0,
                    totalChunks = packet.totalChunks,
                    isComplete = false
                )
            )
        }
        
        /**
         * The first packet seen for a transfer fixes totalChunks, fileName and the temp file.
         * Later packets cannot change these values.
         */
        val state = incomingTransfers.getOrPut(packet.transferId) {
            IncomingTransferState(
                transferId = packet.transferId,
                totalChunks = packet.totalChunks,
                fileName = packet.fileName,
                tempFile = resolvedTempFile
            )
        }

        try {
            // Bad Base64 and an out-of-range index both throw into the catch below, which produces
            // a failure ACK.
            val rawData = Base64.decode(packet.dataBase64, Base64.NO_WRAP)
            require(packet.chunkIndex in 0 until state.totalChunks) { "Chunk ${packet.chunkIndex} outside ${state.totalChunks}" }
            
            // Writing at index times 32 KB lets chunks arrive in any order. For example, chunk 2
            // lands at byte 65536 even if it arrives first.
            RandomAccessFile(state.tempFile, "rw").use { raf ->
                raf.seek(packet.chunkIndex.toLong() * CHUNK_SIZE_BYTES)
                raf.write(rawData)
            }
            state.receivedChunks.add(packet.chunkIndex)
            
            // Because receivedChunks is a set, a resent chunk is rewritten in place but counted
            // once.
            val isComplete = state.receivedChunks.size >= state.totalChunks
            val ack = ChunkAckPacket(
                transferId = packet.transferId,
                chunkIndex = packet.chunkIndex,
                receivedCount = state.receivedChunks.size,
                totalChunks = packet.totalChunks,
                isComplete = isComplete
            )
            
            Log.d(TAG, "Transfer ${packet.transferId}: chunk ${packet.chunkIndex + 1}/${packet.totalChunks} written (Progress: ${state.receivedChunks.size}/${state.totalChunks})")
            
            if (isComplete) {
                // Only the last path segment of the sender's file name is used
                val finalFile = File(context.filesDir, "received_${System.currentTimeMillis()}_${File(state.fileName).name}")
                // The timestamp in the file name keeps repeated transfers of the same file name
                // from overwriting each other. After the copy, the temp file and state are
                // dropped, so a late duplicate chunk would start a new state.
                state.tempFile.copyTo(finalFile, overwrite = true)
                state.tempFile.delete()
                incomingTransfers.remove(packet.transferId)
                Log.d(TAG, "Transfer completed: ${finalFile.absolutePath} (${finalFile.length()} bytes)")
                return@withContext Pair(finalFile, ack)
            }
            Pair(null, ack)
        } catch (e: Exception) {
            Log.e(TAG, "Error processing chunk for ${packet.transferId}", e)
            // The failure ACK reports the count received so far, and the state is kept, so the
            // same chunk can be sent again.
            val failAck = ChunkAckPacket(
                transferId = packet.transferId,
                chunkIndex = packet.chunkIndex,
                receivedCount = state.receivedChunks.size,
                totalChunks = packet.totalChunks,
                isComplete = false
            )
            Pair(null, failAck)
        }
    }

    /**
     * Comparing canonical paths resolves ".." and symlinks before checking that the file sits
     * directly in cacheDir.
     */
    private fun resolveTempFile(cacheDir: File, transferId: String): File? {
        val base = cacheDir.canonicalFile
        val candidate = File(base, "$transferId.tmp").canonicalFile
        return if (candidate.parentFile == base) candidate else null
    }

    suspend fun processIncomingChunk(packet: BinaryChunkPacket): File? {
        // Discards the ACK and returns only the finished file, or null while chunks are still
        // missing.
        return processIncomingChunkWithAck(packet).first
    }

    /**
     * Purges cached incoming transfers older than 24 hours.
     */
    fun cleanupExpiredTransfers() {
        val cacheDir = File(context.cacheDir, "p2p_incoming")
        if (cacheDir.exists()) {
            // The cutoff is 24 hours, which is 86,400,000 ms. Age is judged by last-modified time,
            // and each chunk write updates it, so only temp files that have been idle that long
            // are deleted.
            val cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
            cacheDir.listFiles()?.forEach { file ->
                if (file.lastModified() < cutoff) {
                    file.delete()
                }
            }
        }
    }
}
