package com.telvovia.domain

import java.time.Instant

/**
 * Pure merge rules for ledger sync.
 */
internal object LedgerMerge {
    /**
     * Union two entry lists, newest-write-wins per id: the entry with the later `updatedAt` wins,
     * and ties break deterministically on `updatedBy`. The winner keeps its whole metadata
     * envelope. The result is sorted by id.
     */
    fun <Record> merge(
        local: List<LedgerEntry<Record>>,
        remote: List<LedgerEntry<Record>>,
    ): List<LedgerEntry<Record>> {
        val winners = LinkedHashMap<String, LedgerEntry<Record>>()
        // Local entries are seen first. Since isNewer is strict, an exact tie on both updatedAt
        // and updatedBy keeps the local entry.
        for (candidate in local + remote) {
            val held = winners[candidate.id]
            // Keep the held entry unless the candidate is strictly newer.
            if (held != null && !candidate.isNewer(than = held)) continue
            winners[candidate.id] = candidate
        }
        // Sorting by id makes the output order independent of the input order.
        return winners.values.sortedBy { it.id }
    }

    /**
     * Re-stamp a record list against the entries we already hold. A record identical to what we
     * hold is carried over untouched; any other record gets a new entry stamped with [at]/[by].
     * [id] reads each record's stable key.
     */
    fun <Record> restamp(
        existing: List<LedgerEntry<Record>>,
        records: List<Record>,
        id: (Record) -> String,
        at: Instant,
        by: String,
    ): List<LedgerEntry<Record>> {
        // With duplicate ids in existing, the last one wins.
        val held = existing.associateBy { it.id }
        return records.map { record ->
            val recordId = id(record)
            // An unchanged record keeps its old stamp, so it does not outrank a peer's newer edit.
            // Held entries whose id is absent from records are dropped from the result.
            held[recordId]?.takeIf { it.record == record }
                ?: LedgerEntry(id = recordId, updatedAt = at, updatedBy = by, record = record)
        }
    }

    // Strictly later writer wins; ties break by lexicographically-larger `updatedBy`.
    private fun <Record> LedgerEntry<Record>.isNewer(than: LedgerEntry<Record>): Boolean =
        if (updatedAt != than.updatedAt) updatedAt > than.updatedAt else updatedBy > than.updatedBy
}
