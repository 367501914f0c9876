package com.brisavo.app.data.p2p.model

/**
 * Live metrics emitted during an active file transfer.
 */
data class FileTransferMetrics(
    val transferId: String,
    val fileName: String,
    val mimeType: String,
    val totalBytes: Long,
    val transferredBytes: Long,
    /** Fraction complete, 0.0–1.0. */
    val progressFraction: Float,
    /** Estimated throughput in bytes/second. */
    val speedBytesPerSec: Long,
    /** Seconds remaining at current speed. */
    val estimatedSecondsRemaining: Long,
    /**
     * Index of the last chunk confirmed received by the remote peer.
     */
    val lastConfirmedChunkIndex: Int = 0,
    val status: TransferStatus
)
