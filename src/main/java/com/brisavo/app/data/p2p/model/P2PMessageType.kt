/*
 * Kinds of envelope payload; the constant name itself is written to JSON, so fromJson matches it
 * exactly.
 */
package com.brisavo.app.data.p2p.model

enum class P2PMessageType {
    TEXT, IMAGE, VOICE, AUDIO, DOCUMENT, LOCATION, CONTACT, POLL, EVENT, STICKER,
    GROUP_INVITE, GROUP_UPDATE, DELIVERY_RECEIPT, READ_RECEIPT, MESSAGE_REVOKE,
    REACTION, TYPING_INDICATOR, SYSTEM
}
