/*
 * Checks that a ledger sealed with a key opens only with that same key, and that a ledger key
 * wrapped for a recipient's public key unwraps only with the matching private key. Both kinds of
 * failure raise LedgerCrypto.Failure.
 */
package com.telvovia.domain

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class LedgerCryptoTest {
    private val plain = "ledger".toByteArray()

    @Test
    fun sealedLedgerOpensWithItsKey() {
        val key = LedgerCrypto.newKey()
        assertArrayEquals(plain, LedgerCrypto.open(LedgerCrypto.seal(plain, key), key))
    }

    @Test(expected = LedgerCrypto.Failure::class)
    fun wrongKeyCannotOpen() {
        LedgerCrypto.open(LedgerCrypto.seal(plain, LedgerCrypto.newKey()), LedgerCrypto.newKey())
    }

    @Test
    fun wrappedKeyUnwrapsForTheRecipient() {
        val ledgerKey = LedgerCrypto.newKey()
        val recipient = LedgerKeyExchange.newKeyPair()
        // The public key is turned into bytes and back before wrapping, so the encoding round trip
        // is checked as well.
        val wrapped = LedgerKeyExchange.wrap(ledgerKey, LedgerKeyExchange.publicKeyFrom(LedgerKeyExchange.publicKeyBytes(recipient.public)))
        assertArrayEquals(ledgerKey, LedgerKeyExchange.unwrap(wrapped, recipient.private))
    }

    @Test(expected = LedgerCrypto.Failure::class)
    fun wrappedKeyDoesNotUnwrapForAnotherMember() {
        val wrapped = LedgerKeyExchange.wrap(LedgerCrypto.newKey(), LedgerKeyExchange.newKeyPair().public)
        // The private key comes from a different pair, so unwrapping fails with the same Failure
        // type that sealing uses.
        LedgerKeyExchange.unwrap(wrapped, LedgerKeyExchange.newKeyPair().private)
    }
}
