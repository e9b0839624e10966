/*
 * Converts between the domain Recurrence and a flat serializable record by going through
 * Recurrence's wire map in both directions. of flattens the nested monthlyMode and end maps into
 * nullable fields, and toRecurrence rebuilds those nested maps before calling fromWire.
 */
package com.telvovia.desktop.support

import com.telvovia.domain.Recurrence
import kotlinx.serialization.Serializable

@Serializable
internal data class RecurrenceDto(
    val frequency: String,
    val interval: Int = 1,
    val weekdays: List<Int> = emptyList(),
    val monthlyKind: String? = null,
    val monthlyDay: Int? = null,
    val monthlyN: Int? = null,
    val monthlyWeekday: Int? = null,
    val startDate: String,
    val timeOfDayMinutes: Int,
    val endDate: String? = null,
) {
    /** Rebuilds the wire map and parses it; returns null if the data is not a valid recurrence. */
    fun toRecurrence(): Recurrence? = runCatching {
        Recurrence.fromWire(buildMap {
            put("frequency", frequency)
            put("interval", interval)
            put("weekdays", weekdays)
            // A monthlyKind other than these two, including null, adds no monthlyMode entry.
            when (monthlyKind) {
                "dayOfMonth" -> put("monthlyMode", mapOf("kind" to "dayOfMonth", "day" to monthlyDay))
                "nthWeekday" -> put("monthlyMode", mapOf("kind" to "nthWeekday", "n" to monthlyN, "weekday" to monthlyWeekday))
            }
            put("startDate", startDate)
            put("timeOfDayMinutes", timeOfDayMinutes)
            // A null endDate is written as a never-ending recurrence, and any other endDate is
            // written as an onDate end.
            put("end", if (endDate != null) mapOf("kind" to "onDate", "date" to endDate) else mapOf("kind" to "never"))
        })
    }.getOrNull()

    companion object {
        fun of(r: Recurrence): RecurrenceDto {
            val w = r.toWire()
            // The as? casts leave mode or end null when the entry is missing, and then every
            // monthly field stays null.
            val mode = w["monthlyMode"] as? Map<*, *>
            val end = w["end"] as? Map<*, *>
            // Only frequency is read from the wire map, and the other plain fields come straight
            // from r. An end kind other than onDate stores no endDate, which toRecurrence reads
            // back as never.
            return RecurrenceDto(
                frequency = w["frequency"] as String,
                interval = r.interval,
                weekdays = r.weekdays,
                monthlyKind = mode?.get("kind") as? String,
                monthlyDay = mode?.get("day") as? Int,
                monthlyN = mode?.get("n") as? Int,
                monthlyWeekday = mode?.get("weekday") as? Int,
                startDate = r.startDate.value,
                timeOfDayMinutes = r.timeOfDayMinutes,
                endDate = if (end?.get("kind") == "onDate") end["date"] as? String else null,
            )
        }
    }
}
