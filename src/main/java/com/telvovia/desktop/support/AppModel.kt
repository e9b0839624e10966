/*
 * Keeps the desktop app's ledger in Compose state: decisions, goals, allocations, plans and
 * templates, recurring rules and the tracking anchor. It loads from the store when built and
 * rewrites the whole state after each change. Every mutator follows the same order. It snapshots
 * the lists it will change, assigns the new lists, calls persist, and on failure restores the
 * snapshots and usually rethrows. Derived views such as plans, templates, waiting plans and
 * history are recomputed from these lists on every read. Recurring work has two passes:
 * materialiseRecurring turns rules into decisions, and generateDueRecurringPlans turns templates
 * into plan occurrences.
 */
package com.telvovia.desktop.support

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.telvovia.domain.ActualSource
import com.telvovia.domain.Allocation
import com.telvovia.domain.AllocationPolicy
import com.telvovia.domain.BaselineSource
import com.telvovia.domain.CheckInSnooze
import com.telvovia.domain.CurrencyRescale
import com.telvovia.domain.DayKey
import com.telvovia.domain.Decision
import com.telvovia.domain.DecisionConstructionError
import com.telvovia.domain.DecisionOptionRole
import com.telvovia.domain.EntitlementCapabilities
import com.telvovia.domain.Goal
import com.telvovia.domain.GoalLedger
import com.telvovia.domain.GoalPace
import com.telvovia.domain.GoalPaceAllocation
import com.telvovia.domain.GoalStatus
import com.telvovia.domain.HistoryWeekSection
import com.telvovia.domain.HistoryWeeks
import com.telvovia.domain.LedgerIndex
import com.telvovia.domain.MilestoneTimeline
import com.telvovia.domain.Money
import com.telvovia.domain.PaceProjection
import com.telvovia.domain.PeriodKeys
import com.telvovia.domain.PeriodTotal
import com.telvovia.domain.Plan
import com.telvovia.domain.PlanKind
import com.telvovia.domain.PlanState
import com.telvovia.domain.Recurrence
import com.telvovia.domain.RecurrenceMoment
import com.telvovia.domain.RecurrenceScheduler
import com.telvovia.domain.RecurringMaterialiser
import com.telvovia.domain.RecurringPeriodUnit
import com.telvovia.domain.RecurringRule
import com.telvovia.domain.RecurringRuleStatus
import com.telvovia.domain.SyncedLedger
import com.telvovia.domain.TrackingAnchor
import com.telvovia.domain.UserCalendar
import com.telvovia.domain.WeekKey
import com.telvovia.domain.Weekday
import com.telvovia.domain.snoozed
import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.WeekFields
import java.util.Locale
import java.util.UUID

/** 5 years. */
private const val GENERATED_PLAN_LIFETIME_MILLIS = 5L * 365 * 24 * 60 * 60 * 1000

/**
 * Single source of truth for the desktop app. Held in memory and written to
 * disk via [PersistenceStore] after every mutation.
 */
class AppModel(
    private val store: PersistenceStore,
    /** Called after every successful persist. */
    private val onSaved: () -> Unit = {},
) {
    // The setter is private, so every change goes through a method here that also persists.
    // Soft-deleted entries stay in this list with deletedAt set, so most readers filter on
    // deletedAt == null.
    var decisions by mutableStateOf<List<Decision>>(emptyList())
        private set

    // derivedStateOf builds a new LedgerIndex only when the decisions state changes, and reuses it
    // on other reads. currentWeekTotal reads it.
    private val ledger by derivedStateOf { LedgerIndex(decisions) }

    /** Loaded from disk; later changes come through [setEntitlementFromServer]. */
    var isPremium by mutableStateOf(false)
        private set

    var goals by mutableStateOf<List<Goal>>(emptyList())
        private set

    var allocations by mutableStateOf<List<Allocation>>(emptyList())
        private set

    var storedPlans by mutableStateOf<List<Plan>>(emptyList())
        private set
    // Maps a template id to the newest occurrence key generated for it. It survives restarts, so
    // generateDueRecurringPlans does not regenerate an occurrence the user has already deleted.
    // stopRepeating removes the entry for its template.
    var lastGeneratedKeys by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    // Starts at EPOCH only until init resolves it. annualPace and goalPace measure from this
    // instant, and persist writes it back.
    private var trackingStartedAt by mutableStateOf(Instant.EPOCH)

    /** Repeatable diffs. */
    var recurringRules by mutableStateOf<List<RecurringRule>>(emptyList())
        private set

    // Built once in init from the system zone and locale, and never reassigned. Every day, week
    // and month key this class computes depends on it.
    val calendar: UserCalendar

    init {
        val zoneId = ZoneId.systemDefault()
        val systemFirstDay = WeekFields.of(Locale.getDefault()).firstDayOfWeek
        // Maps the locale's first day of the week to a Weekday. If no entry matches, it falls back
        // to SUNDAY.
        val firstWeekday = Weekday.entries.firstOrNull { it.javaDayOfWeek == systemFirstDay } ?: Weekday.SUNDAY
        calendar = UserCalendar(zoneId, firstWeekday)
        // State is loaded before any field is used, and the calendar is built first because
        // TrackingAnchor.resolve needs it.
        val loaded = store.loadState()
        decisions = loaded.decisions
        isPremium = loaded.isPremium
        goals = loaded.goals
        allocations = loaded.allocations
        storedPlans = loaded.plans
        lastGeneratedKeys = loaded.lastGeneratedKeys
        recurringRules = loaded.recurringRules
        // The anchor comes from the stored value if there is one, otherwise from the decisions and
        // the current time. The write-back below runs only when nothing was stored, and a failure
        // is ignored, so construction never fails on it.
        trackingStartedAt = TrackingAnchor.resolve(loaded.trackingStartedAt, decisions, Instant.now(), calendar)
        // No stored anchor yet: write the resolved one back.
        if (loaded.trackingStartedAt == null) runCatching { persist() }
    }

    /** Whether the last load could not read the stored state. */
    val lastLoadWasUnreadable: Boolean get() = store.lastLoadWasUnreadable

    /** The feature set for the current entitlement. */
    val capabilities: EntitlementCapabilities
        get() = if (isPremium) EntitlementCapabilities.premium else EntitlementCapabilities.free

    /** Stored entries without a recurrence. */
    val plans: List<Plan> get() = storedPlans.filter { it.recurrence == null }

    /** Templates = stored entries the user chose to repeat. */
    val templates: List<Plan> get() = storedPlans.filter { it.recurrence != null }

    /** The live diffs a rule has produced. */
    fun paidOut(rule: RecurringRule) = decisions.filter { it.recurringRuleId == rule.id && it.deletedAt == null }

    /** Ended rules that have paid out all their periods. */
    val retiredRules: List<RecurringRule>
        get() = recurringRules.filter { it.status == RecurringRuleStatus.ENDED && paidOut(it).size >= it.maxPeriods }

    @Deprecated("Entitlement comes from the store via the server. Use setEntitlementFromServer.")
    fun upgradeToPremium() {
        if (isPremium) return
        isPremium = true
        try {
            persist()
        } catch (e: Exception) {
            isPremium = false
            throw e
        }
    }

    /**
     * Applies the entitlement reported by the server. On a switch to premium,
     * due recurring diffs are materialised right away.
     */
    fun setEntitlementFromServer(premium: Boolean) {
        // Returns early when nothing changes, so repeated reports do not cause extra writes.
        if (isPremium == premium) return
        val before = isPremium
        isPremium = premium
        try {
            persist()
        } catch (e: Exception) {
            isPremium = before
            throw e
        }

        // Recurring diffs materialise only after the premium flag is on disk, because
        // materialiseRecurring checks capabilities first. Any failure there is swallowed, so the
        // entitlement change stands either way.
        if (premium) {
            runCatching { materialiseRecurring() }
        }
    }

    // History sections are built from every decision, tombstones included, and capabilities is
    // passed so the free and premium tiers can differ.
    fun weeklyHistory(now: Instant = Instant.now()): List<HistoryWeekSection> =
        HistoryWeeks.sections(decisions, now, calendar, capabilities)

    /** The single active goal, or null when there is none or more than one. */
    val defaultGoalForNewDecisions: Goal? get() = goals.filter { it.status == GoalStatus.ACTIVE }.singleOrNull()

    // Reads the cached LedgerIndex, evaluated at the current instant each time it is read.
    val currentWeekTotal: PeriodTotal<WeekKey>
        get() = ledger.thisWeek(Instant.now(), calendar)

    /**
     * This week so far against last week up to the same moment; null while tracking started this
     * week, when there is no last week to compare with.
     */
    val weekComparison: WeekComparison?
        get() {
            val now = Instant.now()
            val thisWeek = currentWeekTotal
            if (PeriodKeys.weekKey(trackingStartedAt, calendar) == thisWeek.key) return null
            val weekAgo = now.minus(Duration.ofDays(7))
            val lastWeekKey = PeriodKeys.weekKey(weekAgo, calendar)
            val lastWeekSoFar = decisions.filter { it.deletedAt == null && it.weekKey == lastWeekKey && it.occurredAt <= weekAgo }
            return WeekComparison(thisWeek.diffCents - Money.sum(lastWeekSoFar.map { it.diffCents }))
        }

    /** [delta] is this week's kept total minus last week's at the same point. */
    data class WeekComparison(val delta: Money)

    /** All goals except archived ones. */
    val visibleGoals: List<Goal>
        get() = goals.filter { it.status != GoalStatus.ARCHIVED }

    /** Goals actually shown for this tier (free: 1 of N). */
    val goalsShownByTier: Int? get() = if (capabilities.allowsMultipleGoals) null else 1
    /** True when this tier shows fewer goals than it has. */
    val hasMoreGoalsThanTierShows: Boolean
        get() = goalsShownByTier?.let { visibleGoals.size > it } ?: false

    /** Most recent logged diffs first. */
    val recentLimit: Int = 20
    // Drops tombstones first, then sorts newest first and keeps at most recentLimit (20) entries.
    val recentDecisions: List<Decision>
        get() = decisions
            .filter { it.deletedAt == null }
            .sortedByDescending { it.occurredAt }
            .take(recentLimit)

    // A null answer leaves the entitlement unchanged. Any failure while applying a real answer is
    // swallowed, so a caller never sees an exception from here.
    fun applyLicenseAnswer(answer: Boolean?) {
        if (answer == null) return
        runCatching { setEntitlementFromServer(answer) }
    }

    // Persists the new decision first. Linking it to a goal and creating a monthly rule are
    // separate follow-up writes.
    fun logDecision(
        baseline: Money,
        actual: Money,
        label: String?,
        categoryKey: String?,
        goalId: String? = null,
        repeatsMonthly: Boolean = false,
    ): Decision {
        // A blank or all-whitespace label becomes null, so "  " is stored as no label.
        val cleanLabel = label?.trim()?.takeIf { it.isNotEmpty() }
        // Decision.create may throw before any state changes. answerPlan relies on
        // DecisionConstructionError.NotADiff when baseline and actual give no diff.
        val next = Decision.create(
            id = UUID.randomUUID().toString(),
            occurredAt = Instant.now(),
            calendar = calendar,
            label = cleanLabel,
            categoryKey = categoryKey,
            baselineCents = baseline,
            actualCents = actual,
            baselineSource = BaselineSource.USER_ESTIMATE,
            actualSource = ActualSource.USER_ENTRY,
        )
        // Snapshot for rollback: if the write fails, the decision is removed again and the
        // exception propagates.
        val previous = decisions
        decisions = decisions + next
        try {
            persist()
        } catch (e: Exception) {
            decisions = previous
            throw e
        }
        // Both follow-ups run only after the decision is on disk, and their failures are
        // swallowed. The decision is returned even if the allocation or the rule could not be
        // saved. The allocation uses the full diff, and allocate skips ids that match no goal.
        if (goalId != null) runCatching { allocate(next, goalId, next.diffCents) }
        if (repeatsMonthly) runCatching { addRecurringRule(next) }
        return next
    }

    // Builds a monthly rule from the decision's label, category and amounts, starting one month
    // after its day key: the logged decision is the first month, and the materialiser pays from
    // startsOn itself. If the write fails, the rule list is restored and the exception propagates; logDecision
    // swallows it.
    private fun addRecurringRule(original: Decision) {
        val rule = RecurringRule.create(
            id = UUID.randomUUID().toString(),
            label = original.label,
            categoryKey = original.categoryKey,
            previousCents = original.baselineCents,
            newCents = original.actualCents,
            periodUnit = RecurringPeriodUnit.MONTHLY,
            startsOn = DayKey.trusted(DayKey.parse(original.dayKey.value)!!.plusMonths(1).toString()),
        )
        val before = recurringRules
        recurringRules = recurringRules + rule
        try {
            persist()
        } catch (e: Exception) {
            recurringRules = before
            throw e
        }
    }

    /**
     * Materialise due diffs for every rule, skipping ids that already exist.
     * Returns the rules that ended during this pass.
     */
    fun materialiseRecurring(now: Instant = Instant.now()): List<RecurringRule> {
        // Does nothing without the recurring-diffs capability or when there are no rules, so a
        // free tier never generates recurring decisions.
        if (!capabilities.allowsRecurringDiffs || recurringRules.isEmpty()) return emptyList()

        // Ids already in the ledger, tombstones included, so a deleted materialised decision is
        // not brought back when its id comes out again.
        val existing = decisions.map { it.id }.toHashSet()
        val added = mutableListOf<Decision>()
        val endedByBundle = mutableListOf<RecurringRule>()

        // Each rule is materialised on its own and replaced by its updated form. Rule order is
        // kept, so nextRules can be compared to recurringRules element by element.
        val nextRules = recurringRules.map { rule ->
            val result = RecurringMaterialiser.materialise(rule, now, calendar)
            // A decision is kept only if its id is neither stored nor already collected in this
            // pass. This makes re-running the method idempotent.
            result.decisions.forEach { decision ->
                if (decision.id !in existing && added.none { it.id == decision.id }) {
                    added.add(decision)
                }
            }
            // Rule was active, now ended: bundle just paid out.
            if (rule.status == RecurringRuleStatus.ACTIVE && result.updatedRule.status == RecurringRuleStatus.ENDED) {
                endedByBundle.add(result.updatedRule)
            }
            result.updatedRule
        }

        // When nothing new was produced and no rule changed, by list equality, it skips the write
        // and returns no ended rules.
        if (added.isEmpty() && nextRules == recurringRules) return emptyList()

        // Decisions and rules are restored together, so a failed write never leaves materialised
        // decisions without their rule's advanced state.
        val beforeDecisions = decisions
        val beforeRules = recurringRules
        decisions = decisions + added
        recurringRules = nextRules
        try {
            persist()
            return endedByBundle
        } catch (e: Exception) {
            decisions = beforeDecisions
            recurringRules = beforeRules
            throw e
        }
    }

    /** Stopping changes only the future: paid-out rows keep their history, and a
     *  re-stop is a no-op. */
    fun endRecurringRule(id: String) {
        // The usage event is recorded before the lookup, so it fires even for an unknown id or an
        // already ended rule.
        Stats.record("feature_used", mapOf("feature" to "recurring_ended"))
        val index = recurringRules.indexOfFirst { it.id == id }
        if (index < 0) return

        val current = recurringRules[index]
        if (current.status == RecurringRuleStatus.ENDED) return

        // Rebuilt through RecurringRule.create with status ENDED. Id, amounts, start, maxPeriods
        // and lastMaterialisedKey are kept, so materialisation history and retiredRules counting
        // carry on unchanged.
        val ended = RecurringRule.create(
            id = current.id,
            label = current.label,
            categoryKey = current.categoryKey,
            previousCents = current.previousCents,
            newCents = current.newCents,
            periodUnit = current.periodUnit,
            startsOn = current.startsOn,
            maxPeriods = current.maxPeriods,
            status = RecurringRuleStatus.ENDED,
            lastMaterialisedKey = current.lastMaterialisedKey,
        )
        val before = recurringRules
        // Replaces the rule at its index, so list order is preserved.
        recurringRules = recurringRules.toMutableList().also { it[index] = ended }
        try {
            persist()
        } catch (e: Exception) {
            recurringRules = before
            throw e
        }
    }

    /** The records handed to sync. */
    val syncableRecords: SyncableRecords
        get() = SyncableRecords(decisions, goals, allocations, storedPlans, recurringRules)

    data class SyncableRecords(
        val decisions: List<Decision>,
        val goals: List<Goal>,
        val allocations: List<Allocation>,
        val plans: List<Plan>,
        val recurringRules: List<RecurringRule>,
    )

    /** Writes the whole state and notifies [onSaved]. */
    private fun persist() {
        // Always writes the full snapshot, never a delta. Callers assign their new lists before
        // calling, so the write sees them.
        store.save(
            PersistedState(
                decisions = decisions,
                isPremium = isPremium,
                goals = goals,
                allocations = allocations,
                plans = storedPlans,
                trackingStartedAt = trackingStartedAt,
                recurringRules = recurringRules,
                lastGeneratedKeys = lastGeneratedKeys,
            )
        )
        // Runs only when save returns normally. On an exception the caller's catch runs instead
        // and no notification is sent.
        onSaved()
    }

    @Throws(IOException::class)
    fun saveGoal(goal: Goal) {
        // Works as an upsert. Any goal with the same id is removed and the new one is appended, so
        // an edited goal moves to the end of the list.
        val before = goals
        // Only an IOException from persist restores the previous list here, and it is rethrown.
        goals = (goals.filterNot { it.id == goal.id } + goal)
        try {
            persist()
        } catch (e: IOException) {
            goals = before
            throw e
        }
    }

    /** Deleting a goal also removes its allocations. */
    @Throws(IOException::class)
    fun deleteGoal(id: String) {
        // Records usage before removing, even if no goal has this id.
        Stats.record("feature_used", mapOf("feature" to "goal_deleted"))
        val beforeGoals = goals
        val beforeAllocations = allocations
        // Allocations pointing at the goal are dropped in the same write, so no allocation is left
        // with a missing goal. Decisions are not touched.
        goals = goals.filterNot { it.id == id }
        allocations = allocations.filterNot { it.goalId == id }
        try {
            persist()
        } catch (e: IOException) {
            goals = beforeGoals
            allocations = beforeAllocations
            throw e
        }
    }

    /** Allocates part of a decision's diff to a goal, validated by [AllocationPolicy]. */
    @Throws(IOException::class)
    fun allocate(decision: Decision, goalId: String, amountCents: Money) {
        // An unknown goal id is a silent no-op: nothing is validated or written.
        val target = goals.firstOrNull { it.id == goalId } ?: return
        val candidate = Allocation.create(
            id = UUID.randomUUID().toString(),
            decisionId = decision.id,
            goalId = goalId,
            amountCents = amountCents,
        )
        // Validation runs before any state changes. If it throws, nothing needs rolling back.
        AllocationPolicy.validate(candidate, allocations, decision) // throws
        val beforeGoals = goals
        val beforeAllocations = allocations
        allocations = allocations + candidate
        // The goal's total is recomputed from every allocation, including the new one, not added
        // to its old value. Existing 3000 plus a new 500 gives 3500.
        val totalAllocated = GoalLedger.allocatedCents(target.id, allocations)
        val updated = target.with(allocatedCents = totalAllocated)
        goals = goals.map {
            if (it.id == target.id) updated else it
        }
        try {
            persist()
        } catch (e: IOException) {
            goals = beforeGoals
            allocations = beforeAllocations
            throw e
        }
    }

    /** Tombstoned diffs are excluded. */
    fun decision(id: String): Decision? =
        decisions.firstOrNull { it.id == id && it.deletedAt == null }

    // Returns the goal of the first allocation for this decision. It returns null when there is no
    // allocation, the allocation has no goal id, or the goal no longer exists.
    fun goalForDecision(id: String): Goal? {
        val allocation = allocations.firstOrNull { it.decisionId == id } ?: return null
        val goalId = allocation.goalId ?: return null
        return goals.firstOrNull { it.id == goalId }
    }

    /**
     * The decision an edit would produce. It is rebuilt through `Decision.create`,
     * keeping the original id, sources, confidence, note and rule link, with the
     * options' amounts moved to the new baseline and actual.
     */
    fun editedDecision(
        original: Decision,
        label: String?,
        baseline: Money,
        actual: Money,
        occurredAt: Instant,
        categoryKey: String? = original.categoryKey,
    ): Decision {
        val cleanLabel = label?.trim()?.takeIf { it.isNotEmpty() }
        // Options with the CONSIDERED role get the new baseline and every other option gets the
        // new actual, so the options stay consistent with the edited amounts.
        val options = original.options.map { option ->
            option.copy(
                amountCents = if (option.role == DecisionOptionRole.CONSIDERED) baseline else actual,
            )
        }
        return Decision.create(
            id = original.id,
            occurredAt = occurredAt,
            calendar = calendar,
            label = cleanLabel,
            categoryKey = categoryKey,
            baselineCents = baseline,
            actualCents = actual,
            baselineSource = original.baselineSource,
            actualSource = original.actualSource,
            confidence = original.confidence,
            note = original.note,
            options = options,
            recurringRuleId = original.recurringRuleId,
        )
    }

    /**
     * Apply a user's edit of a logged diff. Identity preserved. The decision's
     * allocations are dropped, the chosen goal (if it exists) gets a fresh one, and
     * the progress of every affected goal is recomputed.
     *
     * Omitting `categoryKey` keeps the current tag; passing null clears it.
     */
    @Throws(IOException::class)
    fun updateDecision(
        id: String,
        label: String?,
        baseline: Money,
        actual: Money,
        occurredAt: Instant,
        goalId: String?,
        categoryKey: String? = decision(id)?.categoryKey,
    ): Decision {
        // A missing or tombstoned id is reported as an IOException, the same type the caller
        // already handles for write failures.
        val original = decision(id) ?: throw IOException("Diff not found")
        val edited = editedDecision(original, label, baseline, actual, occurredAt, categoryKey)
        val beforeDecisions = decisions
        val beforeGoals = goals
        val beforeAllocations = allocations

        // Remove the old allocation and any allocation on the replacement goal.
        val touchedGoalIds = (allocations.filter { it.decisionId == id }.map { it.goalId } +
            listOfNotNull(goalId)).toSet()
        var nextAllocations = allocations.filterNot { it.decisionId == id }
        // Validation runs against the list with this decision's old allocations already removed,
        // so the old share does not count against the new one. A goal id that matches no goal gets
        // no allocation, but it stays in touchedGoalIds harmlessly.
        if (goalId != null && goals.any { it.id == goalId }) {
            val candidate = Allocation.create(
                UUID.randomUUID().toString(),
                id,
                goalId,
                edited.diffCents,
            )
            // Validation may throw before any assignment, which leaves the state untouched.
            AllocationPolicy.validate(candidate, nextAllocations, edited) // throws
            nextAllocations = nextAllocations + candidate
        }

        // The edited decision replaces the original at its position and keeps its id.
        decisions = decisions.map { if (it.id == id) edited else it }
        allocations = nextAllocations
        // Only goals that lost or gained an allocation are recomputed. For example, moving a 400
        // diff from goal A to goal B lowers A by 400 and raises B by 400.
        goals = goals.map { goal ->
            if (goal.id !in touchedGoalIds) goal
            else goal.with(allocatedCents = GoalLedger.allocatedCents(goal.id, nextAllocations))
        }
        try {
            persist()
            return edited
        } catch (e: IOException) {
            decisions = beforeDecisions
            goals = beforeGoals
            allocations = beforeAllocations
            throw e
        }
    }

    /** Soft-deletes a diff: it stays as a tombstone, and its allocations are dropped. */
    @Throws(IOException::class)
    fun deleteDecision(id: String) {
        // Missing or already tombstoned ids are a silent no-op, so deleting twice writes once.
        val old = decision(id) ?: return
        val beforeDecisions = decisions
        val beforeGoals = goals
        val beforeAllocations = allocations
        // Goals whose totals must be recomputed after the decision's allocations are removed.
        val touchedGoalIds = allocations.filter { it.decisionId == id }.map { it.goalId }.toSet()
        val nextAllocations = allocations.filterNot { it.decisionId == id }
        // The tombstone is rebuilt through Decision.restore with every stored field copied,
        // including the period keys and diff, and only deletedAt changed. Its id stays in the
        // ledger, which stops recurring materialisation from recreating it.
        decisions = decisions.map { decision ->
            if (decision.id != id) decision
            else Decision.restore(
                id = old.id,
                occurredAt = old.occurredAt,
                dayKey = old.dayKey,
                weekKey = old.weekKey,
                monthKey = old.monthKey,
                kind = old.kind,
                label = old.label,
                categoryKey = old.categoryKey,
                baselineCents = old.baselineCents,
                actualCents = old.actualCents,
                diffCents = old.diffCents,
                baselineSource = old.baselineSource,
                actualSource = old.actualSource,
                confidence = old.confidence,
                note = old.note,
                options = old.options,
                recurringRuleId = old.recurringRuleId,
                deletedAt = Instant.now(),
            )
        }
        allocations = nextAllocations
        goals = goals.map { goal ->
            if (goal.id !in touchedGoalIds) goal
            else goal.with(allocatedCents = GoalLedger.allocatedCents(goal.id, nextAllocations))
        }
        try {
            persist()
        } catch (e: IOException) {
            decisions = beforeDecisions
            goals = beforeGoals
            allocations = beforeAllocations
            throw e
        }
    }

    /**
     * Rescales every stored amount from one count of minor-unit digits to another.
     * If the write fails, the previous amounts are put back.
     */
    fun rescaleStoredAmounts(from: Int, to: Int) {
        // Same digit count: nothing to convert. Otherwise, for example from 2 to 0, every stored
        // amount in all five lists is converted by CurrencyRescale.apply in one pass.
        if (from == to) return
        val before = CurrencyRescale.Ledger(decisions, goals, allocations, storedPlans, recurringRules)
        val after = CurrencyRescale.apply(before, from, to)
        decisions = after.decisions
        goals = after.goals
        allocations = after.allocations
        storedPlans = after.plans
        recurringRules = after.recurringRules
        // A failed write restores all five lists, and the exception propagates to the caller.
        // Any state changed by a successful write stays.
        runCatching { persist() }
            .onFailure {
                decisions = before.decisions; goals = before.goals; allocations = before.allocations
                storedPlans = before.plans; recurringRules = before.recurringRules
                throw it
            }
    }

    fun reloadForCurrencyChange() {
        decisions = decisions.toList() // new list instance so observers refresh
    }

    /** A blank label falls back to [defaultLabel]. */
    fun addPlan(
        label: String,
        planned: Money,
        checkInAtMillis: Long,
        expiresAtMillis: Long,
        defaultLabel: String = "Planned spend",
        kind: PlanKind = PlanKind.SPEND,
        categoryKey: String? = null,
        goalId: String? = null,
    ): Plan {
        // Whitespace is trimmed, and an empty result takes defaultLabel. A plan created here has
        // no recurrence, so it appears in plans rather than templates.
        val cleanLabel = label.trim()
        val entry = Plan(
            id = UUID.randomUUID().toString(),
            label = cleanLabel.ifEmpty { defaultLabel },
            plannedCents = planned,
            checkInAtMillis = checkInAtMillis,
            expiresAtMillis = expiresAtMillis,
            kind = kind,
            categoryKey = categoryKey,
            goalId = goalId,
        )
        val before = storedPlans
        storedPlans = storedPlans + entry
        try {
            persist()
        } catch (e: Exception) {
            storedPlans = before
            throw e
        }
        return entry
    }

    /**
     * Answer a waiting plan: logs the diff between planned and actual (if any)
     * and marks the plan answered.
     */
    fun answerPlan(
        planId: String,
        actual: Money,
        categoryKey: String? = null,
        goalId: String? = null,
    ): PlanAnswer {
        val index = storedPlans.indexOfFirst { it.id == planId }
        // An unknown id or an already answered plan returns NotWaiting without logging anything,
        // so answering twice writes one decision at most.
        if (index < 0 || storedPlans[index].answeredAtMillis != null) return PlanAnswer.NotWaiting
        val entry = storedPlans[index]
        val before = storedPlans
        val answeredAt = System.currentTimeMillis()
        val marked = storedPlans.toMutableList()
        marked[index] = entry.copy(answeredAtMillis = answeredAt)
        storedPlans = marked

        // The plan is marked answered in memory first, so the decision's write also stores the
        // plan as answered. NotADiff means planned equals actual and is recorded as NoDiff; any
        // other error propagates with the plan left unanswered.
        val logged: Decision? = try {
            logDecision(entry.plannedCents, actual, entry.label, categoryKey, goalId)
        } catch (e: DecisionConstructionError.NotADiff) {
            null // no diff to log
        } catch (e: Exception) {
            storedPlans = before
            throw e
        }

        // This write adds the decision link. If it fails after a decision was logged, the plan
        // stays answered, as it already is on disk.
        val updated = storedPlans.toMutableList()
        updated[index] = entry.copy(
            answeredAtMillis = answeredAt,
            decisionId = logged?.id,
        )
        storedPlans = updated
        try {
            persist()
        } catch (e: Exception) {
            storedPlans = if (logged != null) marked else before
            throw e
        }
        return if (logged != null) PlanAnswer.Logged(logged) else PlanAnswer.NoDiff
    }

    // Logged carries the new decision, NoDiff means the plan was answered without a diff, and
    // NotWaiting means nothing changed.
    sealed interface PlanAnswer {
        data class Logged(val decision: Decision) : PlanAnswer
        data object NoDiff : PlanAnswer
        data object NotWaiting : PlanAnswer
    }

    /** Moves an unanswered plan's check-in to the snooze option's time. */
    fun snoozePlan(planId: String, option: CheckInSnooze, now: Instant = Instant.now()): Plan? {
        val index = storedPlans.indexOfFirst { it.id == planId }
        // Answered or unknown plans return null. The new check-in time comes from the snooze
        // option, evaluated at now in the user's calendar.
        if (index < 0 || storedPlans[index].answeredAtMillis != null) return null
        val snoozed = storedPlans[index].snoozed(option.checkInAt(now, calendar))
        val before = storedPlans
        val updated = storedPlans.toMutableList()
        updated[index] = snoozed
        storedPlans = updated
        return try {
            persist()
            snoozed
        } catch (e: Exception) {
            storedPlans = before
            throw e
        }
    }

    // Both this and scheduledPlans read plans, so templates are never listed. Results are ordered
    // by check-in time, earliest first.
    fun waitingPlans(nowMillis: Long = System.currentTimeMillis()): List<Plan> =
        plans
            .filter { PlanState.of(it, nowMillis) == PlanState.WAITING }
            .sortedBy { it.checkInAtMillis }

    /** The next scheduled entry. */
    fun nextScheduledPlan(nowMillis: Long = System.currentTimeMillis()): Plan? =
        scheduledPlans(nowMillis).firstOrNull()

    /** Scheduled entries, soonest first. */
    fun scheduledPlans(nowMillis: Long = System.currentTimeMillis()): List<Plan> =
        plans
            .filter { PlanState.of(it, nowMillis) == PlanState.SCHEDULED }
            .sortedBy { it.checkInAtMillis }

    /** One non-template entry by id, in any state. */
    fun plan(id: String): Plan? = plans.firstOrNull { it.id == id }

    /**
     * Edit an unanswered entry in place — amount and timing change, no decision is
     * written until it is answered. An already answered entry is refused.
     */
    @Throws(IOException::class)
    fun updatePlan(
        planId: String,
        label: String,
        planned: Money,
        checkInAtMillis: Long,
        expiresAtMillis: Long,
        categoryKey: String?,
        goalId: String?,
        defaultLabel: String = "Planned spend",
    ): Plan? {
        val index = storedPlans.indexOfFirst { it.id == planId }
        // Returns null for unknown or answered plans. The plan keeps its id, kind and any template
        // link; only the edited fields change.
        if (index < 0 || storedPlans[index].answeredAtMillis != null) return null
        val cleanLabel = label.trim()
        val before = storedPlans
        val updated = storedPlans[index].copy(
            label = cleanLabel.ifEmpty { defaultLabel },
            plannedCents = planned,
            checkInAtMillis = checkInAtMillis,
            expiresAtMillis = expiresAtMillis,
            categoryKey = categoryKey,
            goalId = goalId,
        )
        val list = storedPlans.toMutableList()
        list[index] = updated
        storedPlans = list
        return try {
            persist()
            updated
        } catch (e: Exception) {
            storedPlans = before
            throw e
        }
    }

    /** Delete an unanswered entry outright — no decision is written. Answered
     *  entries are left alone. */
    @Throws(IOException::class)
    fun deletePlan(planId: String) {
        val index = storedPlans.indexOfFirst { it.id == planId }
        // Answered plans are kept because they are linked to a logged decision through
        // decisionId.
        if (index < 0 || storedPlans[index].answeredAtMillis != null) return
        val before = storedPlans
        val list = storedPlans.toMutableList()
        list.removeAt(index)
        storedPlans = list
        try {
            persist()
        } catch (e: Exception) {
            storedPlans = before
            throw e
        }
    }

    /** The template a generated occurrence came from. */
    fun template(plan: Plan): Plan? =
        plan.templateId?.let { id -> templates.firstOrNull { it.id == id } }

    /** Stores a new repeating template. */
    @Throws(IOException::class)
    fun addRecurringTemplate(
        label: String,
        planned: Money,
        recurrence: Recurrence,
        categoryKey: String? = null,
        goalId: String? = null,
        defaultLabel: String = "Planned spend",
    ): Plan {
        val cleanLabel = label.trim()
        // The first check-in is the recurrence start day at its minute of day. For example, 510
        // minutes gives hour 8 and minute 30. The template expires 1825 days (5 × 365) after that.
        val first = PeriodKeys
            .instant(recurrence.startDate, recurrence.timeOfDayMinutes / 60, recurrence.timeOfDayMinutes % 60, calendar)
            .toEpochMilli()
        val template = Plan(
            id = UUID.randomUUID().toString(),
            label = cleanLabel.ifEmpty { defaultLabel },
            plannedCents = planned,
            checkInAtMillis = first,
            expiresAtMillis = first + Duration.ofDays(5 * 365).toMillis(),
            categoryKey = categoryKey,
            goalId = goalId,
            recurrence = recurrence,
        )
        val before = storedPlans
        storedPlans = storedPlans + template
        return try {
            persist()
            template
        } catch (e: Exception) {
            storedPlans = before
            throw e
        }
    }

    /** Edits a template in place; its id is kept. */
    @Throws(IOException::class)
    fun updateTemplate(
        templateId: String,
        label: String,
        planned: Money,
        recurrence: Recurrence,
        categoryKey: String?,
        goalId: String?,
        defaultLabel: String = "Planned spend",
    ) {
        // Matches only stored entries with a recurrence, so an ordinary plan id is ignored.
        // Occurrences generated earlier are not changed.
        val index = storedPlans.indexOfFirst { it.id == templateId && it.recurrence != null }
        if (index < 0) return
        val cleanLabel = label.trim()
        val first = PeriodKeys
            .instant(recurrence.startDate, recurrence.timeOfDayMinutes / 60, recurrence.timeOfDayMinutes % 60, calendar)
            .toEpochMilli()
        val before = storedPlans
        val updated = storedPlans.toMutableList()
        updated[index] = updated[index].copy(
            label = cleanLabel.ifEmpty { defaultLabel },
            plannedCents = planned,
            checkInAtMillis = first,
            expiresAtMillis = first + Duration.ofDays(5 * 365).toMillis(),
            categoryKey = categoryKey,
            goalId = goalId,
            recurrence = recurrence,
        )
        storedPlans = updated
        try {
            persist()
        } catch (e: Exception) {
            storedPlans = before
            throw e
        }
    }

    /** Removes the template without touching any existing occurrence. */
    @Throws(IOException::class)
    fun stopRepeating(templateId: String) {
        // Existing occurrences keep their templateId, so after this call template(plan) returns
        // null for them.
        if (storedPlans.none { it.id == templateId && it.recurrence != null }) return
        val beforePlans = storedPlans
        val beforeKeys = lastGeneratedKeys
        storedPlans = storedPlans.filterNot { it.id == templateId }
        // Dropping the key means a template re-added under the same id would start again from its
        // own schedule.
        lastGeneratedKeys = lastGeneratedKeys - templateId
        try {
            persist()
        } catch (e: Exception) {
            storedPlans = beforePlans
            lastGeneratedKeys = beforeKeys
            throw e
        }
    }

    /**
     * Generate due occurrences for all templates. Idempotent by occurrence
     * key; restart-safe via [lastGeneratedKeys]. Returns nothing if the write fails.
     */
    fun generateDueRecurringPlans(now: Instant = Instant.now()): List<Plan> {
        if (!capabilities.allowsRecurringPlans) return emptyList()
        // The current moment is given as a day key plus minutes since midnight in the user's zone.
        // For example, 14:05 gives 845.
        val parts = now.atZone(calendar.zoneId)
        val nowMoment = RecurrenceMoment(
            PeriodKeys.dayKey(now, calendar),
            parts.hour * 60 + parts.minute,
        )
        val beforePlans = storedPlans
        val beforeKeys = lastGeneratedKeys
        val created = mutableListOf<Plan>()
        val generated = lastGeneratedKeys.toMutableMap()
        templates.forEach { template ->
            val rule = template.recurrence ?: return@forEach
            val occurrences = storedPlans
                .filter { it.templateId == template.id }
                .mapNotNull { it.occurrenceKey }
            // The last key is the greater of the remembered key and any stored occurrence keys,
            // compared as strings. A deleted occurrence still counts through lastGeneratedKeys, so
            // it is not generated again.
            val lastKey = listOfNotNull(generated[template.id])
                .plus(occurrences)
                .maxOrNull()
            // At most one due occurrence per template is produced on each call.
            val due = RecurrenceScheduler.dueOccurrence(rule, lastKey, nowMoment) ?: return@forEach
            // The key advances even when the occurrence below is skipped, so a run that adds no
            // plan can still update lastGeneratedKeys and write.
            generated[template.id] = due.key

            // Skips an occurrence already stored under this key.
            if (occurrences.any { it == due.key }) return@forEach
            // The check-in is built from the due day and minutes the same way as a template's
            // first check-in. The occurrence id comes from Plan.generatedId on the template id and
            // key.
            val checkIn = PeriodKeys
                .instant(due.day, due.minutes / 60, due.minutes % 60, calendar)
                .toEpochMilli()
            created.add(
                Plan(
                    id = Plan.generatedId(template.id, due.key),
                    label = template.label,
                    plannedCents = template.plannedCents,
                    checkInAtMillis = checkIn,
                    expiresAtMillis = checkIn + GENERATED_PLAN_LIFETIME_MILLIS,
                    categoryKey = template.categoryKey,
                    goalId = template.goalId,
                    templateId = template.id,
                    occurrenceKey = due.key,
                )
            )
        }
        // Nothing new and no key moved: no write.
        if (created.isEmpty() && generated == beforeKeys) return emptyList()
        storedPlans = storedPlans + created
        lastGeneratedKeys = generated
        // On a failed write both lists are restored and an empty list is returned, so the caller
        // cannot tell a failure from having nothing due.
        return try {
            persist()
            created
        } catch (_: Exception) {
            storedPlans = beforePlans
            lastGeneratedKeys = beforeKeys
            emptyList()
        }
    }

    /** Replaces the records with the synced state and persists them. */
    fun applySynced(ledger: SyncedLedger) {
        // All five record lists are replaced together. isPremium, trackingStartedAt and
        // lastGeneratedKeys keep their local values.
        val state = ledger.state
        decisions = state.decisions
        goals = state.goals
        allocations = state.allocations
        storedPlans = state.plans
        recurringRules = state.recurringRules
        // Unlike the other mutators, there is no snapshot here. If the write throws, the synced
        // lists stay in memory and the exception propagates.
        persist()
    }

    /** The annual-pace projection over [decisions], or null when there is none. */
    fun annualPace(now: Instant = Instant.now()): Money? =
        PaceProjection.annualCents(decisions, trackingStartedAt, now, calendar)

    /** The time-to-target forecast for one goal, or null when there is none. */
    fun goalPace(goal: Goal, now: Instant = Instant.now()): GoalPace.Forecast? {
        // Decisions are looked up by id, tombstones included. Allocations without a decision id or
        // with an unknown decision are skipped.
        val decisionsById = decisions.associateBy { it.id }
        val goalCents = allocations
            .filter { it.goalId == goal.id }
            .mapNotNull { allocation ->
                val decisionId = allocation.decisionId ?: return@mapNotNull null
                val decision = decisionsById[decisionId] ?: return@mapNotNull null
                GoalPaceAllocation(allocation.amountCents, decision.occurredAt)
            }
        // Each remaining allocation contributes its amount at its decision's occurredAt, measured
        // from trackingStartedAt.
        return GoalPace.timeToTarget(goal, goalCents, trackingStartedAt, now, calendar)
    }

    /** Milestone detection over the decisions, in the active currency's minor units. */
    fun milestoneTimeline(): MilestoneTimeline.Result =
        MilestoneTimeline.evaluate(
            decisions,
            MoneyFormatting.minorUnitDigits,
            MoneyFormatting.activeCurrencyCode,
        )

}
