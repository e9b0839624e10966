/*
 * Holds the Compose state for a first-run walkthrough of three tasks: drafting a goal, logging a
 * first diff and planning a spend. The UI edits the text fields directly. The step getters read
 * those fields to decide which prompt to show next, and tabToDo reads them to decide which tab
 * still needs work. Goal saving comes first, because logTheDiff saves the draft goal itself and
 * both logTheDiff and planThisSpend attach the saved goal id through goalIdIfKept. Every write to
 * AppModel runs inside runCatching, and a failure sets saveFailed instead of throwing.
 */
package com.telvovia.desktop.support

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.telvovia.desktop.goals.GoalPhotoStore
import com.telvovia.domain.CheckInTiming
import com.telvovia.domain.Decision
import com.telvovia.domain.Goal
import com.telvovia.domain.Money
import com.telvovia.domain.RecurrencePreset

import java.io.File
import java.time.Instant
import java.util.UUID

/**
 * The state behind First Run: the tracked stages of each rail, and the save and
 * confetti moments. Saves go through the real [AppModel] API and reuse the goal
 * drafted earlier for the diff and the plan.
 */
@Stable
class FirstRunModel(
    val appModel: AppModel,
    val exampleGoalName: String,
    private val defaultPlanLabel: String,
) {
    var tab by mutableStateOf(PanelTab.GOALS)
    var saveFailed by mutableStateOf(false)
    /**
     * Bumped after each successful diff log and plan answer, so an effect keyed on this value
     * replays the confetti once per success.
     */
    var confettiKey by mutableIntStateOf(0)

    /**
     * Plain field, not Compose state. It is read only by saveDraftGoal, when the example name is
     * kept and no photo was picked.
     */
    var examplePhotoBytes: ByteArray? = null

    var currencyCode by mutableStateOf(CurrencyPreferenceStore().load())

    var goalName by mutableStateOf("")
    var goalTargetText by mutableStateOf("")
    var goalPhotoRef by mutableStateOf<String?>(null)
    var exampleGoalShown by mutableStateOf(false)
    var savedGoalId by mutableStateOf<String?>(null)

    var picked by mutableStateOf<ReceiptPicture?>(null)
    var itemText by mutableStateOf("")
    var readyText by mutableStateOf("")
    var spentText by mutableStateOf("")
    var loggedDiff by mutableStateOf<Money?>(null)
    var planLabel by mutableStateOf("")
    var planAmountText by mutableStateOf("")
    var planWhen by mutableStateOf(CheckInTiming.LATER_TODAY)
    /**
     * Computed once from the clock at construction, so a model kept open for a long time keeps its
     * original default.
     */
    var planPick by mutableStateOf(CheckInTiming.defaultPick(Instant.now(), appModel.calendar))
    var planWhenTouched by mutableStateOf(false)
    var planRecurrence by mutableStateOf<RecurrencePreset?>(null)

    var plannedAmount by mutableStateOf<Money?>(null)
    var plannedPlanId by mutableStateOf<String?>(null)
    var plannedLabel by mutableStateOf("")
    var plannedCheckIn by mutableStateOf<Instant?>(null)
    var planSpentText by mutableStateOf("")
    var planAnswered by mutableStateOf(false)
    var planKept by mutableStateOf<Money?>(null)

    var alertsOn by mutableStateOf(false)
    var alertsAsked by mutableStateOf(false)
    var alertsDenied by mutableStateOf(false)
    var alertsHint by mutableStateOf(false)
    var alertsMaybeLaterDone by mutableStateOf(false)

    val devices = InstallLinkForm()
    var heardFrom by mutableStateOf<HeardFrom?>(null)
    /**
     * Plain field. logStep treats item text that equals one of these labels as not yet typed by
     * the user.
     */
    var categoryLabels: List<String> = emptyList()

    private fun parse(text: String): Money? =
        Money.parsing(text, MoneyFormatting.minorUnitDigits, MoneyFormatting.groupingMark)

    /**
     * The example goal counts as having a photo even before one is stored, because saveDraftGoal
     * stores the example photo at save time.
     */
    val goalPhotoChosen: Boolean get() = goalPhotoRef != null || exampleGoalShown

    /** The goal's target, parsed and required above zero. */
    val goalTarget: Money? get() = parse(goalTargetText)?.takeIf { it > Money.zero }

    val canSaveGoal: Boolean
        get() = goalName.isNotBlank() && goalTarget != null && goalPhotoChosen

    /**
     * The checks run in form order, so the first missing piece wins. For example, a blank name
     * with no photo yields PHOTO rather than NAME.
     */
    val goalStep: GoalStep
        get() = when {
            savedGoalId != null -> GoalStep.DONE
            !goalPhotoChosen -> GoalStep.PHOTO
            goalName.isBlank() -> GoalStep.NAME
            goalTarget == null -> GoalStep.AMOUNT
            else -> GoalStep.SAVE
        }

    val exampleGoalTarget: String
        get() = SupportedCurrency.exampleGoalTargetText(currencyCode, MoneyFormatting.groupingMark)

    val ready: Money? get() = parse(readyText)?.takeIf { it > Money.zero }

    /**
     * Empty text counts as zero, but text that does not parse makes this null.
     */
    val spent: Money? get() = parse(spentText.ifEmpty { "0" })

    /**
     * ready 12.00 with spent 4.50 gives 7.50. Spent 12.00 or more gives null, because only a
     * positive saving counts as a diff.
     */
    val firstDiff: Money?
        get() {
            val r = ready ?: return null
            val s = spent ?: return null
            return if (r > s) r - s else null
        }

    val planAmount: Money?
        get() = parse(planAmountText)?.takeIf { it > Money.zero }

    /**
     * Unlike planAmount, zero is accepted here, so an answer of nothing spent is valid. Empty text
     * gives null.
     */
    val planSpent: Money? get() = parse(planSpentText)

    /**
     * The goal tab stays current only until either a goal is saved or a diff is logged, since
     * logging saves the draft goal anyway.
     */
    val tabToDo: PanelTab?
        get() = when {
            savedGoalId == null && loggedDiff == null -> PanelTab.GOALS
            loggedDiff == null -> PanelTab.LOG
            !planAnswered -> PanelTab.PLAN
            else -> null
        }

    /** "Maybe later" counts as an answer too, not only turning alerts on or asking. */
    val alertsAnswered: Boolean get() = alertsOn || alertsMaybeLaterDone || alertsAsked

    /** This week as the week card will show it — the real week once its diff is positive. */
    val shownWeekCents: Money
        get() = appModel.currentWeekTotal.diffCents.takeIf { it > Money.zero } ?: Money(3_000)

    /**
     * Falls back to a single decision, matching the fallback amount in shownWeekCents.
     */
    val shownWeekCount: Int
        get() = if (appModel.currentWeekTotal.diffCents > Money.zero) appModel.currentWeekTotal.decisionCount else 1

    val logStep: LogStep
        get() = when {
            loggedDiff != null -> LogStep.DONE
            picked == null -> LogStep.CATEGORY
            itemText.isNotEmpty() && itemText !in categoryLabels -> when {
                ready == null -> LogStep.READY
                // An empty spent field still reaches SHOW once it is typed and cleared again,
                // because spent then reads as zero.
                readyText.isNotEmpty() && spentText.isEmpty() -> LogStep.SPENT
                else -> LogStep.SHOW
            }
            else -> LogStep.DETAILS
        }

    val planStep: PlanStep
        get() = when {
            planAnswered -> PlanStep.DONE
            // After a successful plan the earlier fields no longer matter, and only the answer is
            // still awaited.
            plannedAmount != null -> if (planSpent == null) PlanStep.SPENT else PlanStep.SHOW
            picked == null -> PlanStep.CATEGORY
            planLabel.isBlank() -> PlanStep.DETAILS
            planAmount == null -> PlanStep.READY
            !planWhenTouched -> PlanStep.CHECK_IN
            else -> PlanStep.PLAN
        }

    /**
     * Save the drafted goal once; true when it is (or already was) saved. With no
     * photo picked and the example name kept, the example photo is stored as the
     * goal's photo first.
     */
    fun saveDraftGoal(): Boolean {
        if (savedGoalId != null) return true
        // The example photo is used only when the user kept the example name exactly.
        if (goalPhotoRef == null && goalName == exampleGoalName) {
            val image = examplePhotoBytes
            if (image != null) {
                val png = File.createTempFile("example-goal", ".png").apply {
                    writeBytes(image)
                    deleteOnExit()
                }
                // If storing fails, goalPhotoRef stays null and the goal is saved without a photo.
                // The temp file is removed either way.
                goalPhotoRef = runCatching { GoalPhotoStore.save(png) }.getOrNull()
                png.delete()
            }
        }
        // A missing or non-positive target stops the save without setting saveFailed, so this is a
        // "not ready" result rather than an error.
        val target = goalTarget ?: return false
        val goal = runCatching {
            Goal.create(UUID.randomUUID().toString(), goalName.trim(), target, Money.zero, goalPhotoRef)
        }.getOrNull() ?: return false
        // savedGoalId is set only on success, which makes later calls return early at the first
        // line.
        return runCatching { appModel.saveGoal(goal) }.onSuccess { savedGoalId = goal.id }
            .onFailure { saveFailed = true }
            .isSuccess
    }

    /**
     * The name or target changed while editing: update the saved goal itself.
     * Until the goal is saved this saves the draft instead.
     */
    fun saveGoalChanges() {
        val id = savedGoalId
        if (id == null) {
            saveDraftGoal()
            return
        }
        // If the saved goal has been removed elsewhere, nothing is written.
        val current = appModel.goals.firstOrNull { it.id == id } ?: return
        val target = goalTarget ?: return
        runCatching {
            appModel.saveGoal(
                Goal.create(
                    current.id,
                    goalName.trim(),
                    target,
                    current.allocatedCents,
                    goalPhotoRef ?: current.photoRef,
                ),
            )
        }.onFailure { saveFailed = true }
    }

    /** The saved goal id, if that goal still exists — a stale id is never assigned to a link. */
    private fun goalIdIfKept(): String? {
        val id = savedGoalId ?: return null
        // The goal list is checked on each call, so a goal deleted after saving is not attached to
        // new decisions or plans.
        return if (appModel.goals.any { it.id == id }) id else null
    }

    /** Log the first diff, saving the draft goal first; the goal travels with the decision. */
    fun logTheDiff() {
        val baseline = ready ?: return
        val actual = spent ?: return
        // Checked before the duplicate guard and before saving the goal. If spent is not below
        // ready, nothing is saved.
        val diff = firstDiff ?: return
        if (loggedDiff != null) return
        // The goal must exist before the log, so that goalIdIfKept can return its id.
        if (savedGoalId == null && !saveDraftGoal()) return
        // Recorded on every attempt that gets this far, even if the log below then fails.
        Stats.record("first_diff_entered")
        runCatching {
            appModel.logDecision(
                baseline,
                actual,
                itemText,
                picked?.let(ReceiptPicture::categoryKey),
                goalIdIfKept(),
            )
        }.onSuccess {
            Stats.record("first_diff_logged", mapOf("kind" to "didnt_buy"))
            loggedDiff = diff
            confettiKey++
        }.onFailure { saveFailed = true }
    }

    /**
     * Plan the spend: the goal drafted earlier (if still there) is the plan's goal.
     */
    fun planThisSpend() {
        val amount = planAmount ?: return
        if (plannedAmount != null) return
        // Turns the chosen timing and pick into concrete check-in and expiry times, measured from
        // the moment of planning.
        val checkIn = planWhen.window(Instant.now(), appModel.calendar, planPick)
        runCatching {
            appModel.addPlan(
                label = planLabel,
                rawAmount = amount,
                checkInAtMillis = checkIn.checkInAtMillis,
                expiresAtMillis = checkIn.expiresAtMillis,
                categoryLabel = defaultPlanLabel,
                categoryId = picked?.let(ReceiptPicture::categoryKey),
                goalId = goalIdIfKept(),
            )
        }.onSuccess { plan ->
            plannedAmount = amount
            // The plan id is the key answerPlanNow uses to answer this plan.
            plannedPlanId = plan.id
            plannedLabel = plan.label
            plannedCheckIn = Instant.ofEpochMilli(checkIn.checkInAtMillis)
        }.onFailure { saveFailed = true }
    }

    /**
     * Answer the plan right away with what was spent; when the answer logs a
     * decision, its diff is shown as kept.
     */
    fun answerPlanNow() {
        val id = plannedPlanId ?: return
        val actual = planSpent ?: return
        // The planAnswered guard lets a double tap answer the plan only once.
        if (planAnswered) return
        runCatching {
            appModel.answerPlan(id, actual, picked?.let(ReceiptPicture::categoryKey), goalIdIfKept())
        }.onSuccess { answer ->
            if (answer == null) {
                saveFailed = true
                return@onSuccess
            }
            // Only a Logged answer carries a decision. Any other answer still marks the plan
            // answered but leaves planKept null.
            val linked: Decision? = (answer as? AppModel.PlanAnswer.Logged)?.decision
            planKept = linked?.diffCents
            planAnswered = true
            confettiKey++
        }.onFailure { saveFailed = true }
    }
}
