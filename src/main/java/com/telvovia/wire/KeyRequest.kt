package com.telvovia.wire

import kotlinx.serialization.Serializable

/**
 * A request waiting for this device's answer: another device asking to join the ledger, or (with
 * a [signInRef]) a sign-in to this account waiting for approval. [publicKey] is the requester's
 * Base64 P-256 key the ledger key is sealed for; it is empty when a sign-in sent none.
 */
@Serializable
data class KeyRequest(
    val id: String = "",
    val publicKey: String = "",
    val label: String? = null,
    val createdAtMillis: Long = 0,
    val signInRef: String? = null,
    val waitEndsAtMillis: Long? = null,
) {
    val isSignIn: Boolean get() = signInRef != null

    /** Tells requests apart across both lists, since a join id and a sign-in ref may be equal. */
    val identity: String get() = signInRef?.let { "sign-in:$it" } ?: "join:$id"
}
