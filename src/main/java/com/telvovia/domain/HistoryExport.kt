package com.telvovia.domain

/**
 * Renders the Ledger history as a CSV string. A decision stores the category key, so the
 * caller injects [categoryName] to turn it into a display name, and [money] to format amounts.
 * Columns: Date, Label, Kind, Category, Baseline, Actual, Diff.
 */
object HistoryExport {
    /** The export's file name. */
    const val FILE_NAME = "TelvoVia-History.csv"

    /**
     * The exported CSV: a header row plus one row per live decision, newest first, with rows
     * separated by CRLF.
     */
    fun csv(decisions: List<Decision>, money: (Money) -> String, categoryName: (String) -> String?): String {
        val lines = mutableListOf("Date,Label,Kind,Category,Baseline,Actual,Diff")
        // Soft-deleted decisions are left out. The sort is stable, so decisions with equal
        // occurredAt keep their input order.
        decisions
            .filter { it.deletedAt == null }
            .sortedByDescending { it.occurredAt }
            .forEach { decision ->
                val fields = arrayOf(
                    decision.dayKey.value,
                    decision.label ?: "",
                    kindLabel(decision.kind),
                    decision.categoryKey?.let(categoryName) ?: "",
                    money(decision.baselineCents),
                    money(decision.actualCents),
                    money(decision.diffCents),
                )
                // Every field is quoted as needed, including formatted amounts, since a formatter
                // may emit "1,234.00". A label a,"b" becomes "a,""b""".
                lines.add(fields.map(::field).joinToString(","))
            }
        // There is no trailing line break. An empty or fully deleted list yields only the header
        // row.
        return lines.joinToString("\r\n")
    }

    /** The Ledger row's own label for a [kind]. */
    fun kindLabel(kind: DecisionKind): String = when (kind) {
        // These strings are written into the Kind column, so renaming one changes exported files.
        DecisionKind.SPENT_LESS -> "Spent less"
        DecisionKind.SKIPPED -> "Skipped"
        DecisionKind.SWAPPED -> "Swapped"
        DecisionKind.REDUCED_RECURRING -> "Reduced recurring"
    }

    /** RFC 4180-style quoting: a field holding a comma, a quote, or a line break is wrapped in
     * double quotes with its inner quotes doubled. */
    fun field(value: String): String =
        if (value.contains(',') || value.contains('"') || value.contains('\n') || value.contains('\r')) {
            "\"" + value.replace("\"", "\"\"") + "\""
        } else {
            value
        }
}
