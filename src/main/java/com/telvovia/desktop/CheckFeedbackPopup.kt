/*
 * Decides, after a four second wait, whether to open the feedback prompt on its own. It counts
 * live decisions, records an Observed outcome, builds a FeedbackPromptContext describing what is
 * on screen, and asks FeedbackPrompt.popupDue. When the prompt is due, it records Shown, logs a
 * stats event and sets feedbackOpen with prompted true. The screen flags are read after the delay,
 * so they reflect the screen at that moment.
 */
package com.telvovia.desktop

import androidx.compose.runtime.MutableState
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.FeedbackPromptStore
import com.telvovia.desktop.support.Stats
import com.telvovia.desktop.support.WhatsNewRelease
import com.telvovia.domain.FeedbackPrompt
import com.telvovia.domain.FeedbackPromptContext
import com.telvovia.domain.FeedbackPromptOutcome
import com.telvovia.domain.Plan
import com.telvovia.wire.Crash
import java.time.Instant
import kotlinx.coroutines.delay

internal suspend fun checkFeedbackPopup(
    appModel: AppModel,
    feedbackStore: FeedbackPromptStore,
    selectedTab: Int,
    crashPromptThisSession: Boolean,
    currentTabName: String,
    showingWalkthrough: MutableState<Boolean>,
    showingAddDecision: MutableState<Boolean>,
    showingUnlock: MutableState<Boolean>,
    existingOffer: MutableState<Boolean>,
    whatsNewPopup: MutableState<WhatsNewRelease?>,
    answeringPlan: MutableState<Plan?>,
    askingAboutCrash: MutableState<Crash?>,
    feedbackOpen: MutableState<FeedbackOpen?>,
) {
    // Never over the first-run walkthrough or a requested screen.
    if (requestedScreen != null || showingWalkthrough.value) return
    // Fires only after 4 s on screen.
    delay(4_000)

    // Counts live diffs only; deleted rows are excluded.
    val now = Instant.now()
    val diffCount = appModel.decisions.count { it.deletedAt == null }
    // Applied on every check that passes the delay, whether or not the popup follows.
    feedbackStore.apply(FeedbackPromptOutcome.Observed(diffCount, now))
    val promptContext = FeedbackPromptContext(
        loggedDiffCount = diffCount,
        now = now,
        onHomeAtOpen = selectedTab == 0 && !showingAddDecision.value,
        stackedOnOpen = showingUnlock.value || existingOffer.value ||
            whatsNewPopup.value != null || answeringPlan.value != null ||
            askingAboutCrash.value != null || feedbackOpen.value != null,
        crashPromptShownThisSession = crashPromptThisSession,
    )
    if (FeedbackPrompt.popupDue(feedbackStore.state, promptContext)) {
        // Record the ask before the modal presents.
        feedbackStore.apply(FeedbackPromptOutcome.Shown(now))
        Stats.record(
            "feedback_prompt", mapOf(
                "step" to "shown",
                "before" to FeedbackPrompt.beforeName(currentTabName),
                "ask_number" to feedbackStore.state.askCount.let(FeedbackPrompt::askNumber).toString(),
            ),
        )
        // Stores the mapped beforeName, not the raw tab name that the tray handler passes.
        feedbackOpen.value = FeedbackOpen(
            before = FeedbackPrompt.beforeName(currentTabName),
            fromPrompt = true,
        )
    }
}
