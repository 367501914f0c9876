/*
 * Lists a message's delivery states, from queued outbox through read, or failed.
 */
package com.brisavo.app.data.models

enum class MessageStatus {
    PENDING_OUTBOX,
    SENDING,
    SENT,
    DELIVERED,
    READ,
    FAILED
}
