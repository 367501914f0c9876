package com.brisavo.app.data.p2p.model

/** One packet of a chunked file transfer: its start or resume, a chunk, an ack, the end or a cancel. */
data class FileChunkPacket(
    val type: FilePacketType,
    val transferId: String,
    val chunkIndex: Int = 0,
    val totalChunks: Int = 0,
    val fileName: String? = null,
    val mimeType: String? = null,
    val totalBytes: Long = 0L,
    val sha256Checksum: String? = null,
    val dataBase64: String? = null
)
