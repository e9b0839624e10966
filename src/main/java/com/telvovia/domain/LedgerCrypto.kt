package com.telvovia.domain

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The manual-export encryption. AES-GCM via JCA, byte format
 * `nonce ‖ ciphertext ‖ tag`.
 */
object LedgerCrypto {
    /** Thrown for any failure to open — wrong key, corrupt data, or tampering. */
    class Failure : Exception("cannotOpen")

    /** The 32-byte key length [keyFrom] accepts (AES-256). */
    private const val KEY_BYTE_COUNT = 32
    const val NONCE_BYTE_COUNT = 12
    /**
     * A 128-bit tag adds 16 bytes, so a sealed blob is 28 bytes longer than its plaintext. For
     * example, 100 bytes becomes 128.
     */
    private const val TAG_BIT_LENGTH = 128

    private val random = SecureRandom()

    fun newKey(): ByteArray = ByteArray(KEY_BYTE_COUNT).also { random.nextBytes(it) }

    /** A key from raw bytes — must be [KEY_BYTE_COUNT] long. */
    fun keyFrom(raw: ByteArray): ByteArray? =
        if (raw.size == KEY_BYTE_COUNT) raw.copyOf() else null

    fun seal(plaintext: ByteArray, key: ByteArray): ByteArray {
        // Each call draws a fresh nonce. Repeating a nonce under one key breaks GCM's secrecy and
        // integrity.
        val nonce = ByteArray(NONCE_BYTE_COUNT).also { random.nextBytes(it) }
        return seal(plaintext, key, nonce)
    }

    /**
     * The caller must never reuse a nonce with the same key. A key of the wrong length throws the
     * JCA exception here, not Failure.
     */
    internal fun seal(plaintext: ByteArray, key: ByteArray, nonce: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(TAG_BIT_LENGTH, nonce),
        )
        // JCA appends the tag to the ciphertext, so this equals nonce ‖ ciphertext ‖ tag.
        return nonce + cipher.doFinal(plaintext)
    }

    fun open(blob: ByteArray, key: ByteArray): ByteArray {
        // A blob this short has no room for a tag. Blobs from 13 to 27 bytes are rejected by
        // doFinal instead.
        if (blob.size <= NONCE_BYTE_COUNT) throw Failure()
        return try {
            val nonce = blob.copyOfRange(0, NONCE_BYTE_COUNT)
            val ciphertext = blob.copyOfRange(NONCE_BYTE_COUNT, blob.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(TAG_BIT_LENGTH, nonce),
            )
            cipher.doFinal(ciphertext)
        } catch (_: Exception) {
            // Every cause collapses into one Failure, so a wrong key cannot be told apart from
            // tampering.
            throw Failure()
        }
    }
}
