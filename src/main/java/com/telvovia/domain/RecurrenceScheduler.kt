/*
 * Finds the newest occurrence of a recurring template that is due by now and has not yet been
 * generated.
 */
package com.telvovia.domain

/** Decides which occurrence of a recurring template is due. */
object RecurrenceScheduler {
    /**
     * The template's latest occurrence up to [now], or null if there is none
     * or it is not strictly after [lastGeneratedKey].
     */
    fun dueOccurrence(
        template: Recurrence,
        lastGeneratedKey: String?,
        now: RecurrenceMoment,
    ): RecurrenceMoment? {
        // A null or unparsable key leaves last null, so the floor is Long.MIN_VALUE and any
        // occurrence up to now is returned.
        val last = lastGeneratedKey?.let { RecurrenceMoment.fromKey(it) }
        // Epoch day of the last generated occurrence, used as the search floor.
        val floor = last
            ?.let { DayKey.parse(it.day.value)?.toEpochDay() }
            ?: Long.MIN_VALUE

        val latest = template.latestOccurrence(now, floor) ?: return null
        return if (last == null || latest > last) latest else null
    }
}
