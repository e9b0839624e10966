package com.telvovia.domain

import java.time.Instant

/**
 * One record as it travels the shared ledger: the record plus the metadata a synced ledger needs
 * to merge between peers.
 *
 * @property id stable identity of the record.
 * @property updatedAt when the entry was last written.
 * @property updatedBy which account wrote it.
 * @property record the record carried by this entry.
 */
data class LedgerEntry<Record>(
    val id: String,
    val updatedAt: Instant,
    val updatedBy: String,
    val record: Record,
)
