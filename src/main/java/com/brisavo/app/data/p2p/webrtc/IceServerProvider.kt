package com.brisavo.app.data.p2p.webrtc

import android.util.Base64
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object IceServerProvider {
    val PRODUCTION_STUN_SERVERS = listOf(
        IceServerConfig(uri = "stun:stun.l.google.com:19302"),
        IceServerConfig(uri = "stun:stun1.l.google.com:19302"),
        IceServerConfig(uri = "stun:stun2.l.google.com:19302"),
        IceServerConfig(uri = "stun:stun.cloudflare.com:3478")
    )

    /**
     * Generates an Ephemeral (time-limited) TURN Credential configuration.
     * The username is "<expiry timestamp>:<userId>" and the credential is the
     * Base64 HMAC-SHA1 of that username keyed with the TURN server's shared secret.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun generateEphemeralTurnConfig(
        turnHost: String = "turn:turn.relay.example:3478",
        turnSecret: String,
        userId: String,
        ttlSeconds: Long = 86400L // 24 hours
    ): IceServerConfig {
        // This is the expiry time in Unix seconds, not the issue time. For example, now = 1,000 s
        // with the default TTL gives 87,400.
        val timestamp = (System.currentTimeMillis() / 1000) + ttlSeconds
        val username = "$timestamp:$userId"

        val hmacSha1 = Mac.getInstance("HmacSHA1")
        // An empty turnSecret makes SecretKeySpec throw IllegalArgumentException, which the
        // @Throws list does not name.
        hmacSha1.init(SecretKeySpec(turnSecret.toByteArray(Charsets.UTF_8), "HmacSHA1"))
        val rawHmac = hmacSha1.doFinal(username.toByteArray(Charsets.UTF_8))
        // NO_WRAP keeps the 20-byte digest as one 28-character string with no trailing newline.
        val password = Base64.encodeToString(rawHmac, Base64.NO_WRAP)

        return IceServerConfig(
            uri = turnHost,
            username = username,
            credential = password,
            isTurn = true
        )
    }

    /**
     * Returns the active set of ICE servers: the public STUN servers.
     */
    fun getActiveIceServers(): List<IceServerConfig> {
        return PRODUCTION_STUN_SERVERS
    }
}
