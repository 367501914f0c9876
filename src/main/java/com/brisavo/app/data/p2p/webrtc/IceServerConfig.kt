/*
 * Holds one ICE server entry, where username and credential default to null and isTurn to false.
 */
package com.brisavo.app.data.p2p.webrtc

data class IceServerConfig(
    val uri: String,
    val username: String? = null,
    val credential: String? = null,
    val isTurn: Boolean = false
)
