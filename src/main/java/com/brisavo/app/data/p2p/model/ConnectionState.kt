package com.brisavo.app.data.p2p.model

/** The state of the link to one peer, from first contact to a live data channel. */
enum class ConnectionState {
    DISCONNECTED, CONNECTING, SIGNALING, NEGOTIATING, ICE_CHECKING, CONNECTING_DATA_CHANNEL,
    CONNECTED, RECONNECTING, FAILED
}
