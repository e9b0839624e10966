package com.telvovia.desktop.update

import java.math.BigInteger
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.EdECPoint
import java.security.spec.EdECPublicKeySpec
import java.security.spec.NamedParameterSpec
import java.util.Base64

/**
 * The canonical byte string a release is signed over, and the in-app verifier.
 *
 * It names the target asset's `os` and `version` and the artifact's `sha256`,
 * never a file name or URL.
 */
object ReleaseSignature {
    /**
     * Fields are newline-joined; lowercasing the hash lets upper- and lowercase hex verify alike.
     */
    fun message(os: String, version: String, sha256: String): ByteArray =
        "telvovia-update\n$os\n$version\n${sha256.lowercase()}".toByteArray(Charsets.US_ASCII)

    fun matches(
        os: String,
        version: String,
        sha256: String,
        signature: String?,
        publicKey: String = KEEP_THE_DIFF_UPDATE_KEY,
    ): Boolean = runCatching {
        // Returns from matches itself, so a null or blank signature is rejected without an
        // exception.
        if (signature.isNullOrBlank()) return false
        // Bad base64, a key that isn't 32 bytes, or any verifier error becomes false through
        // getOrDefault.
        Signature.getInstance("Ed25519").run {
            initVerify(ed25519PublicKey(Base64.getDecoder().decode(publicKey)))
            update(message(os, version, sha256))
            verify(Base64.getDecoder().decode(signature))
        }
    }.getOrDefault(false)

    /**
     * Rebuilds a bare 32-byte RFC 8032 key by hand: the top bit of the final
     * byte is the x-parity flag, the rest the little-endian y-coordinate.
     */
    private fun ed25519PublicKey(raw: ByteArray): PublicKey {
        require(raw.size == 32)
        // After reversing, le[0] is the original final byte, holding the parity flag.
        val le = raw.reversedArray()
        val xOdd = le[0].toInt() and 0x80 != 0
        le[0] = (le[0].toInt() and 0x7F).toByte()
        return KeyFactory.getInstance("Ed25519").generatePublic(
            EdECPublicKeySpec(
                NamedParameterSpec.ED25519,
                EdECPoint(xOdd, BigInteger(1, le)),
            ),
        )
    }
}
