/*
 * Parses and formats wall-clock moments as zero-padded day-plus-time keys, and orders moments by
 * comparing those key strings.
 */
package com.telvovia.domain

/** A wall-clock moment: a day plus minutes since midnight. */
data class RecurrenceMoment(
    val day: DayKey,
    /** Minutes since midnight, 0..1439. */
    val minutes: Int,
) : Comparable<RecurrenceMoment> {
    /**
     * A value of 605 minutes gives a key ending T10:05; the zero padding keeps the time part's
     * string order chronological.
     */
    val key: String get() = "%sT%02d:%02d".format(day.value, minutes / 60, minutes % 60)

    override fun compareTo(other: RecurrenceMoment): Int = key.compareTo(other.key)

    companion object {
        fun fromKey(key: String): RecurrenceMoment? {
            val parts = key.split("T")
            // Rejects any key without exactly one T or whose time part is not five characters.
            if (parts.size != 2 || parts[1].length != 5) return null
            val day = DayKey(parts[0]) ?: return null
            val hm = parts[1].split(":")
            if (hm.size != 2 || hm[0].length != 2 || hm[1].length != 2) return null
            val h = hm[0].toIntOrNull() ?: return null
            val m = hm[1].toIntOrNull() ?: return null
            if (h !in 0..23 || m !in 0..59) return null
            // A time of 09:30 is stored as 570 minutes.
            return RecurrenceMoment(day, h * 60 + m)
        }
    }
}
