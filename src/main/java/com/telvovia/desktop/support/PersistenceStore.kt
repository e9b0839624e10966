/*
 * Keeps the app's whole ledger (decisions, goals, allocations, plans, recurring rules and a few
 * flags) in one JSON file inside a given directory and converts between the domain objects and
 * serializable DTOs in both directions. loadState reads and decodes the file; any decode or parse
 * failure sends the file to a timestamped side name and returns an empty state. save encodes the
 * state, writes it to a temp file and hands that to replaceFileAtomically. The two share the
 * quarantinePending flag: when a damaged file could not be moved aside during load, save must
 * retry that move and refuse to write until it succeeds.
 */
package com.telvovia.desktop.support

import com.telvovia.domain.ActualSource
import com.telvovia.domain.Allocation
import com.telvovia.domain.AllocationMode
import com.telvovia.domain.BaselineSource
import com.telvovia.domain.Confidence
import com.telvovia.domain.DayKey
import com.telvovia.domain.Decision
import com.telvovia.domain.DecisionKind
import com.telvovia.domain.DecisionOption
import com.telvovia.domain.DecisionOptionRole
import com.telvovia.domain.Goal
import com.telvovia.domain.GoalPhotoTextColor
import com.telvovia.domain.GoalStatus
import com.telvovia.domain.Money
import com.telvovia.domain.MonthKey
import com.telvovia.domain.Plan
import com.telvovia.domain.PlanKind
import com.telvovia.domain.RecurringPeriodUnit
import com.telvovia.domain.RecurringRule
import com.telvovia.domain.RecurringRuleStatus
import com.telvovia.domain.WeekKey
import com.telvovia.domain.WeeklyPlan

import java.io.File
import java.io.IOException
import java.time.Instant

import kotlinx.serialization.json.Json

/**
 * All reads and writes go through two fixed names in directory, so one store instance per
 * directory keeps the flags below in step with the file on disk.
 */
class PersistenceStore(
    private val directory: File,
) {
    /**
     * The only file loadState reads and the target that save finally replaces.
     */
    private val stateFile = File(directory, "state.json")
    /**
     * Sits in the same directory as stateFile, so both are on one file system when the temp file
     * is swapped in.
     */
    private val tempFile = File(directory, "state.json.tmp")
    /**
     * A lenient decoder shared by load and save.
     */
    private val json = Json {
        // Keys that the DTOs do not declare are skipped rather than failing the decode, which
        // would otherwise push a file with extra fields into quarantine.
        ignoreUnknownKeys = true
    }

    /**
     * Whether the most recent [loadState] call found a state file but could not
     * read it, and therefore started from an empty state.
     */
    var lastLoadWasUnreadable: Boolean = false
        /**
         * Only loadState changes it, so callers can read it but never clear it themselves.
         */
        private set

    // The most recent load was unreadable AND the file could not be moved aside.
    // Until that happens a save must not replace the file, or the damaged
    // original would be destroyed for good. Cleared once a save gets past that check.
    private var quarantinePending = false

    /**
     * Returns an empty PersistedState both for a first launch and for a damaged file;
     * lastLoadWasUnreadable is what tells the two apart.
     */
    fun loadState(): PersistedState {
        // Reset first so the flag only ever describes the latest call, including the early return
        // below.
        lastLoadWasUnreadable = false
        if (!stateFile.exists()) {
            // A missing file is a normal first launch: empty state, no quarantine, flag left
            // false.
            return PersistedState()
        }
        // Every failure inside this block, whether an I/O error from readText, a decode error, or
        // an error() thrown for an unparsable field, ends in the same catch, so one bad value
        // rejects the whole file.
        return try {
            // Fields that the DTO requires but the file lacks, or that have the wrong JSON type,
            // fail here before any domain mapping runs.
            val dto = json.decodeFromString(PersistedStateDto.serializer(), stateFile.readText())
            // Unknown raw values are handled two ways: baselineSource, actualSource, option role
            // and photoTextColor fall back to a default, confidence becomes null, and every other
            // enum or key throws and sends the file to quarantine. For plans, save writes no kind
            // for SPEND, so the value passed to PlanKind.fromWire is absent for every such plan.
            PersistedState(
                decisions = dto.decisions.map { entry ->
                    Decision.restore(
                        id = entry.id,
                        occurredAt = Instant.ofEpochMilli(entry.occurredAtEpochMillis),
                        // Every parsing result is guarded: a malformed value on
                        // disk must take the same quarantine path as a truncated
                        // file below, never an unrecoverable crash on every launch.
                        dayKey = DayKey(entry.dayKey) ?: error("unreadable dayKey"),
                        weekKey = WeekKey(
                            year = entry.weekYear,
                            week = entry.weekOfYear,
                            firstWeekday = entry.weekFirstWeekday,
                        ),
                        monthKey = MonthKey(entry.monthKey) ?: error("unreadable monthKey"),
                        kind = DecisionKind.fromRawValue(entry.kind) ?: error("unreadable kind"),
                        diffCents = Money(entry.diffCents),
                        label = entry.label,
                        categoryKey = entry.categoryKey,
                        baselineCents = Money(entry.baselineCents),
                        actualCents = Money(entry.actualCents),
                        baselineSource = BaselineSource.fromRawValue(entry.baselineSource)
                            ?: BaselineSource.USER_ESTIMATE,
                        actualSource = ActualSource.fromRawValue(entry.actualSource)
                            ?: ActualSource.USER_ENTRY,
                        confidence = entry.confidence?.let(Confidence::fromRawValue),
                        note = entry.note,
                        options = entry.options.map { optionDto ->
                            DecisionOption(
                                role = DecisionOptionRole.fromRawValue(optionDto.role)
                                    ?: DecisionOptionRole.CONSIDERED,
                                label = optionDto.label,
                                amountCents = Money(optionDto.amountCents),
                            )
                        },
                        recurringRuleId = entry.recurringRuleId,
                        deletedAt = entry.deletedAtEpochMillis?.let(Instant::ofEpochMilli),
                    )
                },
                isPremium = dto.isPremium,
                goals = dto.goals.map { entry ->
                    Goal.create(
                        id = entry.id,
                        name = entry.name,
                        targetCents = Money(entry.targetCents),
                        allocatedCents = Money(entry.allocatedCents),
                        photoRef = entry.photoRef,
                        targetDate = entry.targetDateEpochMillis?.let(Instant::ofEpochMilli),
                        status = GoalStatus.fromRawValue(entry.status) ?: error("unreadable goal status"),
                        photoTextColor = GoalPhotoTextColor.fromRawValue(entry.photoTextColor)
                            ?: GoalPhotoTextColor.LIGHT,
                        weeklyPlan = entry.weeklyPlan?.let { plan ->
                            WeeklyPlan(
                                stepCents = Money(plan.stepCents),
                                order = WeeklyPlan.Order.fromRawValue(plan.order)
                                    ?: error("unreadable plan order"),
                                startedAt = Instant.ofEpochMilli(plan.startedAtEpochMillis),
                            )
                        },
                    )
                },
                allocations = dto.allocations.map { entry ->
                    Allocation.create(
                        id = entry.id,
                        decisionId = entry.decisionId,
                        goalId = entry.goalId,
                        amountCents = Money(entry.amountCents),
                        mode = AllocationMode.fromRawValue(entry.mode) ?: error("unreadable allocation mode"),
                        externalTransferId = entry.externalTransferId,
                    )
                },
                plans = dto.plans.map { entry ->
                    Plan(
                        id = entry.id,
                        label = entry.label,
                        plannedCents = Money(entry.plannedCents),
                        checkInAtMillis = entry.checkInAtMillis,
                        expiresAtMillis = entry.expiresAtMillis,
                        answeredAtMillis = entry.answeredAtMillis,
                        decisionId = entry.decisionId,
                        kind = PlanKind.fromWire(entry.kind),
                        categoryKey = entry.categoryKey,
                        goalId = entry.goalId,
                        recurrence = entry.recurrence?.toRecurrence(),
                        templateId = entry.templateId,
                        occurrenceKey = entry.occurrenceKey,
                    )
                },
                trackingStartedAt = dto.trackingStartedAtEpochMillis?.let(Instant::ofEpochMilli),
                recurringRules = dto.recurringRules.map { entry ->
                    RecurringRule.create(
                        id = entry.id,
                        label = entry.label,
                        categoryKey = entry.categoryKey,
                        previousCents = Money(entry.previousCents),
                        newCents = Money(entry.newCents),
                        periodUnit = RecurringPeriodUnit.fromRawValue(entry.periodUnit)
                            ?: error("unreadable period unit"),
                        startsOn = DayKey(entry.startsOn) ?: error("unreadable startsOn"),
                        maxPeriods = entry.maxPeriods,
                        status = RecurringRuleStatus.fromRawValue(entry.status)
                            ?: error("unreadable rule status"),
                        lastMaterialisedKey = entry.lastMaterialisedKey
                            ?.let { DayKey(it) ?: error("unreadable lastMaterialisedKey") },
                    )
                },
                lastGeneratedKeys = dto.lastGeneratedKeys,
            )
        } catch (_: Exception) {
            // The file exists but cannot be read. Move it aside instead of
            // silently starting from empty: the next save would otherwise
            // overwrite real data with an empty ledger. Copy-then-delete keeps
            // a copy when a rename cannot move it.
            //
            // If it cannot be moved aside either, set the pending flag so the
            // next save refuses to replace the unreadable file.
            quarantinePending = !quarantineUnreadableState()
            // Set even when the move aside failed, so the caller learns about the damage either
            // way.
            lastLoadWasUnreadable = true
            // Returned so the app can start, but saving it before the quarantine succeeds is
            // blocked in save.
            PersistedState()
        }
    }

    /**
     * Moves the unreadable state file aside to a timestamped name so the next
     * save cannot overwrite it. Returns true when no still-damaged file is left
     * where [stateFile] used to be.
     */
    private fun quarantineUnreadableState(): Boolean {
        // Instant.toString gives an ISO-8601 text with colons, which Windows does not allow in
        // file names, so each colon becomes a hyphen; the timestamp keeps a later quarantine from
        // reusing an earlier name.
        val corruptFile = File(directory, "state.json.unreadable-${Instant.now().toString().replace(":", "-")}")
        // A rename is tried first because it moves the file without copying its bytes; it returns
        // false rather than throwing when it cannot move the file.
        if (stateFile.renameTo(corruptFile)) return true

        // Fallback when renaming is refused: keep a full copy first, and only then remove the
        // original.
        val backedUp = try {
            // Without overwrite this throws if corruptFile already exists or stateFile is gone,
            // and either case counts as not backed up.
            stateFile.copyTo(corruptFile)
            true
        } catch (_: Exception) {
            // Returning false leaves the damaged file in place, which makes the caller set or keep
            // quarantinePending.
            false
        }
        if (backedUp) {
            // The result of delete is not checked, so true is returned once a copy exists, even if
            // the original is still there.
            stateFile.delete()
        }
        // True means a copy of the damaged bytes now exists under corruptFile.
        return backedUp
    }

    /**
     * Declared for Java callers: save throws IOException when the directory cannot be created,
     * when a pending quarantine still fails, and when writing the temp file fails.
     */
    @Throws(IOException::class)
    fun save(state: PersistedState) {
        // Mirrors the mapping in loadState field by field: enums go out as rawValue, instants as
        // epoch millis and day or month keys as toString, so the matching parsers in loadState can
        // read every value back.
        val dto = PersistedStateDto(
            decisions = state.decisions.map { decision ->
                DecisionDto(
                    id = decision.id,
                    occurredAtEpochMillis = decision.occurredAt.toEpochMilli(),
                    dayKey = decision.dayKey.toString(),
                    weekYear = decision.weekKey.year,
                    weekOfYear = decision.weekKey.week,
                    weekFirstWeekday = decision.weekKey.firstWeekday,
                    monthKey = decision.monthKey.toString(),
                    kind = decision.kind.rawValue,
                    diffCents = decision.diffCents.value,
                    label = decision.label,
                    categoryKey = decision.categoryKey,
                    baselineCents = decision.baselineCents.value,
                    actualCents = decision.actualCents.value,
                    baselineSource = decision.baselineSource.rawValue,
                    actualSource = decision.actualSource.rawValue,
                    confidence = decision.confidence?.rawValue,
                    note = decision.note,
                    options = decision.options.map { option ->
                        DecisionOptionDto(
                            role = option.role.rawValue,
                            label = option.label,
                            amountCents = option.amountCents.value,
                        )
                    },
                    recurringRuleId = decision.recurringRuleId,
                    deletedAtEpochMillis = decision.deletedAt?.toEpochMilli(),
                )
            },
            isPremium = state.isPremium,
            goals = state.goals.map { goal ->
                GoalDto(
                    id = goal.id,
                    name = goal.name,
                    targetCents = goal.targetCents.value,
                    allocatedCents = goal.allocatedCents.value,
                    photoRef = goal.photoRef,
                    targetDateEpochMillis = goal.targetDate?.toEpochMilli(),
                    status = goal.status.rawValue,
                    photoTextColor = goal.photoTextColor.rawValue,
                    weeklyPlan = goal.weeklyPlan?.let { plan ->
                        WeeklyPlanDto(
                            stepCents = plan.stepCents.value,
                            order = plan.order.rawValue,
                            startedAtEpochMillis = plan.startedAt.toEpochMilli(),
                        )
                    },
                )
            },
            allocations = state.allocations.map { allocation ->
                AllocationDto(
                    id = allocation.id,
                    decisionId = allocation.decisionId,
                    goalId = allocation.goalId,
                    amountCents = allocation.amountCents.value,
                    mode = allocation.mode.rawValue,
                    externalTransferId = allocation.externalTransferId,
                )
            },
            plans = state.plans.map { plan ->
                PlanDto(
                    id = plan.id,
                    label = plan.label,
                    plannedCents = plan.plannedCents.value,
                    checkInAtMillis = plan.checkInAtMillis,
                    expiresAtMillis = plan.expiresAtMillis,
                    answeredAtMillis = plan.answeredAtMillis,
                    decisionId = plan.decisionId,
                    // Spend is the default and is left out of the file.
                    kind = plan.kind.takeIf { it != PlanKind.SPEND }?.wireName,
                    categoryKey = plan.categoryKey,
                    goalId = plan.goalId,
                    recurrence = plan.recurrence?.let(RecurrenceDto::of),
                    templateId = plan.templateId,
                    occurrenceKey = plan.occurrenceKey,
                )
            },
            trackingStartedAtEpochMillis = state.trackingStartedAt?.toEpochMilli(),
            recurringRules = state.recurringRules.map { rule ->
                RecurringRuleDto(
                    id = rule.id,
                    label = rule.label,
                    categoryKey = rule.categoryKey,
                    previousCents = rule.previousCents.value,
                    newCents = rule.newCents.value,
                    periodUnit = rule.periodUnit.rawValue,
                    startsOn = rule.startsOn.toString(),
                    maxPeriods = rule.maxPeriods,
                    status = rule.status.rawValue,
                    lastMaterialisedKey = rule.lastMaterialisedKey?.toString(),
                )
            },
            lastGeneratedKeys = state.lastGeneratedKeys,
        )

        // Encoding happens before any disk access, so a serialization error leaves both files
        // untouched.
        val encoded = json.encodeToString(PersistedStateDto.serializer(), dto)
        // mkdirs runs only when the directory is missing; if it is missing and cannot be created,
        // nothing is written.
        if (!directory.exists() && !directory.mkdirs()) {
            throw IOException("Could not create storage directory: $directory")
        }
        // Never replace a file we could not read and could not save aside: that
        // leftover is the only intact copy of real data, and overwriting it —
        // even with valid data — destroys it.
        if (quarantinePending && stateFile.exists() && !quarantineUnreadableState()) {
            // Reached only while a damaged file from the last load is still in place; the move
            // aside is retried here first, so a later save succeeds once the file can be moved.
            throw IOException(
                "Could not save: an earlier unreadable state.json at $stateFile " +
                    "could not be moved aside, and writing now would destroy it.",
            )
        }
        // Cleared here because the damaged file has either been moved aside or no longer exists,
        // so later saves skip the check.
        quarantinePending = false
        // The full text goes to the temp file first, so a failed or partial write never touches
        // stateFile.
        tempFile.writeText(encoded)
        // Runs only after the temp file has been written in full, which is why the two steps must
        // stay in this order.
        replaceFileAtomically(tempFile, stateFile)
    }
}
