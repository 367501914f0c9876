/*
 * Signalling kinds: peer registration and lookup, SDP/ICE exchange, call control, heartbeat and
 * session end.
 */
package com.brisavo.app.data.p2p.model

enum class SignalType {
    REGISTER_PEER, LOOKUP_PEER, SDP_OFFER, SDP_ANSWER, ICE_CANDIDATE,
    CALL_OFFER, CALL_ANSWER, CALL_HANGUP, HEARTBEAT, SESSION_END
}
