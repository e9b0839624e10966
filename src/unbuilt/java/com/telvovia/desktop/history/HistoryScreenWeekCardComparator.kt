/*
 * Sorts descending by diffCents.value by swapping the arguments to compareValues; equal diffs
 * compare as 0.
 */
package com.telvovia.desktop.history

import com.telvovia.domain.CategoryTotal

/**
 * Orders category totals by their diff, largest first.
 */
internal class HistoryScreenWeekCardComparator<T> : Comparator<CategoryTotal> {
    override fun compare(a: CategoryTotal, b: CategoryTotal) = compareValues(b.diffCents.value, a.diffCents.value)
}
