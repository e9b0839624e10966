/*
 * Compose screens for managing account passkeys and for waiting while a pending sign-in is
 * approved, plus date helpers and a browser passkey sign-in. PasskeysList loads the passkeys on an
 * IO thread, holds them as state and hands them to PasskeysListContent. That content asks for
 * confirmation before it calls back to remove one. PendingSignInPanel polls the pending request
 * every four seconds, turns each answer into expired, blocked or wait-end state, and hands that
 * state and its actions to PendingSignInContent. signInWithPasskeyInBrowser reduces a browser
 * sign-in outcome to a message or null, the same String? shape that the panel's onUsePasskey
 * returns.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.account_loading
import com.telvovia.desktop.generated.resources.passkey_add_elsewhere
import com.telvovia.desktop.generated.resources.passkey_added
import com.telvovia.desktop.generated.resources.passkey_default_label
import com.telvovia.desktop.generated.resources.passkey_last_used
import com.telvovia.desktop.generated.resources.passkeys_title
import com.telvovia.desktop.generated.resources.pending_blocked
import com.telvovia.desktop.generated.resources.pending_body
import com.telvovia.desktop.generated.resources.pending_cancel
import com.telvovia.desktop.generated.resources.pending_expired
import com.telvovia.desktop.generated.resources.pending_no_devices
import com.telvovia.desktop.generated.resources.pending_signed_in_at
import com.telvovia.desktop.generated.resources.pending_title
import com.telvovia.desktop.generated.resources.pending_use_passkey
import com.telvovia.desktop.generated.resources.pending_wait_note
import com.telvovia.wire.PendingSignIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** Formats an ISO instant as a localized medium date; falls back to its first ten characters. */
fun shortDate(iso: String): String =
    runCatching {
        // When Instant.parse throws, for example on a string with no zone offset, the first ten
        // characters are shown instead. A string shorter than ten characters comes back whole.
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(iso))
    }.getOrDefault(iso.take(10))

/** Formats epoch millis as a localized medium date and short time in the system zone. */
fun shortDateTime(millis: Long): String =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withZone(ZoneId.systemDefault())
        .format(java.time.Instant.ofEpochMilli(millis))

/** Lists the account's passkeys and lets the user remove them. */
@Composable
fun PasskeysList(account: com.telvovia.desktop.license.AccountClient) {
    // Removals are launched from this scope, so one still running is cancelled when PasskeysList
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Null means not loaded yet, and the content shows its loading text for it.
    val passkeys = remember { mutableStateOf<List<AccountClient.Passkey>?>(null) }
    LaunchedEffect(Unit) {
        // Runs once per entry into composition. A null answer becomes an empty list, so a failed
        // load shows no rows rather than loading forever.
        passkeys.value = withContext(Dispatchers.IO) { account.passkeys() } ?: emptyList()
    }
    PasskeysListContent(
        passkeys = passkeys.value,
        onRemove = { target ->
            scope.launch {
                // The server call runs on the IO dispatcher. The state update below it is made
                // after the call returns.
                val removed = withContext(Dispatchers.IO) { account.removePasskey(target.id) }
                // The list the server answers with replaces it; no answer leaves it unchanged.
                passkeys.value = removed ?: passkeys.value
            }
        },
    )
}

/**
 * Stateless view of a passkey list. A null list shows the loading text. Remove only records the
 * passkey to confirm, and onRemove is called only from the dialog's confirm button.
 */
@Composable
fun PasskeysListContent(
    passkeys: List<AccountClient.Passkey>?,
    onRemove: (AccountClient.Passkey) -> Unit,
) {
    // The passkey awaiting confirmation. While it is non-null, the dialog below is shown.
    val removing = remember { mutableStateOf<AccountClient.Passkey?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            stringResource(Res.string.passkeys_title),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            color = Theme.ink,
            modifier = Modifier.padding(top = 6.dp),
        )

        // Shown in place of any passkey whose label is null.
        val defaultLabel = stringResource(Res.string.passkey_default_label)
        if (passkeys == null) {
            Text(stringResource(Res.string.account_loading), fontSize = 13.sp, color = Theme.inkSoft)
        } else {
            // An empty list draws no rows, only the title and the note at the end.
            passkeys.forEach { passkey ->
                Row(
                    modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight gives the text column the leftover width, so the Remove button
                    // keeps its size at the row's end.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(passkey.label ?: defaultLabel, fontSize = 14.sp, color = Theme.ink)
                        Text(
                            stringResource(Res.string.passkey_added, shortDate(passkey.createdAt)),
                            fontSize = 12.sp,
                            color = Theme.inkSoft,
                        )
                        // The last-used line appears only when the server sent a value.
                        passkey.lastUsedAt?.let { last ->
                            Text(
                                stringResource(Res.string.passkey_last_used, shortDate(last)),
                                fontSize = 12.sp,
                                color = Theme.inkSoft,
                            )
                        }
                    }
                    // Opens the confirmation dialog for this passkey instead of removing it.
                    TextButton(
                        onClick = { removing.value = passkey },
                        modifier = Modifier.defaultMinSize(minHeight = 44.dp),
                    ) { Text("Remove") }
                }
            }
        }

        // Passkeys cannot be added from here.
        Text(stringResource(Res.string.passkey_add_elsewhere), fontSize = 13.sp, color = Theme.inkSoft)
    }

    // The dialog closes at once, because removing is cleared before onRemove runs. The list
    // changes later, when the caller's removal answers.
    removing.value?.let { passkey ->
        AlertDialog(
            onDismissRequest = { removing.value = null },
            confirmButton = {
                TextButton(onClick = {
                    removing.value = null
                    onRemove(passkey)
                }) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { removing.value = null }) { Text("Cancel") } },
            title = { Text("Remove this passkey?") },
            text = { Text("It will no longer sign you in.") },
            containerColor = Theme.background,
        )
    }
}

/**
 * Waits while a pending sign-in is approved, polling its state every few seconds.
 *
 * [onEnded] receives a message to show when the wait ended without a sign-in, or null when there is
 * nothing to show.
 */
@Composable
fun PendingSignInPanel(
    account: AccountClient,
    onUsePasskey: suspend () -> String?,
    onSignedIn: (Boolean) -> Unit,
    onEnded: (message: String?) -> Unit,
) {
    // Actions are launched from this scope, so those still running are cancelled with the panel.
    val scope = rememberCoroutineScope()
    // Set by Expired answers and cleared by Waiting answers. It switches the content to the
    // ask-again view.
    val expired = remember { mutableStateOf(false) }
    // Once set, no answer handled by apply clears it.
    val blocked = remember { mutableStateOf(false) }
    // The epoch millis at which waiting ends, taken from the latest Waiting answer. While it is
    // null, the no-devices link is offered.
    val waitEndsAt = remember { mutableStateOf<Long?>(null) }
    // True while onUsePasskey runs. It disables the passkey actions so that a second one is not
    // started.
    val busy = remember { mutableStateOf(false) }
    // The text returned by the last passkey attempt, shown at the bottom. Null shows nothing.
    val message = remember { mutableStateOf<String?>(null) }

    // Turns one server answer into panel state or a callback. Gone ends the wait with no message.
    // SignedIn reports account.lastHasAccess as read at that moment. Unknown changes nothing, so
    // the next poll decides.
    fun apply(poll: PendingSignIn.Poll) {
        when (poll) {
            is PendingSignIn.Poll.Waiting -> {
                expired.value = false
                waitEndsAt.value = poll.waitEndsAtMillis
            }
            PendingSignIn.Poll.Expired -> expired.value = true
            PendingSignIn.Poll.Blocked -> blocked.value = true
            PendingSignIn.Poll.Gone -> onEnded(null)
            is PendingSignIn.Poll.SignedIn -> onSignedIn(account.lastHasAccess)
            PendingSignIn.Poll.Unknown -> {} // keep waiting
        }
    }

    // Sends one named action for the pending request off the main thread. Poll, renew and escalate
    // answers all go through apply, and the cancel answer is ignored.
    suspend fun step(name: String): PendingSignIn.Poll =
        withContext(Dispatchers.IO) { account.pendingStep(name) }

    // Polls the pending request for as long as the panel is composed.
    LaunchedEffect(Unit) {
        // The first poll runs at once, then one runs every 4000 ms. The loop itself does not stop
        // on Gone or SignedIn. It ends only when the effect is cancelled as the panel leaves
        // composition.
        while (true) {
            apply(step("poll"))
            delay(4000L)
        }
    }

    PendingSignInContent(
        blocked = blocked.value,
        onBack = { onEnded(null) },
        expired = expired.value,
        waitEndsAt = waitEndsAt.value,
        busy = busy.value,
        message = message.value,
        onAskAgain = {
            scope.launch {
                // Asking again renews the pending sign-in; its answer is applied like a poll answer.
                apply(step("renew"))
            }
        },
        onUsePasskey = {
            busy.value = true
            message.value = null
            scope.launch {
                // A null result clears any earlier message. busy is reset only after the call
                // returns.
                val refused = onUsePasskey()
                busy.value = false
                message.value = refused
            }
        },
        onNoDevices = {
            scope.launch {
                // Escalating answers like a poll. A Waiting answer sets waitEndsAt, which replaces
                // the link with the sign-in time.
                apply(step("escalate"))
            }
        },
        onCancel = {
            scope.launch {
                // The cancel answer is not inspected. onEnded(null) runs only after the call
                // returns.
                step("cancel")
                onEnded(null)
            }
        },
    )
}

/**
 * Stateless layout for the pending panel. Blocked overrides every other input and shows only a
 * message and Back. Otherwise it shows the title, the expired or normal body, the wait
 * information, the cancel link and any message, in that order.
 */
@Composable
fun PendingSignInContent(
    blocked: Boolean,
    onBack: () -> Unit,
    expired: Boolean,
    waitEndsAt: Long?,
    busy: Boolean,
    message: String?,
    onAskAgain: () -> Unit,
    onUsePasskey: () -> Unit,
    onNoDevices: () -> Unit,
    onCancel: () -> Unit,
) {
    when {
        blocked -> Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(Res.string.pending_blocked), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Theme.ink)
            Button(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Theme.accent, contentColor = Theme.onAccent),
            ) { Text("Back") }
        }
        else -> Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(Res.string.pending_title), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Theme.ink)
            when {
                // When expired, Ask again becomes the main button and the passkey choice drops to
                // a link. That link is not clickable while busy.
                expired -> {
                    Text(stringResource(Res.string.pending_expired), fontSize = 14.sp, color = Theme.ink)
                    Button(
                        onClick = onAskAgain,
                        modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Theme.accent, contentColor = Theme.onAccent),
                    ) { Text("Ask again") }
                    Text(
                        stringResource(Res.string.pending_use_passkey),
                        color = Theme.accent,
                        fontSize = 14.sp,
                        modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp).clickable(enabled = !busy, onClick = onUsePasskey).padding(vertical = 12.dp),
                    )
                }
                else -> {
                    Text(stringResource(Res.string.pending_body), fontSize = 14.sp, color = Theme.ink)
                    // Disabled while busy, so a second tap cannot start another passkey attempt.
                    Button(
                        onClick = onUsePasskey,
                        modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
                        enabled = !busy,
                        colors = ButtonDefaults.buttonColors(containerColor = Theme.accent, contentColor = Theme.onAccent),
                    ) { Text("Use a passkey") }
                }
            }
            // With no wait end known, the user can escalate and is told to wait. With one, for
            // example waitEndsAt = 0, the time is formatted by shortDateTime in the system zone
            // and shown.
            if (waitEndsAt == null) {
                Text(
                    stringResource(Res.string.pending_no_devices),
                    color = Theme.accent,
                    fontSize = 14.sp,
                    modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp).clickable(onClick = onNoDevices).padding(vertical = 12.dp),
                )
                Text(stringResource(Res.string.pending_wait_note), color = Theme.inkSoft, fontSize = 13.sp)
            } else {
                Text(stringResource(Res.string.pending_signed_in_at, shortDateTime(waitEndsAt)), fontSize = 14.sp, color = Theme.ink)
            }
            Text(
                stringResource(Res.string.pending_cancel),
                color = Theme.inkSoft,
                fontSize = 14.sp,
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp).clickable(onClick = onCancel).padding(vertical = 12.dp),
            )
            // A refusal or error text from the last passkey attempt, shown last.
            message?.let { Text(it, color = Theme.inkSoft, fontSize = 13.sp) }
        }
    }
}

/**
 * Signs in with a passkey through the browser. Returns a message to show the user, or null when
 * there is nothing to report.
 */
suspend fun signInWithPasskeyInBrowser(
    account: AccountClient,
    signedInPageText: String,
    unfinishedPageText: String,
    timedOutMessage: String,
    offlineMessage: String,
): String? = withContext(Dispatchers.IO) {
    // Runs inside the IO context of this function, so the browser round trip does not block the
    // caller's thread.
    val outcome = BrowserSignIn.run(
        account,
        provider = "passkey",
        signedInPageText = signedInPageText,
        unfinishedPageText = unfinishedPageText,
    )
    // Refused and TimedOut outcomes give a message to show. A finished sign-in gives null when it
    // is SignedIn or Pending, the server's text when it is Refused, and offlineMessage when it is
    // Offline.
    when (outcome) {
        is BrowserSignIn.Outcome.Refused -> outcome.message
        BrowserSignIn.Outcome.TimedOut -> timedOutMessage
        is BrowserSignIn.Outcome.Finished -> when (val result = outcome.result) {
            is AccountClient.SignInResult.SignedIn -> null
            is AccountClient.SignInResult.Pending -> null
            is AccountClient.SignInResult.Refused -> result.message
            AccountClient.SignInResult.Offline -> offlineMessage
        }
    }
}
