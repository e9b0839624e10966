package com.telvovia.desktop.adddecision

import androidx.compose.runtime.Composable
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.plan_never
import com.telvovia.domain.DayKey
import com.telvovia.domain.Recurrence
import com.telvovia.domain.RecurrenceEnd
import com.telvovia.domain.RecurrenceFrequency
import com.telvovia.domain.RecurrenceMonthlyMode
import com.telvovia.domain.RecurrencePreset
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.math.min
import org.jetbrains.compose.resources.stringResource

/**
 * Sunday-first day numbering: 1=Sun … 7=Sat.
 */
internal fun DayOfWeek.sundayFirst(): Int = value % 7 + 1

/*
 * Holds the recurring-rhythm editor's state as one immutable value and turns it into a domain
 * Recurrence on demand. Fields carry either a preset or the custom parts: frequency, interval,
 * weekdays, monthly choice and end date. The recurrence property combines them with the start's
 * day-key and minute of day, and yields null when no preset is on or the domain rejects the parts.
 * seededCustom converts a preset into matching custom fields, of rebuilds a draft from a stored
 * Recurrence, and the composable phrases render it through RecurrenceWords.
 */
/**
 * Everything the recurring editor can hold, as one value.
 */
data class RecurringDraft(
    val preset: RecurrencePreset? = null,
    val start: LocalDateTime = defaultStart(),
    val weekdays: Set<Int> = emptySet(),
    val frequency: RecurrenceFrequency = RecurrenceFrequency.WEEKLY,
    val interval: Int = 1,
    val monthly: MonthlyChoice = MonthlyChoice.DAY_OF_MONTH,
    val endsOn: LocalDate? = null,
) {
    /**
     * While preset is null the other fields are kept but ignored, so recurrence and summary fall
     * back to "no rhythm".
     */
    val isOn: Boolean get() = preset != null

    /** Sunday-first weekday of the start, the reference everything defaults from. */
    private val startWeekday: Int get() = start.dayOfWeek.sundayFirst()

    /**
     * Which occurrence of the month the start falls on, 0-based and capped at 3;
     * 4 marks a day in the month's last seven days.
     */
    private val nthIndex: Int get() {
        val day = start.dayOfMonth
        val daysInMonth = start.toLocalDate().lengthOfMonth()
        // Day 29 of a 30-day month gives 36 > 30, so 4 (last). Day 15 of a 31-day month gives
        // min(14 / 7, 3) = 2, the third. Day 22 of a 28-day month is both fourth and last, and
        // last wins.
        return if (day + 7 > daysInMonth) 4 else min((day - 1) / 7, 3)
    }

    /** The monthly rule the ordinal toggle currently points at. */
    private val monthlyRule: RecurrenceMonthlyMode
        get() = if (monthly == MonthlyChoice.ORDINAL_WEEKDAY) {
            // Index 4 becomes -1 (last) and the others become 1-based ordinals, paired with the
            // start's weekday.
            RecurrenceMonthlyMode.NthWeekday(if (nthIndex == 4) -1 else nthIndex + 1, startWeekday)
        } else {
            RecurrenceMonthlyMode.DayOfMonth(start.dayOfMonth)
        }

    /**
     * The rhythm as a domain value, or null while no preset is on or the parts don't make
     * a valid rhythm. The start time and starting day carry over; the day is the day-key
     * of the local start date.
     */
    val recurrence: Recurrence?
        get() {
            val preset = preset ?: return null
            // Minute of day, for example 14:30 gives 870. Seconds are dropped.
            val minute = start.hour * 60 + start.minute
            // If DayKey rejects the start date, the whole rhythm becomes null.
            val day = DayKey(start.toLocalDate().toString()) ?: return null
            // If DayKey rejects an end date, the end falls back to Never instead of making the
            // rhythm fail.
            val end = endsOn?.let { RecurrenceEnd.OnDate(DayKey(it.toString()) ?: return@let null) }
                ?: RecurrenceEnd.Never
            // Sorted so the domain always receives the weekdays in ascending Sunday-first order.
            val daySet = weekdays.sorted()
            // Any exception thrown while the domain builds the rhythm becomes null, which the
            // summaries show as no rhythm.
            return runCatching {
                when (preset) {
                    // Weekdays are passed only for weekly and the monthly rule only for monthly,
                    // so leftovers from an earlier frequency are dropped.
                    RecurrencePreset.CUSTOM -> Recurrence.create(
                        frequency, day, minute, interval,
                        daySet.takeIf { frequency == RecurrenceFrequency.WEEKLY }.orEmpty(),
                        monthlyRule.takeIf { frequency == RecurrenceFrequency.MONTHLY },
                        end,
                    )

                    // These presets ignore the custom frequency, interval and weekdays. Only the
                    // interval differs between them.
                    RecurrencePreset.MONTHLY,
                    RecurrencePreset.EVERY_THREE_MONTHS,
                    RecurrencePreset.EVERY_SIX_MONTHS ->
                        Recurrence.create(
                            RecurrenceFrequency.MONTHLY, day, minute,
                            when (preset) {
                                RecurrencePreset.EVERY_THREE_MONTHS -> 3
                                RecurrencePreset.EVERY_SIX_MONTHS -> 6
                                else -> 1
                            },
                            emptyList(), monthlyRule, end,
                        )

                    // Every two weeks on the chosen weekdays.
                    RecurrencePreset.EVERY_TWO_WEEKS ->
                        Recurrence.create(RecurrenceFrequency.WEEKLY, day, minute, 2, daySet, null, end)

                    // The remaining presets are built by the domain from the chosen weekdays.
                    else -> Recurrence.make(preset, day, minute, daySet, end)
                }
            }.getOrNull()
        }

    /**
     * The editable custom rhythm a preset opens with, matching what the preset repeats on.
     */
    fun seededCustom(previous: RecurrencePreset?): RecurringDraft = when (previous) {
        // Switching from no preset or from custom keeps the current fields unchanged.
        null, RecurrencePreset.CUSTOM -> this
        RecurrencePreset.MONTHLY -> copy(frequency = RecurrenceFrequency.MONTHLY, interval = 1)
        RecurrencePreset.EVERY_THREE_MONTHS -> copy(frequency = RecurrenceFrequency.MONTHLY, interval = 3)
        RecurrencePreset.EVERY_SIX_MONTHS -> copy(frequency = RecurrenceFrequency.MONTHLY, interval = 6)
        RecurrencePreset.EVERY_TWO_WEEKS -> copy(frequency = RecurrenceFrequency.WEEKLY, interval = 2)
        RecurrencePreset.DAILY -> copy(frequency = RecurrenceFrequency.DAILY, interval = 1)
        // In Sunday-first numbering, 2 to 6 are Monday to Friday.
        RecurrencePreset.WEEKDAYS -> copy(
            weekdays = setOf(2, 3, 4, 5, 6),
            frequency = RecurrenceFrequency.WEEKLY,
            interval = 1,
        )
        // 1 and 7 are Sunday and Saturday.
        RecurrencePreset.WEEKENDS -> copy(
            weekdays = setOf(1, 7),
            frequency = RecurrenceFrequency.WEEKLY,
            interval = 1,
        )
        // Weekly, like every two weeks, keeps whatever weekdays are already chosen.
        RecurrencePreset.WEEKLY -> copy(frequency = RecurrenceFrequency.WEEKLY, interval = 1)
        RecurrencePreset.YEARLY -> copy(frequency = RecurrenceFrequency.YEARLY, interval = 1)
    }

    val dayOfMonthPhrase: String
        /**
         * Both monthly phrases are computed from the start, whichever choice is active, so the
         * toggle can label each option.
         */
        @Composable get() = RecurrenceWords.ordinalDay(start.dayOfMonth)

    val ordinalWeekdayPhrase: String
        @Composable get() =
            RecurrenceWords.nthWeekday(if (nthIndex == 4) -1 else nthIndex + 1, startWeekday)

    /** The long description of the rhythm, or null while none is set. */
    val summary: String?
        @Composable get() = recurrence?.let { RecurrenceWords.long(it) }

    /** The short description of the rhythm, or the "never" wording while none is set. */
    val shortSummary: String
        /**
         * A null rhythm, from no preset or from rejected parts, shows the "never" wording.
         */
        @Composable get() = recurrence?.let { RecurrenceWords.short(it) }
            ?: stringResource(Res.string.plan_never)

    companion object {
        /** Tomorrow at nine on the hour. */
        fun defaultStart(now: LocalDateTime = LocalDateTime.now()): LocalDateTime =
            now.toLocalDate().plusDays(1).atTime(9, 0)

        /** Opens the editor on a rhythm the item already has. */
        fun of(r: Recurrence): RecurringDraft {
            // The end date is read back by parsing the stored day-key string as an ISO date.
            return RecurringDraft(
                preset = r.preset,
                start = RecurrenceWords.start(r),
                weekdays = r.weekdays.toSet(),
                frequency = r.frequency,
                interval = r.interval,
                monthly = if (r.monthlyMode is RecurrenceMonthlyMode.NthWeekday) {
                    // Only the mode's kind is kept. The ordinal and weekday are recomputed from
                    // the start through nthIndex.
                    MonthlyChoice.ORDINAL_WEEKDAY
                } else {
                    MonthlyChoice.DAY_OF_MONTH
                },
                endsOn = (r.end as? RecurrenceEnd.OnDate)?.let { LocalDate.parse(it.date.value) },
            )
        }
    }
}
