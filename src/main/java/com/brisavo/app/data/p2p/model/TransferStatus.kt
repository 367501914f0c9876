/*
 * Lists the states a transfer can be in, from idle to finished, failed or cancelled.
 */
package com.brisavo.app.data.p2p.model

enum class TransferStatus {
    IDLE,
    TRANSFERRING,
    PAUSED,
    COMPLETED,
    FAILED,
    CANCELLED
}
