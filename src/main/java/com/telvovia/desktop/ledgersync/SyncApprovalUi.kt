/*
 * Compose screens for the sync key flow. One dialog lets this device allow or block another
 * device's key request. A status section shows this device's own request, with links to ask again
 * or restart sync. A two-step dialog restarts sync with an emailed code. RestartSyncDialog holds
 * the mutable state and passes plain values and callbacks to RestartSyncDialogContent. Each
 * primary tap launches restartSync in a remembered coroutine scope, which updates that same state.
 * maskedEmail and askedAtText only format text for display.
 */
package com.telvovia.desktop.ledgersync

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.premium_offline
import com.telvovia.desktop.generated.resources.sync_approval_allow
import com.telvovia.desktop.generated.resources.sync_approval_asked_at
import com.telvovia.desktop.generated.resources.sync_approval_block
import com.telvovia.desktop.generated.resources.sync_approval_body
import com.telvovia.desktop.generated.resources.sync_approval_body_unnamed
import com.telvovia.desktop.generated.resources.sync_approval_signin_body
import com.telvovia.desktop.generated.resources.sync_approval_signin_body_unnamed
import com.telvovia.desktop.generated.resources.sync_approval_signin_wait
import com.telvovia.desktop.generated.resources.sync_approval_title
import com.telvovia.desktop.generated.resources.sync_key_ask_again
import com.telvovia.desktop.generated.resources.sync_key_ask_to_join
import com.telvovia.desktop.generated.resources.sync_key_denied
import com.telvovia.desktop.generated.resources.sync_key_expired
import com.telvovia.desktop.generated.resources.sync_key_restarted
import com.telvovia.desktop.generated.resources.sync_key_waiting
import com.telvovia.desktop.generated.resources.sync_no_other_device
import com.telvovia.desktop.generated.resources.sync_no_other_device_signed_out
import com.telvovia.desktop.generated.resources.sync_restart_body
import com.telvovia.desktop.generated.resources.sync_restart_cancel
import com.telvovia.desktop.generated.resources.sync_restart_confirm
import com.telvovia.desktop.generated.resources.sync_restart_email_code
import com.telvovia.desktop.generated.resources.sync_restart_title
import com.telvovia.wire.KeyRequest
import com.telvovia.wire.KeyWait

import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** Prompt asking the user to allow or block another device's key request. */
@Composable
fun KeyApprovalDialog(
    request: KeyRequest,
    onAllow: () -> Unit,
    onBlock: () -> Unit,
    onDismiss: () -> Unit, // dismiss without allowing or blocking
) {
    // Allow is the confirm button and Block is the dismiss button. Tapping outside or pressing
    // back calls onDismiss instead, so the request is left neither allowed nor blocked.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onAllow,
                modifier = Modifier.defaultMinSize(minHeight = 44.dp),
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = Theme.accent,
                        contentColor = Theme.onAccent,
                    ),
            ) { Text(stringResource(Res.string.sync_approval_allow)) }
        },
        dismissButton = {
            TextButton(
                onClick = onBlock,
                modifier = Modifier.defaultMinSize(minHeight = 44.dp),
            ) { Text(stringResource(Res.string.sync_approval_block)) }
        },
        containerColor = Theme.background,
        title = {
            Text(
                stringResource(Res.string.sync_approval_title),
                style = MaterialTheme.typography.titleLarge,
            )
        },
        text = {
            // Scroll if the modal squeezes the text; sign-in requests get their own wording.
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Picks one of four strings. isSignIn chooses the sign-in or regular wording, and
                // a null label falls back to the unnamed variant that takes no argument.
                Text(
                    if (request.isSignIn) {
                        request.label?.let { stringResource(Res.string.sync_approval_signin_body, it) }
                            ?: stringResource(Res.string.sync_approval_signin_body_unnamed)
                    } else {
                        request.label?.let { stringResource(Res.string.sync_approval_body, it) }
                            ?: stringResource(Res.string.sync_approval_body_unnamed)
                    },
                )
                // Show when the wait for approval ends.
                request.waitEndsAtMillis?.let { endsAt ->
                    val ends =
                        java.time.format.DateTimeFormatter
                            .ofLocalizedDateTime(
                                java.time.format.FormatStyle.MEDIUM,
                                java.time.format.FormatStyle.SHORT,
                            ).withZone(java.time.ZoneId.systemDefault())
                            .format(java.time.Instant.ofEpochMilli(endsAt))
                    // Appears only when waitEndsAtMillis is non-null, for regular and sign-in
                    // requests alike. It is formatted with a medium date and a short time in the
                    // system default zone.
                    Text(stringResource(Res.string.sync_approval_signin_wait, ends))
                }
                // When the request was made, in local time.
                val asked = askedAtText(request)
                // Shows only a short local time with no date, so a request from an earlier day
                // reads the same as one from today.
                Text(
                    stringResource(Res.string.sync_approval_asked_at, asked),
                    fontSize = 13.sp,
                    color = Theme.inkSoft,
                )
            }
        },
    )
}

/** Status of this device's key request, with the follow-up actions it allows. */
@Composable
fun SyncKeyWaitSection(
    wait: KeyWait,
    signedIn: Boolean,
    onAsk: () -> Unit,
    onRestart: () -> Unit,
) {
    Column(Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each of the four KeyWait values maps to its own status string. The when has no else, so
        // any new KeyWait value must get a branch here.
        Text(
            stringResource(
                when (wait) {
                    KeyWait.WAITING -> Res.string.sync_key_waiting
                    KeyWait.EXPIRED -> Res.string.sync_key_expired
                    KeyWait.DENIED -> Res.string.sync_key_denied
                    KeyWait.RESTARTED -> Res.string.sync_key_restarted
                },
            ),
            fontSize = 13.sp,
            color = Theme.inkSoft,
        )
        // Null means no link, which is the case only while WAITING. EXPIRED and DENIED offer
        // ask-again and RESTARTED offers ask-to-join, but every link calls the same onAsk.
        val askAgain =
            when (wait) {
                KeyWait.WAITING -> null
                KeyWait.EXPIRED, KeyWait.DENIED -> Res.string.sync_key_ask_again
                KeyWait.RESTARTED -> Res.string.sync_key_ask_to_join
            }
        if (askAgain != null) {
            // Tappable text with a 44dp touch target.
            Text(
                stringResource(askAgain),
                fontSize = 14.sp,
                color = Theme.accent,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 44.dp)
                        .clickable(onClick = onAsk)
                        .padding(vertical = 12.dp),
            )
        }
        // The restart link is hidden once the state is RESTARTED. In every other state, signedIn
        // decides between the clickable restart link and a plain explanation.
        if (wait != KeyWait.RESTARTED) {
            // Only a signed-in device can start RestartSyncDialog's flow, which emails a code to
            // the account.
            if (signedIn) {
                Text(
                    stringResource(Res.string.sync_no_other_device),
                    fontSize = 14.sp,
                    color = Theme.accent,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .defaultMinSize(minHeight = 44.dp)
                            .clickable(onClick = onRestart)
                            .padding(vertical = 12.dp),
                )
            } else {
                // Signed out: explain instead of offering the restart.
                Text(
                    stringResource(Res.string.sync_no_other_device_signed_out),
                    fontSize = 13.sp,
                    color = Theme.inkSoft,
                )
            }
        }
    }
}

/**
 * Restart-sync confirmation: first emails a code to the account, then confirms
 * the restart with that code and signals completion.
 */
@Composable
fun RestartSyncDialog(
    coordinator: LedgerSyncCoordinator,
    email: String, // the account's email; shown masked until a code is sent
    onRestarted: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Stays null until restartSync records where the code was sent. Any non-null value moves the
    // dialog to its code-entry step.
    val sentTo = remember { mutableStateOf<String?>(null) }
    // Holds digits only, at most six, because onCodeChange filters every edit before storing it.
    val code = remember { mutableStateOf("") }
    // While true, the primary and cancel buttons are disabled and outside dismissal is ignored.
    val busy = remember { mutableStateOf(false) }
    // Holds the feedback text that restartSync writes. It is cleared on each new tap and on each
    // edit to the code.
    val message = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Resolved here because stringResource is composable and cannot be called inside the launched
    // coroutine, so the text is handed to restartSync.
    val offline = stringResource(Res.string.premium_offline)

    // Before a code is sent, the body names the masked address. Afterwards it names the address
    // the server reported sending to, which may differ from the email passed in.
    val bodyEmail = sentTo.value ?: maskedEmail(email)
    val showCodeField = sentTo.value != null
    // onCodeChange keeps digits and then the first six, so typing "12-34 567" stores "123456".
    // onPrimary sets busy before launching and passes sentTo.value as read at tap time.
    // restartSync therefore sees null for the email step and an address for the confirm step, and
    // it receives the state holders so it can update busy, message, sentTo and code itself.
    RestartSyncDialogContent(
        bodyEmail = bodyEmail,
        showCodeField = showCodeField,
        code = code.value,
        busy = busy.value,
        message = message.value,
        onCodeChange = { typed -> code.value = typed.filter(Char::isDigit).take(6); message.value = null },
        onPrimary = {
            busy.value = true
            message.value = null
            // The step follows sentTo: first the code is emailed, then the typed code confirms.
            scope.launch { restartSync(sentTo.value, offline, email, onRestarted, coordinator, busy, message, sentTo, code) }
        },
        onDismiss = onDismiss,
    )
}

/** The restart-sync dialog's actual UI — the wiring above calls this. */
@Composable
fun RestartSyncDialogContent(
    bodyEmail: String,
    showCodeField: Boolean,
    code: String,
    busy: Boolean,
    message: String?,
    onCodeChange: (String) -> Unit,
    onPrimary: () -> Unit,
    onDismiss: () -> Unit,
) {
    // In the email step the button needs only not busy. In the code step it needs exactly six
    // digits, which, given the filter, means the code is complete.
    val enabled = !busy && (!showCodeField || code.length == 6)

    // Both ways out are blocked while busy: this handler ignores outside dismissal and the cancel
    // button is disabled. That keeps the dialog open until restartSync finishes.
    AlertDialog(
        // No dismissing while a request is running.
        onDismissRequest = { if (!busy) onDismiss() },
        containerColor = Theme.background,
        title = {
            Text(
                stringResource(Res.string.sync_restart_title),
                style = MaterialTheme.typography.titleLarge,
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                // Long copy plus the code field must be able to scroll.
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                // bodyEmail is the masked address before sending and the server-reported address
                // afterwards, in the same sentence.
                Text(stringResource(Res.string.sync_restart_body, bodyEmail))
                // The field appears only after a code was sent, and its value and edits both go
                // through the caller's state.
                if (showCodeField) {
                    OutlinedTextField(
                        value = code,
                        onValueChange = onCodeChange,
                        placeholder = { Text("123456") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        colors =
                            OutlinedTextFieldDefaults.colors(
                                focusedTextColor = Theme.ink,
                                unfocusedTextColor = Theme.ink,
                                focusedBorderColor = Theme.accent,
                                unfocusedBorderColor = Theme.hairline,
                            ),
                    )
                }
                // Any message, such as the offline text, shows under the field. It stays until the
                // next edit or tap clears it.
                message?.let { msg ->
                    Text(msg, fontSize = 13.sp, color = Theme.inkSoft)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onPrimary,
                enabled = enabled,
                modifier = Modifier.defaultMinSize(minHeight = 44.dp),
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = Theme.accent,
                        contentColor = Theme.onAccent,
                    ),
            ) {
                // The label follows the step: it asks to email a code first, then confirms the
                // restart once the field is shown.
                Text(
                    if (showCodeField) {
                        stringResource(Res.string.sync_restart_confirm)
                    } else {
                        stringResource(Res.string.sync_restart_email_code)
                    },
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !busy,
                modifier = Modifier.defaultMinSize(minHeight = 44.dp),
            ) { Text(stringResource(Res.string.sync_restart_cancel)) }
        },
    )
}

/** Keeps up to the first two characters and the domain, e.g. jo***@example.com. */
fun maskedEmail(email: String): String {
    val at = email.indexOf('@')
    // With no '@' (index -1) or a leading '@' (index 0), the input is returned unmasked.
    if (at <= 0) return email
    return email.take(minOf(2, at)) + "***" + email.substring(at)
}

/** Short local-time rendering of when the request arrived, for the prompt text. */
fun askedAtText(request: KeyRequest): String =
    java.time.format.DateTimeFormatter
        .ofLocalizedTime(java.time.format.FormatStyle.SHORT)
        .withZone(java.time.ZoneId.systemDefault())
        .format(java.time.Instant.ofEpochMilli(request.createdAtMillis))
