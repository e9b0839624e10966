/*
 * Keeps one operating-system notification job in step with the feedback prompt state held in the
 * store. sync is the main entry point: it returns early when OS push is unavailable, sweeps a
 * leftover job on the first call of the run, then keeps, expires, re-arms or cancels a date
 * already recorded, or arms a new one when the domain says a push is due. The store outlives the
 * process, while registeredFor, osRefused and swept start fresh with each instance. Every arming
 * path asks the operating system first and writes the store only once the job is accepted.
 */
package com.telvovia.desktop.support

import com.telvovia.domain.FeedbackPrompt
import com.telvovia.domain.FeedbackPromptContext
import com.telvovia.domain.FeedbackPromptOutcome
import com.telvovia.domain.FeedbackPromptState
import com.telvovia.domain.UserCalendar

import java.time.Duration
import java.time.Instant

/**
 * Keeps the operating system's feedback push job in line with the feedback
 * prompt's recorded state.
 *
 * The job is only handed to the operating system when it supports one and has
 * not refused it this run. The fire time is recorded in the store only after the
 * operating system has accepted the job.
 */
public class DesktopPushScheduler(
    private val os: OsScheduler,
    private val store: FeedbackPromptStore,
)
{
    /** The fire time last handed to the operating system this run. Keeps a
     *  repeated [sync] over the same date from re-arming the same job.
     */
    private var registeredFor: Instant? = null

    /** Whether a leftover job has already been taken away. The operating system
     *  outlives the process, so a job scheduled last run can still be sitting
     *  there. The first sync of the run is where that is checked.
     */
    private var swept = false

    /** False when the platform cannot schedule a push at all, or the operating
     *  system has refused one this run.
     */
    public val usesOsPush: Boolean
        get() = os.isSupported && !osRefused

    /** The operating system refused a job this session, once. Asking again in
     *  the same breath would only be refused again, so the answer is kept for
     *  the rest of the run rather than discovered anew every time the app opens.
     */
    private var osRefused = false

    /** Whether a push is still wanted for [state] at [now]. */
    private fun stillWanted(state: FeedbackPromptState, now: Instant = Instant.now()): Boolean =
        stillWantedPush(state, now)

    /**
     * Bring the operating system into line with what should be happening,
     * arming, leaving well alone, or taking an armed date away.
     *
     * Returns what was done.
     */
    public fun sync(
        context: FeedbackPromptContext,
        calendar: UserCalendar,
        others: List<Instant>,
        title: String,
        body: String,
        url: String = FEEDBACK_URL,
    ): PushSync
    {
        // Checked first, so an unsupported or refusing operating system leaves the store and every
        // in-memory field untouched.
        if (!usesOsPush) return PushSync.NOT_OS_PUSH

        val now = context.now
        val state = store.state
        val pending = store.pushScheduledFor

        // swept is set before the check, so the sweep runs once per instance whatever it finds;
        // stillWanted here uses the wall clock rather than context.now.
        if (!swept)
        {
            swept = true
            // First sync of the run: a job left in the operating system from an
            // earlier run is taken away when no push is wanted.
            if (!stillWanted(state)) os.cancel(JOB_ID)
        }

        // A date is already armed.
        if (pending != null)
        {
            if (!stillWanted(state))
            {
                // No push is wanted any more, so the armed date is taken away.
                cancel(PushCancelReason.NO_LONGER_WANTED)
                return PushSync.CANCELLED
            }
            // Example: a date recorded for 09:00 expires only once now is after 21:00; at exactly
            // 21:00 isAfter is false and the date is kept.
            if (now.isAfter(pending.plus(STALE_AFTER)))
            {
                // Long past and still nobody acted on it. Stop waiting for a
                // moment that has gone by.
                os.cancel(JOB_ID)
                // The store is cleared as well, so the next sync finds no pending date and may go
                // on to arm a new one.
                store.schedulePush(null)
                registeredFor = null
                return PushSync.EXPIRED
            }
            // registeredFor equals pending only when this instance armed or re-armed that date; a
            // new process starts with null and falls through to re-arm it.
            if (registeredFor == pending) return PushSync.ALREADY_SCHEDULED
            // Recorded, but not yet handed to the operating system this run:
            // put the job back at its recorded time while that is still ahead.
            if (pending.isAfter(now))
            {
                // A refusal latches osRefused, so usesOsPush is false for the rest of the run,
                // while the recorded date stays in the store.
                if (!os.schedule(JOB_ID, pending.toEpochMilli(), title, body, url))
                {
                    osRefused = true
                    return PushSync.NOT_OS_PUSH
                }
                registeredFor = pending
                return PushSync.ALREADY_SCHEDULED
            }
            // The date has passed but is still within STALE_AFTER, so it is not re-armed and
            // registeredFor stays null; later syncs land here until the date goes stale.
            return PushSync.ALREADY_SCHEDULED
        }

        // Reached only when no date is recorded; whether a push is due is left entirely to
        // FeedbackPrompt.pushDue.
        if (!FeedbackPrompt.pushDue(state, context)) return PushSync.NOTHING

        // A null fire time means no slot was found among calendar and others, and nothing is
        // handed over or written.
        val fireAt = FeedbackPrompt.pushFireTime(now, calendar, others) ?: return PushSync.NOTHING

        if (!os.schedule(JOB_ID, fireAt.toEpochMilli(), title, body, url))
        {
            osRefused = true
            return PushSync.NOT_OS_PUSH
        }
        // The outcome is applied and the date recorded only after the operating system accepted
        // the job, so a refusal never leaves a date in the store that was not armed.
        store.apply(FeedbackPromptOutcome.PushScheduled)
        store.schedulePush(fireAt)
        registeredFor = fireAt
        return PushSync.SCHEDULED
    }

    /**
     * Put a date at [seconds] after [now], without checking whether a push is
     * due. For development use.
     *
     * Returns whether the operating system took the job.
     */
    public fun scheduleForDebug(
        now: Instant,
        seconds: Long,
        title: String,
        body: String,
        url: String = FEEDBACK_URL,
    ): Boolean
    {
        // This path skips pushDue and stillWanted but keeps the same refusal latch and store
        // writes as sync.
        if (!usesOsPush) return false
        val fireAt = now.plusSeconds(seconds)
        if (!os.schedule(JOB_ID, fireAt.toEpochMilli(), title, body, url))
        {
            osRefused = true
            return false
        }
        store.apply(FeedbackPromptOutcome.PushScheduled)
        store.schedulePush(fireAt)
        registeredFor = fireAt
        return true
    }

    /**
     * Take back anything that is armed.
     *
     * The operating system is only asked to cancel when a date is recorded or a
     * job was handed over this run.
     */
    public fun cancel(reason: PushCancelReason)
    {
        // Uses isSupported rather than usesOsPush, so a job can still be withdrawn after a refusal
        // has latched osRefused.
        if (!os.isSupported) return
        // The operating system is asked only when the store or this instance says a date is armed.
        if (store.pushScheduledFor != null || registeredFor != null) os.cancel(JOB_ID)
        if (store.pushScheduledFor != null) store.schedulePush(null)
        registeredFor = null
    }

    public companion object
    {
        /** The job id. Fixed, so that naming another date can only ever move this
         *  one and can never put a second alarm beside it.
         */
        public const val JOB_ID: String = "feedback-push"

        /** Where the notification takes a tap. */
        public const val FEEDBACK_URL: String = "telvovia://feedback"

        /** How long past its fire time an armed date is left before it is taken
         *  away as stale.
         */
        public val STALE_AFTER: Duration = Duration.ofHours(12)

        /**
         * The number of seconds to arm a dev alert for, read from the start
         * arguments first and the environment second.
         *
         * A value outside 1..86400 seconds, or one that is not a number, gives
         * null rather than being clamped.
         */
        public fun debugSecondsFrom(args: Array<String>, env: String?): Long?
        {
            // The first argument with the prefix wins, and its value is everything after the first
            // '='.
            val fromArg = args.firstOrNull { it.startsWith("--debug-feedback-push-in=") }
                ?.substringAfter('=')
            // A present argument is used even when it is invalid: "--debug-feedback-push-in=abc"
            // gives null without consulting env. " 90 " trims to 90, while "0" or "90000" give
            // null.
            return (fromArg ?: env)?.trim()?.toLongOrNull()?.takeIf { it in 1..86_400 }
        }
    }
}

/**
 * Whether a push is still wanted: only once one has been sent, and then only
 * when no last send time is recorded or a year has passed since it.
 */
public fun stillWantedPush(state: FeedbackPromptState, now: Instant): Boolean =
    state.pushSentEver &&
        state.lastSentAt?.let { !now.isBefore(it.plusSeconds(FeedbackPrompt.QUIET_AFTER_SENT_DAYS * 24L * 60 * 60)) } != false
