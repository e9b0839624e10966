/*
 * Decides when the app may ask the user for feedback, either by a popup on open or by a scheduled
 * push, and folds each persisted outcome into a new immutable FeedbackPromptState. The caller
 * builds a FeedbackPromptContext and calls popupDue or pushDue. When the user reacts, it passes
 * the outcome to applying and stores the returned copy, so the next decision sees the updated
 * counters and timestamps. pushDue reuses the popup rules with the open-specific gates turned off.
 * pushFireTime separately picks a weekend slot that keeps its distance from other notifications.
 */
package com.telvovia.domain

import java.time.Duration
import java.time.Instant

/**
 * Rules for when to ask for feedback, by popup or by push.
 *
 * An ask is ready only when both hold: (A) baseline met: >=5 logged diffs AND >= 7 days since
 * install; (B) upgrade page quiet: no upgrade-page view yet, or >= 3 days since the last one.
 *
 * This object is pure domain logic with no Android imports; the caller gathers the transient
 * factors for [FeedbackPromptContext]. Keeping the rules here makes the policy unit-testable
 * without Android.
 */
object FeedbackPrompt {

    /**
     * Both thresholds are inclusive. With install on day 0, the baseline is met at exactly day 7
     * with 5 diffs, but not with 4 diffs.
     */
    const val FIRST_ASK_DIFFS = 5
    const val FIRST_ASK_DAYS = 7

    /** Gate (B): quiet days after the last upgrade-page view. */
    const val UPGRADE_QUIET_DAYS = 3

    /**
     * The cadence is counted from lastAskAt, so the next ask after an ask on day 0 is allowed on
     * day 90 and not on day 89.
     */
    const val CADENCE_DAYS = 90
    /**
     * SendFailed subtracts one from askCount, so an ask whose send failed does not use up one of
     * these three.
     */
    const val MAX_ASKS = 3
    /** Quiet days after the first "No, thanks". */
    const val SNOOZE_AFTER_FIRST_NO_THANKS_DAYS = 180
    /** After a Sent answer: quiet one year from the send (not from eligibility). */
    const val QUIET_AFTER_SENT_DAYS = 365

    /** Push slots (local time), tried in order: 10:00 → 17:00; none free → popup-only. */
    val PUSH_SLOTS: List<Pair<Int, Int>> = listOf(10 to 0, 17 to 0)
    /**
     * Compared in seconds in pushFireTime, where 24 hours becomes 86,400 s.
     */
    const val NOTIFICATION_SPACING_HOURS = 24

    /** Allowed `before` values. Unknown stored values map to "other" at read time. */
    val BEFORE_VALUES = listOf("home", "add_diff", "goals", "history", "settings", "other")

    /** Upper bound for [askNumber]. */
    const val ASK_NUMBER_CAP = 3

    private fun days(n: Int): Duration = Duration.ofDays(n.toLong())

    /**
     * Uses !isBefore so that the exact boundary instant counts as met.
     */
    private fun baselineMet(s: FeedbackPromptState, diffs: Int, now: Instant): Boolean =
        diffs >= FIRST_ASK_DIFFS && !now.isBefore(s.installedAt.plus(days(FIRST_ASK_DAYS)))

    /**
     * A user who never opened the upgrade page always passes this gate.
     */
    private fun upgradeQuiet(s: FeedbackPromptState, now: Instant): Boolean =
        s.lastUpgradePageSeenAt == null ||
            !now.isBefore(s.lastUpgradePageSeenAt.plus(days(UPGRADE_QUIET_DAYS)))

    /**
     * Popup trigger: surfaces only on Home, not stacked under another prompt at this open, not on a
     * session already shown the crash prompt, ready via (A) and (B), under the ask cap, past the
     * quiet after "Sent", past the first decline's snooze and past the ask cadence.
     */
    fun popupDue(s: FeedbackPromptState, ctx: FeedbackPromptContext): Boolean {
        if (!ctx.onHomeAtOpen || ctx.stackedOnOpen || ctx.crashPromptShownThisSession) return false
        // Both gates apply even to a pending retry, because the retry bypass is checked only after
        // this line.
        val ready = baselineMet(s, ctx.loggedDiffCount, ctx.now) && upgradeQuiet(s, ctx.now)
        if (!ready) return false
        // A failed send is retried at the next opportunity, bypassing the limits below.
        if (s.retryPending) return true
        // The ask cap is only reached through Shown or PushTapped, since those are the outcomes
        // that increment askCount.
        if (s.askCount >= MAX_ASKS) return false
        // Quiet after "Sent" takes precedence over every decline snooze below.
        if (s.lastSentAt != null && ctx.now.isBefore(s.lastSentAt.plus(days(QUIET_AFTER_SENT_DAYS)))) return false
        // First decline → quiet 180 days; two declines ever → stop asking forever.
        if (s.noThanksCount == 1 &&
            s.lastNoThanksAt != null &&
            ctx.now.isBefore(s.lastNoThanksAt.plus(days(SNOOZE_AFTER_FIRST_NO_THANKS_DAYS)))
        ) return false
        // With one decline, this check lets the ask through once the 180-day snooze has passed.
        // With two or more declines, it blocks every later ask.
        if (s.noThanksCount >= 2) return false
        // The final gate is the shared cadence. It is open when no ask has happened yet.
        return s.lastAskAt == null ||
            !ctx.now.isBefore(s.lastAskAt.plus(days(CADENCE_DAYS)))
    }

    /**
     * Push trigger: NOT gated on Home, stacking or the session's crash prompt. Runs only when
     * notifications are allowed, no push was ever sent and no retry is pending; otherwise it follows
     * the popup rules.
     */
    fun pushDue(s: FeedbackPromptState, ctx: FeedbackPromptContext): Boolean {
        // Because ask() resets pushSentEver, only one push can be scheduled per ask cycle.
        // PushScheduled sets the flag again.
        if (!ctx.notificationsAllowed || s.pushSentEver || s.retryPending) return false
        // The popup-only gates are neutralised on a copy, so the caller's context is left
        // unchanged.
        return popupDue(s, ctx.copy(onHomeAtOpen = true, stackedOnOpen = false, crashPromptShownThisSession = false))
    }

    /**
     * Scan for the first Sat/Sun slot from [PUSH_SLOTS] in local time that lies after [now] and is
     * at least [NOTIFICATION_SPACING_HOURS] from every instant in [others]. Includes today's
     * remaining slots. Null = nothing free in range → popup-only fallback.
     */
    fun pushFireTime(now: Instant, calendar: UserCalendar, others: List<Instant>): Instant? {
        val firstDay = PeriodKeys.dayKey(now, calendar)
        val spacingSeconds = NOTIFICATION_SPACING_HOURS * 3600L
        // Look ahead eight weeks.
        for (offset in 0 until 56) {
            val day = PeriodKeys.addingDays(offset, firstDay)
            val dow = PeriodKeys.weekdayNumber(day)
            // Only Saturdays and Sundays are considered. All other days in the window are skipped.
            if (dow != Weekday.SATURDAY.rawValue && dow != Weekday.SUNDAY.rawValue) continue
            for ((h, m) in PUSH_SLOTS) {
                val fire = PeriodKeys.instant(day, h, m, calendar)
                // This skips slots that have already passed today. At Saturday 12:00, the 10:00
                // slot is skipped and 17:00 is tried.
                if (!fire.isAfter(now)) continue
                // Spacing applies in both directions. For example, another notification at
                // Saturday 09:00 blocks Saturday 17:00 (8 h apart). Sunday 10:00 (25 h apart) is
                // then accepted.
                val clear = others.none { other ->
                    kotlin.math.abs(Duration.between(other, fire).seconds) < spacingSeconds
                }
                if (clear) return fire
            }
        }
        // Returned when every weekend slot in the 56-day window is taken.
        return null
    }

    /**
     * Pure transition for every persisted outcome:
     *  - Shown/PushTapped increment askCount, set lastAskAt and keep the previous one in priorAskAt.
     *  - SendFailed rolls that ask back (askCount - 1, lastAskAt = priorAskAt) and sets retryPending.
     *  - NoThanks counts the decline and stamps lastNoThanksAt.
     *  - Observed stamps eligibleSince once, when the baseline is first met.
     *  - UpgradePageSeen stamps lastUpgradePageSeenAt on every view.
     */
    fun applying(outcome: FeedbackPromptOutcome, s: FeedbackPromptState): FeedbackPromptState = when (outcome) {
        is FeedbackPromptOutcome.Shown -> ask(s, outcome.now)
        is FeedbackPromptOutcome.PushTapped -> ask(s, outcome.now)
        is FeedbackPromptOutcome.NoThanks -> s.copy(
            noThanksCount = s.noThanksCount + 1,
            lastNoThanksAt = outcome.now,
            retryPending = false,
        )
        is FeedbackPromptOutcome.Sent -> s.copy(lastSentAt = outcome.now, retryPending = false)
        // Restoring priorAskAt reopens the cadence window for the retry. Clamping at zero keeps
        // askCount from going negative.
        FeedbackPromptOutcome.SendFailed -> s.copy(
            askCount = maxOf(0, s.askCount - 1),
            lastAskAt = s.priorAskAt,
            retryPending = true,
        )
        // Marks the push as used as soon as it is scheduled, before it actually fires.
        FeedbackPromptOutcome.PushScheduled -> s.copy(pushSentEver = true)
        is FeedbackPromptOutcome.UpgradePageSeen ->
            s.copy(lastUpgradePageSeenAt = outcome.now)
        is FeedbackPromptOutcome.Observed ->
            if (s.eligibleSince == null && baselineMet(s, outcome.loggedDiffCount, outcome.now)) {
                // Stamped only on the first Observed that meets the baseline. Later observations
                // leave it unchanged.
                s.copy(eligibleSince = outcome.now)
            } else s
    }

    /**
     * Clears retryPending, so the retry bypass in popupDue is used at most once per failure.
     */
    private fun ask(s: FeedbackPromptState, now: Instant): FeedbackPromptState =
        s.copy(
            askCount = s.askCount + 1,
            lastAskAt = now,
            priorAskAt = s.lastAskAt,
            pushSentEver = false,
            retryPending = false,
        )

    /** Unknown/legacy stored values fold into "other". */
    fun beforeName(raw: String): String = if (raw in BEFORE_VALUES) raw else "other"

    /** [askCount] clamped to 0..[ASK_NUMBER_CAP]. */
    fun askNumber(askCount: Int): Int = askCount.coerceIn(0, ASK_NUMBER_CAP)
}
