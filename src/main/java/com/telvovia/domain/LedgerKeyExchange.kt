package com.telvovia.domain

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.KeyAgreement

/**
 * Key-encryption-keys for the shared-ledger key: each member holds a P-256 keypair; the ledger key
 * is wrapped to a recipient's public key with an ephemeral ECDH agreement. Every wrap mints a fresh
 * ephemeral keypair, so no wrapping key protects two ledger keys.
 *
 * Wire layout of a wrapped ledger key: `[1-byte 0x04][32-byte X][32-byte Y][AES-GCM sealed key]`,
 * the uncompressed SEC1 point in fixed form.
 */
internal object LedgerKeyExchange {
    /**
     * This is one 0x04 tag byte plus two 32-byte coordinates.
     */
    private const val PUBLIC_KEY_BYTES = 65
    private const val COORDINATE_BYTES = 32

    /** Domain-separates the wrapping key, so one ECDH secret serves one purpose only. */
    private val WRAP_LABEL = "telvovia-ledger-wrap-v1".toByteArray(Charsets.US_ASCII)

    /**
     * The curve parameters are resolved once, the first time a key is rebuilt from raw coordinates
     * or a scalar.
     */
    private val p256: ECParameterSpec by lazy {
        AlgorithmParameters.getInstance("EC").run {
            init(ECGenParameterSpec("secp256r1"))
            getParameterSpec(ECParameterSpec::class.java)
        }
    }

    fun newKeyPair(): KeyPair =
        KeyPairGenerator
            .getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair()

    /** Public key as the 65-byte uncompressed SEC1 point — the fixed-length wire form. */
    fun publicKeyBytes(key: PublicKey): ByteArray {
        val point = (key as ECPublicKey).w
        return byteArrayOf(0x04) + fixed(point.affineX) + fixed(point.affineY)
    }

    fun publicKeyFrom(bytes: ByteArray): PublicKey {
        // Only the uncompressed 65-byte form passes. A 0x02 or 0x03 prefix, or any other length,
        // throws IllegalArgumentException.
        require(bytes.size == PUBLIC_KEY_BYTES && bytes[0] == 0x04.toByte()) {
            "not an uncompressed P-256 public key"
        }
        // BigInteger(1, …) reads the bytes as unsigned, so a coordinate whose first byte is 0x80
        // or above stays positive.
        val x = BigInteger(1, bytes.copyOfRange(1, 1 + COORDINATE_BYTES))
        val y = BigInteger(1, bytes.copyOfRange(1 + COORDINATE_BYTES, PUBLIC_KEY_BYTES))
        return KeyFactory
            .getInstance("EC")
            .generatePublic(ECPublicKeySpec(ECPoint(x, y), p256))
    }

    /** PKCS#8 encoding of the private key. */
    fun privateKeyBytes(key: PrivateKey): ByteArray = key.encoded

    fun privateKeyFrom(pkcs8: ByteArray): PrivateKey =
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(pkcs8))

    /** Reconstruct a P-256 private key from its raw unsigned scalar. */
    fun privateKeyFromScalar(scalar: ByteArray): PrivateKey =
        KeyFactory
            .getInstance("EC")
            .generatePrivate(ECPrivateKeySpec(BigInteger(1, scalar), p256))

    /** Wrap a ledger key so only the holder of [recipient]'s matching private key can read it. */
    fun wrap(ledgerKey: ByteArray, recipient: PublicKey): ByteArray {
        // The ephemeral keypair is used for this one wrap only; its private half is discarded.
        val ephemeral = newKeyPair()
        val sealed = LedgerCrypto.seal(ledgerKey, wrappingKey(ephemeral.private, recipient))
        // The ephemeral public key goes first at its fixed 65 bytes, so unwrap can split the
        // sealed part at a constant offset.
        return publicKeyBytes(ephemeral.public) + sealed
    }

    /** Unwrap a ledger key with the recipient's private key. */
    fun unwrap(wrapped: ByteArray, recipient: PrivateKey): ByteArray {
        // The input needs at least one byte past the point. Short input, an undecodable point and
        // an unusable opened key all end as the same LedgerCrypto.Failure.
        if (wrapped.size <= PUBLIC_KEY_BYTES) throw LedgerCrypto.Failure()
        val sender =
            try {
                publicKeyFrom(wrapped.copyOfRange(0, PUBLIC_KEY_BYTES))
            } catch (error: Exception) {
                throw LedgerCrypto.Failure()
            }
        val opened =
            LedgerCrypto.open(
                wrapped.copyOfRange(PUBLIC_KEY_BYTES, wrapped.size),
                wrappingKey(recipient, sender),
            )
        return LedgerCrypto.keyFrom(opened) ?: throw LedgerCrypto.Failure()
    }

    /** Both sides derive the same 32-byte wrapping key from the agreed secret. */
    private fun wrappingKey(own: PrivateKey, other: PublicKey): ByteArray {
        val secret =
            KeyAgreement
                .getInstance("ECDH")
                .apply {
                    // ECDH is symmetric. Wrap pairs the ephemeral private key with the recipient's
                    // public key, unwrap pairs the recipient's private key with the ephemeral
                    // public key, and both reach the same secret.
                    init(own)
                    doPhase(other, true)
                }.generateSecret()
        // Hashing the label ahead of the secret binds the 32-byte result to this one purpose.
        return MessageDigest
            .getInstance("SHA-256")
            .apply { update(WRAP_LABEL) }
            .digest(secret)
    }

    /** Left-pad a coordinate to its fixed byte length. */
    private fun fixed(value: BigInteger): ByteArray {
        // toByteArray() may emit a leading 0x00 sign byte; strip leading zeros, then left-pad back
        // to exactly the coordinate size.
        val raw = value.toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
        // For example, a 31-byte coordinate gets one zero byte in front. A 33-byte toByteArray()
        // result with a leading 0x00 sign byte is stripped to 32 bytes and needs no padding.
        return ByteArray(COORDINATE_BYTES - raw.size) + raw
    }
}
