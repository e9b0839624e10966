/*
 * Runs forever, one tick a minute, to decide when the feedback-prompt push fires; each tick takes
 * one of two paths by whether the scheduler uses OS push. The OS path gathers the weekly recap and
 * plan check-in times and a fresh prompt context, then hands them to refreshOsPush. The tray path
 * keeps one pending instant in the feedback store: an empty slot is filled once a push is due, and
 * a filled slot is cleared and maybe delivered once reached.
 */
package com.telvovia.desktop

import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.DesktopPushScheduler
import com.telvovia.desktop.support.FeedbackPromptStore
import com.telvovia.desktop.support.FeedbackPushClick
import com.telvovia.desktop.support.Stats
import com.telvovia.desktop.support.WeeklyRecapPreferenceStore
import com.telvovia.desktop.support.stillWantedPush
import com.telvovia.domain.FeedbackPrompt
import com.telvovia.domain.FeedbackPromptContext
import com.telvovia.domain.FeedbackPromptOutcome
import com.telvovia.domain.WeeklyRecapNotice
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Drives the feedback-prompt push once a minute.
 *
 * With OS push the scheduling is handed to the push scheduler off the main thread; otherwise the
 * push time is kept in the feedback store and the notification is sent through the tray.
 */
suspend fun feedbackPushLoop(
    pushScheduler: DesktopPushScheduler,
    feedbackPushTitle: String,
    feedbackPushBody: String,
    feedbackStore: FeedbackPromptStore,
    appModel: AppModel,
    currentTabName: String,
    trayState: TrayState,
) {
    // When requestedScreen is set, nothing is scheduled, not even the debug push, and the loop
    // never starts.
    if (requestedScreen != null) return
    // Optional debug push, delay taken from the launch args or KTD_DEBUG_FEEDBACK_PUSH_IN.
    DesktopPushScheduler.debugSecondsFrom(
        launchArgs, System.getenv("KTD_DEBUG_FEEDBACK_PUSH_IN"))
        ?.takeIf { pushScheduler.usesOsPush }
        ?.let { pushScheduler.scheduleForDebug(Instant.now(), it, feedbackPushTitle, feedbackPushBody) }
    while (true) {
        val now = Instant.now()
        // The prompt state is read once per tick and used for every check in that tick.
        val prompt = feedbackStore.state
        if (pushScheduler.usesOsPush) {
            // Other scheduled moments: the weekly recap (when enabled) and every plan check-in.
            val others = buildList {
                // The weekly recap preference is re-read on every tick rather than cached.
                if (WeeklyRecapPreferenceStore().load()) {
                    add(WeeklyRecapNotice.nextFireInstant(now, appModel.calendar))
                }
                appModel.plans.forEach { add(Instant.ofEpochMilli(it.checkInAtMillis)) }
            }
            val context = FeedbackPromptContext(
                loggedDiffCount = appModel.decisions.count { it.deletedAt == null },
                now = now,
                notificationsAllowed = true,
            )
            // The refresh runs on the IO dispatcher, and the loop waits for it to finish before
            // the one-minute pause.
            withContext(Dispatchers.IO) {
                syncPushes(
                    pushScheduler, context, appModel,
                    others,
                    feedbackPushTitle, feedbackPushBody)
            }
        } else {
            val scheduledFor = feedbackStore.pushScheduledFor
            // Sent as the before field of the delivery stat.
            val beforeName = FeedbackPrompt.beforeName(currentTabName)
            if (scheduledFor != null) {
                // Fires once now is at or past the stored instant.
                if (!now.isBefore(scheduledFor)) {
                    // The slot is cleared before the checks, so a stale or unwanted push is never
                    // retried. A push stored for 09:00 and reached at 14:59 is delivered; one
                    // reached at 15:00 is dropped, since the gap must be under six hours.
                    feedbackStore.schedulePush(null)
                    // Pushes more than six hours overdue are dropped.
                    if (stillWantedPush(prompt, now) &&
                        Duration.between(scheduledFor, now) < Duration.ofHours(6)
                    ) {
                        // The send time is recorded before the notification goes out.
                        FeedbackPushClick.sentAt.set(System.currentTimeMillis())
                        trayState.sendNotification(Notification(feedbackPushTitle, feedbackPushBody))
                        Stats.record(
                            "feedback_prompt",
                            mapOf("step" to "push_delivered", "before" to beforeName, "ask_number" to "0"))
                    }
                }
            } else {
                // Counts only decisions that are not deleted, the same count the OS path uses.
                val diffCount = appModel.decisions.count { it.deletedAt == null }
                val promptContext = FeedbackPromptContext(
                    loggedDiffCount = diffCount, now = now, notificationsAllowed = true)
                // A due check happens only while no push is pending, and the chosen time fills the
                // slot that the branch above waits on.
                if (FeedbackPrompt.pushDue(prompt, promptContext)) {
                    val candidates = buildList {
                        if (WeeklyRecapPreferenceStore().load()) {
                            add(WeeklyRecapNotice.nextFireInstant(now, appModel.calendar))
                        }
                        appModel.plans.forEach { add(Instant.ofEpochMilli(it.checkInAtMillis)) }
                    }
                    // With no fire time nothing is stored, so the due check repeats on the next
                    // tick.
                    FeedbackPrompt.pushFireTime(now, appModel.calendar, candidates)?.let { fire ->
                        feedbackStore.apply(FeedbackPromptOutcome.PushScheduled)
                        feedbackStore.schedulePush(fire)
                    }
                }
            }
        }
        // Cancelling the calling coroutine during this pause is the only way the loop ends.
        delay(60_000L)
    }
}
