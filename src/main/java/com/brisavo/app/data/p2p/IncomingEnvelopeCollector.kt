/*
 * Adapts the manager into a flow collector: each envelope the collected flow emits goes, in
 * emission order, to the manager's incoming-envelope handler.
 */
package com.brisavo.app.data.p2p

import com.brisavo.app.data.p2p.model.P2PEnvelope

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes each collected [P2PEnvelope] on to [P2PManager.handleIncomingEnvelope].
 */
internal class IncomingEnvelopeCollector(
    private val manager: P2PManager
) : FlowCollector<P2PEnvelope> {
    override suspend fun emit(value: P2PEnvelope) {
        manager.handleIncomingEnvelope(value)
    }
}
