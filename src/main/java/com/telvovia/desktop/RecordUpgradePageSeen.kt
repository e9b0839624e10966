/*
 * Marks the upgrade page as seen in the feedback prompt store, stamped with the current time, only
 * while the unlock flag is set.
 */
package com.telvovia.desktop

import androidx.compose.runtime.MutableState
import com.telvovia.desktop.support.FeedbackPromptStore
import com.telvovia.domain.FeedbackPromptOutcome
import java.time.Instant

suspend fun recordUpgradePageSeen(feedbackStore: FeedbackPromptStore, showingUnlock: MutableState<Boolean>) {
    // Only a page that actually presented marks it seen.
    if (showingUnlock.value) feedbackStore.apply(FeedbackPromptOutcome.UpgradePageSeen(Instant.now()))
}
