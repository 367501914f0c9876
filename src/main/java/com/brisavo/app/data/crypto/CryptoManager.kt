/*
 * Holds one EC P-256 identity key pair per process and derives keys and tokens from it or from
 * phone numbers. getOrCreateMasterKeyPair loads or creates the pair and keeps it in memory;
 * signing, ECDH session keys and the identity id all go through it. Phone numbers are normalized
 * first, then fed through HKDF to give discovery ids, room ids and a fallback pairing key. Session
 * keys sit in a per-peer cache keyed by the normalized number. A caller counts messages with
 * incrementMessageCounterAndCheckRatchet and, when it returns true, calls ratchetSessionKey, which
 * replaces the cached key.
 */
package com.brisavo.app.data.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * As a Kotlin object, its caches and key pair are shared across the whole process, and the
 * ConcurrentHashMaps let threads work on different peers at once.
 */
object CryptoManager {

    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    /**
     * Keystore alias under which the identity pair persists; changing it makes the next call
     * generate a new pair and so a new identity id.
     */
    private const val MASTER_KEY_ALIAS = "brisavo_master_identity_key_v2"
    private const val AES_GCM = "AES/GCM/NoPadding"
    /**
     * A 128-bit tag means GCM appends 16 bytes to each ciphertext, so a 2-byte message encrypts to
     * 18 bytes.
     */
    private const val GCM_TAG_LENGTH_BITS = 128
    private const val GCM_IV_LENGTH_BYTES = 12 // 12 bytes (96 bits), as recommended for GCM
    private const val EC_CURVE = "secp256r1"
    private const val SIGNATURE_ALGO = "SHA256withECDSA"

    /**
     * One generator shared by IV creation and the fallback key generation.
     */
    private val secureRandom = SecureRandom()

    // In-memory cache of active session keys mapped per-peer to prevent expensive ECDH recalculations
    private val sessionKeyCache = ConcurrentHashMap<String, SecretKey>()

    // Per-peer message counters and key epochs for session key ratcheting
    const val PFS_KEY_ROTATION_INTERVAL = 100 // A ratchet is due every 100 messages
    /**
     * A peer's counter starts at 0 on first use, so the first
     * incrementMessageCounterAndCheckRatchet call makes it 1.
     */
    private val messageCounterPerPeer = ConcurrentHashMap<String, AtomicInteger>()
    /**
     * A peer's epoch starts at 1 when first read, so the first ratchet yields epoch 2.
     */
    private val sessionEpochPerPeer = ConcurrentHashMap<String, AtomicInteger>()

    // --- ANDROID KEYSTORE MASTER IDENTITY ---
    private var localKeyPair: KeyPair? = null

    fun getOrCreateMasterKeyPair(): KeyPair {
        // Fast path without the lock; the check is repeated inside synchronized so two racing
        // callers don't both generate a pair.
        if (localKeyPair != null) return localKeyPair!!

        synchronized(this) {
            if (localKeyPair != null) return localKeyPair!!
            return try {
                val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
                if (keyStore.containsAlias(MASTER_KEY_ALIAS)) {
                    val privateKey = keyStore.getKey(MASTER_KEY_ALIAS, null) as? PrivateKey
                    val publicKey = keyStore.getCertificate(MASTER_KEY_ALIAS)?.publicKey
                    
                    // The stored pair is reused only if both halves load; if either is missing,
                    // control falls through and a fresh pair is generated under the same alias.
                    if (privateKey != null && publicKey != null) {
                        val kp = KeyPair(publicKey, privateKey)
                        localKeyPair = kp
                        return kp
                    }
                }

                // Generate P-256 key pair inside the Android Keystore
                val keyGen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
                // The key agreement purpose is requested only on API level S and later; below that
                // the key carries only sign and verify purposes.
                val parameterSpec = KeyGenParameterSpec.Builder(
                    MASTER_KEY_ALIAS,
                    KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY or
                        (if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) KeyProperties.PURPOSE_AGREE_KEY else 0)
                )
                    .setAlgorithmParameterSpec(ECGenParameterSpec(EC_CURVE))
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setUserAuthenticationRequired(false) // Usable without user authentication
                    .build()
                keyGen.initialize(parameterSpec)
                val kp = keyGen.generateKeyPair()
                localKeyPair = kp
                kp
            } catch (e: Exception) {
                // Fallback for device/emulator without KeyStore access
                val keyGen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC)
                // Any exception above lands here. The software pair is held only in localKeyPair
                // and stored nowhere, so a later process that falls back again gets a different
                // pair.
                keyGen.initialize(ECGenParameterSpec(EC_CURVE), secureRandom)
                val kp = keyGen.generateKeyPair()
                localKeyPair = kp
                kp
            }
        }
    }

    fun getDeviceIdentityId(): String {
        val localPublicKey = getOrCreateMasterKeyPair().public
        val publicKeyBytes = localPublicKey.encoded
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(publicKeyBytes)
        // Hex of SHA-256 over the X.509-encoded public key: 32 bytes become 64 lowercase hex
        // characters, and the id changes whenever the pair changes.
        return hash.joinToString("") { "%02x".format(it) }
    }

    fun getLocalPublicKeyBase64(): String {
        val keyBytes = getOrCreateMasterKeyPair().public.encoded
        // NO_WRAP keeps the Base64 on one line; importPublicKey decodes this same X.509 form.
        return Base64.encodeToString(keyBytes, Base64.NO_WRAP)
    }

    fun exportPublicKey(): String = getLocalPublicKeyBase64()

    fun importPublicKey(base64PublicKey: String): PublicKey {
        val keyBytes = Base64.decode(base64PublicKey, Base64.NO_WRAP)
        val spec = X509EncodedKeySpec(keyBytes)
        val kf = KeyFactory.getInstance("EC")
        // Throws on bad Base64 or a malformed or non-EC key; getOrDeriveSessionKey catches this.
        return kf.generatePublic(spec)
    }

    fun normalizePhoneNumber(phoneNumber: String): String {
        val trimmed = phoneNumber.trim()
        // Keeps only digits and plus signs, wherever they occur, so "1+2" stays "1+2" and later
        // becomes "+1+2".
        val digitsOnly = trimmed.replace("[^0-9+]".toRegex(), "")
        // Input with no digits, such as "abc" or "+", gives an empty string.
        // derivePairingSecretKey replaces that with a fixed constant, while derivePhoneDiscoveryId
        // hashes it as is.
        if (digitsOnly.isBlank() || digitsOnly == "+") return ""
        // Example: " (987) 654-3210 " strips to 9876543210, which has exactly ten digits and so
        // becomes +919876543210. "0044 20" strips to 004420 and becomes +004420.
        return when {
            digitsOnly.startsWith("+") -> digitsOnly
            digitsOnly.length == 10 -> "+91$digitsOnly"
            else -> "+$digitsOnly"
        }
    }

    // --- HKDF-SHA256 DISCOVERY TOKENS ---
    fun derivePhoneDiscoveryId(phoneNumber: String): String {
        // The same number in any formatting gives the same id because normalization runs first; 32
        // derived bytes become 64 hex characters.
        val normalized = normalizePhoneNumber(phoneNumber)
        // Derive stable anonymous contact identities using HKDF-SHA256 with salt
        val ikm = normalized.toByteArray()
        val salt = "Brisavo_Discovery_Domain_v2_Salt".toByteArray()
        val info = "discovery_token_v2".toByteArray()
        
        val derivedKey = HKDF.deriveKey(salt, ikm, info, 32)
        return derivedKey.joinToString("") { "%02x".format(it) }
    }

    // Alias of derivePhoneDiscoveryId
    fun hashPhoneNumber(phoneNumber: String): String = derivePhoneDiscoveryId(phoneNumber)

    // --- PAIR-SPECIFIC SHARED SECRET & KEY DERIVATION ---
    
    fun derivePairingSecretKey(phoneA: String, phoneB: String): SecretKey {
        // Normalize & lexicographically sort target peers to derive symmetric room key
        val normA = normalizePhoneNumber(phoneA).ifBlank { "+910000000001" }
        // Blank A and blank B get different constants, so two blank inputs still form two distinct
        // halves.
        val normB = normalizePhoneNumber(phoneB).ifBlank { "+910000000002" }
        
        // Sorting makes the key independent of argument order: (X,Y) and (Y,X) build the same
        // smaller-first string, so both peers derive the same key.
        val sortedPair = if (normA < normB) "${normA}__$normB" else "${normB}__$normA"
        
        // Generate pair-specific symmetric AES-256 key using HKDF-SHA256
        val ikm = sortedPair.toByteArray()
        val salt = "Brisavo_P2P_Pairing_Salt_v2".toByteArray()
        val info = "brisavo_e2ee_channel".toByteArray()
        
        val derivedKeyBytes = HKDF.deriveKey(salt, ikm, info, 32)
        return SecretKeySpec(derivedKeyBytes, "AES")
    }

    // --- EC-P256 ECDH KEY AGREEMENT & HKDF-SHA256 KEY DERIVATION ---

    fun deriveSharedAesKey(peerPublicKey: PublicKey, infoContext: String = "brisavo_v2_session"): SecretKey {
        // Uses the identity private key, so both ends reach the same AES key only if each passes
        // the other's public key and the same infoContext.
        val localKeyPair = getOrCreateMasterKeyPair()
        
        val keyAgreement = KeyAgreement.getInstance("ECDH")
        keyAgreement.init(localKeyPair.private)
        keyAgreement.doPhase(peerPublicKey, true)
        val sharedSecretRaw = keyAgreement.generateSecret()

        // Derive final 256-bit AES key using HKDF-SHA256 with context binding
        val salt = "Brisavo_HKDF_Salt_v2".toByteArray()
        // Different infoContext strings give unrelated keys from the same ECDH secret;
        // getOrDeriveSessionKey puts the peer's number in it.
        val info = infoContext.toByteArray()
        
        val finalKeyBytes = HKDF.deriveKey(salt, sharedSecretRaw, info, 32)
        return SecretKeySpec(finalKeyBytes, "AES")
    }

    fun getOrDeriveSessionKey(peerPhone: String, peerPublicKeyBase64: String?, myPhone: String = ""): SecretKey {
        val normalized = normalizePhoneNumber(peerPhone)
        val cached = sessionKeyCache[normalized]
        // A cache hit returns at once, including a key put there by ratchetSessionKey or
        // storeSessionKey, so later calls see the latest ratcheted key rather than deriving a new
        // one.
        if (cached != null) return cached

        if (!peerPublicKeyBase64.isNullOrBlank()) {
            try {
                val peerPublicKey = importPublicKey(peerPublicKeyBase64)
                val derivedKey = deriveSharedAesKey(peerPublicKey, "brisavo_ecdh_session_$normalized")
                // Only ECDH-derived keys are cached; the pairing key below is recomputed on each
                // call.
                sessionKeyCache[normalized] = derivedKey
                return derivedKey
            } catch (e: Exception) {
                // Any failure in import or agreement is logged and falls through to the pairing
                // key instead of throwing.
                android.util.Log.e("CryptoManager", "Failed to derive ECDH session key with $normalized", e)
            }
        }

        // Fallback to deterministic pair-specific secret key
        val myNorm = if (myPhone.isNotBlank()) myPhone else "+910000000001"
        // myPhone is passed without normalizing here; derivePairingSecretKey normalizes and sorts
        // both numbers.
        return derivePairingSecretKey(myNorm, normalized)
    }

    fun storeSessionKey(peerPhone: String, sessionKey: SecretKey) {
        // Keyed by normalized number so lookups with other formatting still hit; it replaces any
        // existing entry, ratcheted or not.
        sessionKeyCache[normalizePhoneNumber(peerPhone)] = sessionKey
    }

    // --- PFS RATCHETING & EPOCH MANAGEMENT ---

    fun incrementMessageCounterAndCheckRatchet(peerPhone: String): Boolean {
        val normalized = normalizePhoneNumber(peerPhone)
        val counter = messageCounterPerPeer.getOrPut(normalized) { AtomicInteger(0) }
        val newCount = counter.incrementAndGet()
        // True on counts 100, 200, 300 and so on; 99 or 101 give false. Nothing in this object
        // resets the counter, so ratcheting does not restart the count.
        return newCount % PFS_KEY_ROTATION_INTERVAL == 0
    }

    fun getSessionEpoch(peerPhone: String): Int {
        val normalized = normalizePhoneNumber(peerPhone)
        // Reads without changing the value; the first read creates the entry at 1, so a peer never
        // ratcheted reports epoch 1.
        return sessionEpochPerPeer.getOrPut(normalized) { AtomicInteger(1) }.get()
    }

    fun ratchetSessionKey(peerPhone: String, peerPublicKeyBase64: String? = null, myPhone: String = ""): Pair<SecretKey, Int> {
        val normalized = normalizePhoneNumber(peerPhone)
        // Starts from the cached key if one exists, else derives one, so ratchets chain: epoch 3's
        // key comes from epoch 2's.
        val currentKey = getOrDeriveSessionKey(normalized, peerPublicKeyBase64, myPhone)
        
        val epochCounter = sessionEpochPerPeer.getOrPut(normalized) { AtomicInteger(1) }
        // Incremented before derivation: from the default 1, the first ratchet uses and returns 2.
        val nextEpoch = epochCounter.incrementAndGet()
        
        // Derive a fresh session key from the current key (as salt) and the epoch label
        val salt = currentKey.encoded
        // The current key is the HKDF salt and the epoch number goes into the input, so two peers
        // reach the same next key only if they share the current key and epoch.
        val ikm = "Brisavo_Ratchet_PFS_Epoch_$nextEpoch".toByteArray()
        val info = "brisavo_ratchet_step".toByteArray()
        
        val nextKeyBytes = HKDF.deriveKey(salt, ikm, info, 32)
        val nextKey = SecretKeySpec(nextKeyBytes, "AES")
        
        // Overwrites the cache so getOrDeriveSessionKey returns this key from now on; the earlier
        // key is no longer reachable from this object.
        sessionKeyCache[normalized] = nextKey
        android.util.Log.d("CryptoManager", "Ratcheted session key with $normalized to Epoch $nextEpoch (PFS Active)")
        return Pair(nextKey, nextEpoch)
    }

    // --- DIGITAL SIGNATURES (ECDSA) ---
    
    fun signData(data: ByteArray): String {
        val privateKey = getOrCreateMasterKeyPair().private
        val signature = Signature.getInstance(SIGNATURE_ALGO)
        signature.initSign(privateKey)
        signature.update(data)
        val signatureBytes = signature.sign()
        // The Base64 wraps the encoded ECDSA signature that verifySignature decodes with the same
        // algorithm.
        return Base64.encodeToString(signatureBytes, Base64.NO_WRAP)
    }

    fun verifySignature(data: ByteArray, signatureBase64: String, publicKey: PublicKey): Boolean {
        return try {
            val signatureBytes = Base64.decode(signatureBase64, Base64.NO_WRAP)
            val signature = Signature.getInstance(SIGNATURE_ALGO)
            signature.initVerify(publicKey)
            signature.update(data)
            signature.verify(signatureBytes)
        } catch (e: Exception) {
            // Any failure, including bad Base64 or a wrong key type, reports false rather than
            // throwing, so a bad signature and bad input look the same.
            false
        }
    }

    // --- AEAD ENCRYPTION (AES-GCM) ---

    fun encryptMessage(plainText: String, sharedKey: SecretKey, aad: ByteArray? = null): EncryptedPacket {
        val iv = ByteArray(GCM_IV_LENGTH_BYTES)
        // A new random IV on each call; it travels in the packet so decryptMessage can rebuild the
        // same GCMParameterSpec.
        secureRandom.nextBytes(iv)
        
        val cipher = Cipher.getInstance(AES_GCM)
        val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
        cipher.init(Cipher.ENCRYPT_MODE, sharedKey, gcmSpec)
        
        // Bind metadata to the authentication tag (AAD)
        if (aad != null && aad.isNotEmpty()) {
            // Null and empty AAD are treated alike; decryption must get the same bytes or doFinal
            // throws.
            cipher.updateAAD(aad)
        }
        
        // The result holds the ciphertext with the 16-byte tag appended, and decryptMessage passes
        // it back whole.
        val cipherText = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        return EncryptedPacket(
            ivBase64 = Base64.encodeToString(iv, Base64.NO_WRAP),
            cipherTextBase64 = Base64.encodeToString(cipherText, Base64.NO_WRAP)
        )
    }

    fun decryptMessage(packet: EncryptedPacket, sharedKey: SecretKey, aad: ByteArray? = null): String {
        // Throws on bad Base64, a wrong key, altered data or mismatched AAD; the nullable overload
        // below returns null instead.
        val iv = Base64.decode(packet.ivBase64, Base64.NO_WRAP)
        val cipherTextBytes = Base64.decode(packet.cipherTextBase64, Base64.NO_WRAP)
        
        val cipher = Cipher.getInstance(AES_GCM)
        val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
        cipher.init(Cipher.DECRYPT_MODE, sharedKey, gcmSpec)
        
        // An AAD mismatch makes doFinal throw AEADBadTagException
        if (aad != null && aad.isNotEmpty()) {
            cipher.updateAAD(aad)
        }
        
        val plainTextBytes = cipher.doFinal(cipherTextBytes)
        return String(plainTextBytes, Charsets.UTF_8)
    }

    fun decryptMessage(cipherTextBase64: String, ivBase64: String, sharedKey: SecretKey, aad: ByteArray? = null): String? {
        return try {
            // EncryptedPacket takes the IV first, while this overload takes the ciphertext first.
            decryptMessage(EncryptedPacket(ivBase64, cipherTextBase64), sharedKey, aad)
        } catch (e: Exception) {
            null
        }
    }

    fun derivePairingRoomId(phoneA: String, phoneB: String): String {
        val hashA = derivePhoneDiscoveryId(phoneA)
        val hashB = derivePhoneDiscoveryId(phoneB)
        // Uses the same order-independent sort as derivePairingSecretKey but over discovery ids,
        // so the 64-hex room id is the same for both peers.
        val sortedHashes = if (hashA < hashB) "${hashA}_${hashB}" else "${hashB}_${hashA}"
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(sortedHashes.toByteArray(Charsets.UTF_8))
        return hash.joinToString("") { "%02x".format(it) }
    }
}
