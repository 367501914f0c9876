package com.brisavo.app.data.p2p.model

/**
 * Live metrics emitted during an active file transfer.
 */
data class FileTransferMetrics(
    val transferId: String,
    val fileName: String,
    val mimeType: String,
    val totalBytes: Long,
    val bytesTransferred: Long,
    /** Fraction complete, 0.0–1.0. */
    val progress: Float,
    /** Estimated throughput in bytes/second. */
    val speedBytesPerSec: Long,
    /** Seconds remaining at current speed. */
    val etaSeconds: Long,
    /**
     * Index of the last chunk confirmed received by the remote peer.
     */
    val chunkIndex: Int = 0,
    val status: TransferStatus
)
