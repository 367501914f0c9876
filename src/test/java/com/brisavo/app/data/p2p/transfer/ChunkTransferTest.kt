/*
 * Exercises chunked file transfer in two ways. BinaryChunkTransferManager splits a 100,000-byte
 * file, rebuilds it on a receiver and acknowledges back to the sender. FileTransferManager resumes
 * a send that stalled without acknowledgements. The file's bytes cycle through 0..255, so a
 * misplaced chunk changes the rebuilt contents.
 */
package com.brisavo.app.data.p2p.transfer

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brisavo.app.awaitTrue
import com.brisavo.app.data.p2p.model.FileChunkPacket
import com.brisavo.app.data.p2p.model.FilePacketType
import com.brisavo.app.data.p2p.stream.BinaryChunkTransferManager
import java.io.File
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChunkTransferTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val bytes = ByteArray(100_000) { it.toByte() }
    private val file = File(context.filesDir, "photo.bin").apply { writeBytes(bytes) }

    @Test
    fun chunkedFileIsRebuiltOnlyFromItsOwnChunksAndItsCompletionIsKept() = runBlocking {
        val sender = BinaryChunkTransferManager(context)
        val receiver = BinaryChunkTransferManager(context)
        val chunks = sender.prepareFileChunks(file.path)
        // Four chunks for 100,000 bytes means the chunk size lies between 25,000 and 33,333 bytes.
        assertEquals(4, chunks.size)

        // Chunk 0 relabelled as index 9, outside the four-chunk range, must not yield a file.
        val stray = receiver.processIncomingChunkWithAck(chunks[0].copy(chunkIndex = 9))
        assertNull(stray.first)
        val results = chunks.map { receiver.processIncomingChunkWithAck(it) }
        // The stray chunk is not counted. The genuine chunks raise the received count 1 to 4, and
        // only the fourth returns the rebuilt file.
        assertEquals(listOf(1, 2, 3, 4), results.map { it.second.receivedCount })
        assertArrayEquals(bytes, results.last().first!!.readBytes())

        val transferId = chunks[0].transferId
        // Feeding every receiver ack back to the sender is what lets it report all 4 chunks of the
        // transfer complete.
        results.forEach { sender.onChunkAckReceived(it.second) }
        assertTrue(sender.isTransferComplete(transferId, 4))
    }

    @Test
    fun aResumedTransferSendsItsRemainingChunks() {
        val manager = FileTransferManager(context)
        val sent = Collections.synchronizedList(mutableListOf<FileChunkPacket>())
        val id = manager.sendFile(file, "application/octet-stream") { sent.add(it) }
        awaitTrue("the first attempt to stall on unacknowledged chunks") { sent.size == 5 }
        Thread.sleep(200)
        // With no acks arriving, the first attempt stops after 5 packets. The pause checks that
        // nothing more trickles out.
        assertEquals(5, sent.size)
        val resumed = Collections.synchronizedList(mutableListOf<FileChunkPacket>())
        manager.sendFile(file, "application/octet-stream", id, 4) { resumed.add(it) }
        awaitTrue("the resumed transfer to finish") { resumed.lastOrNull()?.type == FilePacketType.FILE_COMPLETE }
        // Resuming at chunk 4 must send chunk packets 4, 5 and 6 exactly, ending with
        // FILE_COMPLETE.
        assertEquals(listOf(4, 5, 6), resumed.filter { it.type == FilePacketType.FILE_CHUNK }.map { it.chunkIndex })
    }
}
