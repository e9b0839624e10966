/*
 * Runs a feedback send on the IO dispatcher, then, back on the caller's dispatcher, updates the
 * prompt store, the dialog flags and analytics in a fixed order. On both paths the store is
 * written before the event, so promptAsk reads the state after this outcome.
 */
package com.telvovia.desktop.feedback

import androidx.compose.runtime.MutableState
import com.telvovia.desktop.support.FeedbackPromptStore
import com.telvovia.domain.FeedbackPromptOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.Instant

/**
 * Sends feedback off the calling dispatcher and records the outcome — the
 * prompt's ledger, the dialog's flags, the draft, and the analytics event.
 */
suspend fun submitFeedback(
    store: FeedbackPromptStore,
    now: () -> Instant,
    before: String,
    fromPrompt: Boolean,
    text: String,
    address: String,
    send: (String, String, ByteArray?) -> Boolean,
    shot: ByteArray?,
    sending: MutableState<Boolean>,
    thanked: MutableState<Boolean>,
    failed: MutableState<Boolean>
) {
    val ok = withContext(Dispatchers.IO) { send(text, address, shot) }
    // Cleared on both paths before any other flag changes.
    sending.value = false
    if (ok) {
        // Recorded even when the send did not start from the prompt.
        store.apply(FeedbackPromptOutcome.Sent(now()))
        store.clearDraft()
        feedbackEvent("sent", before, promptAsk(store))
        thanked.value = true
    } else {
        // Only a prompt-sourced send records the failure with the prompt.
        if (fromPrompt) store.apply(FeedbackPromptOutcome.SendFailed)
        // Keep what the person typed as a draft.
        store.saveDraft(text, address)
        failed.value = true
        feedbackEvent("failed", before, promptAsk(store))
    }
}
