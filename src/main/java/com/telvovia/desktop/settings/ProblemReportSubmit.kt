/*
 * Builds a ProblemReport from the current note, email, screenshots, device details and default
 * locale, sends it on the IO dispatcher, and then records the outcome in the sent, failed and
 * sending states.
 */
package com.telvovia.desktop.settings

import androidx.compose.runtime.MutableState
import com.telvovia.desktop.support.ProblemReporting
import com.telvovia.wire.Crash
import com.telvovia.wire.ProblemReport
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Builds the report and posts it via [send] on IO; flips the result flags when done. */
private suspend fun submitReport(
    kind: ProblemReport.Kind, crash: Crash?, note: MutableState<String>,
    email: MutableState<String>, screenshots: MutableState<List<ByteArray>>,
    send: (ProblemReport) -> Boolean, sent: MutableState<Boolean>,
    failed: MutableState<Boolean>, sending: MutableState<Boolean>,
) {
    val device = ProblemReporting.device()
    val report = ProblemReport(
        kind = kind,
        device = device,
        message = note.value,
        contactEmail = email.value,
        crash = crash,
        screenshots = screenshots.value,
        locale = Locale.getDefault().toLanguageTag(),
    )
    // The send result becomes sent directly.
    sent.value = withContext(Dispatchers.IO) { send(report) }
    // Failed is set to the inverse of sent, and sending is cleared only after both flags are set.
    failed.value = !sent.value
    sending.value = false
}
