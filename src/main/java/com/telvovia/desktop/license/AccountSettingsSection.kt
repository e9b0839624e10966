/*
 * Builds the account part of the Settings screen from a handful of remembered state flags and
 * switches between the signed-out and signed-in views. `email` being null or not picks the branch;
 * in the signed-out branch `pending` wins over `signingIn`, which wins over the provider button
 * list. Sign-in work runs inside `PendingSignInPanel`, `EmailSignIn` and `checkBrowserSignIn`,
 * which report back through callbacks. Those callbacks re-read `account.signedInEmail`, set the
 * shared `message` line and call `onAccountChanged`, so the caller can refresh. Device removal,
 * sign-out and account deletion update the same state directly, and a `LaunchedEffect` keyed on
 * `email` keeps the device list in step.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.account_delete
import com.telvovia.desktop.generated.resources.account_delete_body
import com.telvovia.desktop.generated.resources.account_delete_cancel
import com.telvovia.desktop.generated.resources.account_delete_confirm
import com.telvovia.desktop.generated.resources.account_delete_failed
import com.telvovia.desktop.generated.resources.account_delete_title
import com.telvovia.desktop.generated.resources.account_deleted
import com.telvovia.desktop.generated.resources.account_last_used
import com.telvovia.desktop.generated.resources.account_loading
import com.telvovia.desktop.generated.resources.account_manage_plan
import com.telvovia.desktop.generated.resources.account_premium_on
import com.telvovia.desktop.generated.resources.account_remove
import com.telvovia.desktop.generated.resources.account_sign_in_body
import com.telvovia.desktop.generated.resources.account_sign_in_email
import com.telvovia.desktop.generated.resources.account_sign_out
import com.telvovia.desktop.generated.resources.account_signed_in_as
import com.telvovia.desktop.generated.resources.account_signed_in_no_subscription
import com.telvovia.desktop.generated.resources.account_signed_in_no_subscription_this_account
import com.telvovia.desktop.generated.resources.account_signed_out
import com.telvovia.desktop.generated.resources.account_this_computer
import com.telvovia.desktop.generated.resources.account_title
import com.telvovia.desktop.generated.resources.account_unnamed_device
import com.telvovia.desktop.generated.resources.account_your_devices
import com.telvovia.desktop.generated.resources.premium_finish_in_browser
import com.telvovia.desktop.generated.resources.premium_offline
import com.telvovia.desktop.generated.resources.premium_sign_in_timed_out
import com.telvovia.desktop.generated.resources.premium_sign_in_with_apple
import com.telvovia.desktop.generated.resources.premium_sign_in_with_google
import com.telvovia.desktop.generated.resources.premium_sign_in_with_microsoft
import com.telvovia.desktop.generated.resources.premium_sign_in_with_passkey
import com.telvovia.desktop.support.localizedFallback
import com.telvovia.desktop.support.SlipColumn
import com.telvovia.desktop.support.SlipHeading
import com.telvovia.desktop.support.tracked
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

/**
 * Read only by the manage-plan button; the string is passed straight to `openInBrowser` and never
 * combined with account data.
 */
private const val STRIPE_MANAGE_PLAN_URL = "https://billing.stripe.com/p/login/PORTAL_LOGIN_ID"

/**
 * The Settings' account block: signed out → a pending sign-in panel, the email
 * form, or the browser sign-in providers; signed in → the account and its
 * devices, passkeys, a manage-plan link, sign out and delete account.
 */
@Composable
fun AccountSettingsSection(account: AccountClient, onAccountChanged: () -> Unit) {
    // Null means signed out. Every sign-in path sets it by re-reading `account.signedInEmail`, and
    // sign-out or deletion sets it back to null, which also re-keys the device-list effect.
    var email by remember { mutableStateOf(account.signedInEmail) }
    // True only while the email form is showing. The email button sets it, and `EmailSignIn`'s
    // callbacks clear it once the flow finishes or hands off to a pending sign-in.
    var signingIn by remember { mutableStateOf(false) }
    // Shared by all provider buttons, so starting one browser sign-in disables every provider
    // button until that attempt's coroutine finishes.
    var browserBusy by remember { mutableStateOf(false) }
    // Seeded from `account.pendingSignInId`, so a sign-in left unfinished before this section was
    // composed reopens the pending panel instead of the provider list.
    var pending by remember { mutableStateOf(account.pendingSignInId != null) }
    // Null covers both "signed out" and "not loaded yet"; the signed-in view shows the loading
    // text until a list arrives.
    var devices by remember { mutableStateOf<List<AccountClient.Device>?>(null) }
    var confirmingDelete by remember { mutableStateOf(false) }
    // One status line shared by every flow; each outcome overwrites it, and it stays visible until
    // the next outcome replaces it.
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // String resources are composable; capture the messages once and hand them
    // to the non-composable sign-in flow as plain strings.
    val premiumOnMessage = stringResource(Res.string.account_premium_on)
    // The email and pending flows use this wording for a signed-in user without a subscription,
    // while browser sign-in uses the "this account" variant below.
    val noSubscriptionEmailMessage = stringResource(Res.string.account_signed_in_no_subscription)
    val noSubscriptionAccountMessage = stringResource(Res.string.account_signed_in_no_subscription_this_account)
    val finishInBrowserMessage = stringResource(Res.string.premium_finish_in_browser)
    val signInTimedOutMessage = stringResource(Res.string.premium_sign_in_timed_out)
    val offlineMessage = stringResource(Res.string.premium_offline)
    val signedOutMessage = stringResource(Res.string.account_signed_out)
    val accountDeletedMessage = stringResource(Res.string.account_deleted)
    val deleteFailedMessage = stringResource(Res.string.account_delete_failed)

    // The device list loads only while signed in.
    LaunchedEffect(email) {
        // Keying on `email` restarts the effect whenever the account changes and cancels any load
        // still running. Clearing to null on sign-out makes the next sign-in show the loading text
        // rather than the previous account's devices.
        devices = if (email == null) null else fetchDevices(account)
    }

    // The heading sits outside `SlipColumn`, so only the account content and the status message
    // share the inner column.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SlipHeading(stringResource(Res.string.account_title))
        SlipColumn {
            // A local copy is needed because `email` is a delegated var and cannot be smart-cast
            // to non-null inside the else branch.
            val signedIn = email
            if (signedIn == null) {
                Text(
                    stringResource(Res.string.account_sign_in_body),
                    color = Theme.inkSoft, fontSize = 13.sp,
                )
                // Checked before `signingIn` and before the providers, so a sign-in handed off
                // from either the email form or a browser provider always lands on this panel.
                if (pending) {
                    // These page texts and the timeout/offline messages are passed into
                    // `checkPendingSignIn`, which the panel invokes through the first lambda.
                    val pageText = "You're signed in. You can close this tab and go back to Keep the Diff.".localizedFallback()
                    val unfinishedText = "That sign-in didn't finish. Go back to Keep the Diff and try again.".localizedFallback()
                    PendingSignInPanel(
                        account,
                        {
                            // The panel owns when this check runs; the result arrives through the
                            // two callbacks that follow, not as a return value here.
                            signInWithPasskeyInBrowser(
                                account = account,
                                signedInPageText = pageText,
                                unfinishedPageText = unfinishedText,
                                timedOutMessage = signInTimedOutMessage,
                                offlineMessage = offlineMessage,
                            )
                        },
                        { hasAccess ->
                            pending = false
                            // The signed-in address comes from the client rather than the
                            // callback, so the view shows whatever the client now stores.
                            email = account.signedInEmail
                            message = if (hasAccess) premiumOnMessage else noSubscriptionEmailMessage
                            onAccountChanged()
                        },
                        { endedMessage ->
                            pending = false
                            // A failed, expired or offline pending sign-in drops back to the
                            // provider list, carrying the reason supplied by the check.
                            message = endedMessage
                        },
                    )
                } else if (signingIn) {
                    // The first callback sets `pending` and clears `signingIn`, so the next
                    // composition shows the pending panel. The second callback completes an
                    // in-form sign-in directly.
                    EmailSignIn(
                        account,
                        { pending = true; signingIn = false },
                        { hasAccess ->
                            email = account.signedInEmail
                            // Cleared so that a later sign-out returns to the provider list, not
                            // to the email form.
                            signingIn = false
                            message = if (hasAccess) premiumOnMessage else noSubscriptionEmailMessage
                            onAccountChanged()
                        },
                    )
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                        // One browser sign-in button per provider, then the email form as the alternative.
                        val browserSignedInPageText = "You're signed in. You can close this tab and go back to Keep the Diff.".localizedFallback()
                        val browserUnfinishedPageText = "That sign-in didn't finish. Go back to Keep the Diff and try again.".localizedFallback()
                        // The first item of each pair is the provider id passed to
                        // `checkBrowserSignIn` and to the analytics label; the second is the
                        // button text.
                        val providers = listOf(
                            "passkey" to stringResource(Res.string.premium_sign_in_with_passkey),
                            "apple" to stringResource(Res.string.premium_sign_in_with_apple),
                            "google" to stringResource(Res.string.premium_sign_in_with_google),
                            "microsoft" to stringResource(Res.string.premium_sign_in_with_microsoft),
                        )
                        providers.forEach { (provider, label) ->
                            TextButton(
                                onClick = tracked("settings", "sign_in_with", provider) {
                                    // Set synchronously in the click handler, before the coroutine
                                    // starts, so a second click during the same frame already sees
                                    // the buttons disabled.
                                    browserBusy = true
                                    message = finishInBrowserMessage
                                    // Uses the composition's remembered scope, so leaving the
                                    // Settings screen cancels a browser sign-in that is still
                                    // waiting.
                                    scope.launch {
                                        // Which callback fires depends on the outcome:
                                        // `onSignedIn` for a finished sign-in, `onPending` when it
                                        // must be resumed, and `onMessage` for an ended attempt.
                                        // `onPending` moves the view to the pending panel.
                                        checkBrowserSignIn(
                                            account = account,
                                            provider = provider,
                                            signedInPageText = browserSignedInPageText,
                                            unfinishedPageText = browserUnfinishedPageText,
                                            timedOutMessage = signInTimedOutMessage,
                                            offlineMessage = offlineMessage,
                                            onSignedIn = { hasAccess ->
                                                email = account.signedInEmail
                                                message = if (hasAccess) premiumOnMessage else noSubscriptionAccountMessage
                                                onAccountChanged()
                                            },
                                            onPending = { pending = true },
                                            onMessage = { endedMessage -> message = endedMessage },
                                        )
                                        // Runs only after `checkBrowserSignIn` returns, and
                                        // whichever callback it used, so the buttons stay disabled
                                        // for the whole attempt.
                                        browserBusy = false
                                    }
                                },
                                modifier = Modifier.defaultMinSize(minHeight = 44.dp),
                                enabled = !browserBusy,
                            ) { Text(label, color = Theme.accent, fontSize = 15.sp) }
                        }
                        // Not tied to `browserBusy`; its click shows the form and clears any
                        // earlier status message.
                        TextButton(
                            onClick = tracked("settings", "sign_in_with", "email") { signingIn = true; message = null },
                            modifier = Modifier.defaultMinSize(minHeight = 44.dp),
                        ) {
                            Text(
                                stringResource(Res.string.account_sign_in_email),
                                color = Theme.ink, fontSize = 14.sp,
                            )
                        }
                    }
                }
            } else {
                // Only reached with a non-null `signedIn`, which fills the placeholder in the
                // resource string.
                Text(
                    stringResource(Res.string.account_signed_in_as, signedIn),
                    color = Theme.ink, fontSize = 15.sp,
                )
                Text(
                    stringResource(Res.string.account_your_devices),
                    color = Theme.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(top = 6.dp),
                )
                // Snapshot used for the smart cast; an empty list draws no rows, unlike null,
                // which shows the loading text.
                val list = devices
                if (list == null) {
                    Text(
                        stringResource(Res.string.account_loading),
                        color = Theme.inkSoft, fontSize = 13.sp,
                    )
                } else {
                    list.forEach { device ->
                        Row(
                            modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                // Devices without a label fall back to the unnamed-device text.
                                Text(device.label ?: stringResource(Res.string.account_unnamed_device), color = Theme.ink, fontSize = 14.sp)
                                // The current machine is labelled as such. For other devices only
                                // the first ten characters of `lastSeenAt` are shown, and a
                                // shorter string is shown whole.
                                Text(
                                    if (device.isCurrent) stringResource(Res.string.account_this_computer)
                                    else stringResource(Res.string.account_last_used, device.lastSeenAt.take(10)),
                                    color = Theme.inkSoft, fontSize = 12.sp,
                                )
                            }
                            // No remove button for the device the app is running on, so this
                            // screen cannot remove its own device.
                            if (!device.isCurrent) {
                                TextButton(
                                    onClick = tracked("account", "remove_device") {
                                        scope.launch {
                                            // The list is passed in and the returned list replaces
                                            // the state, so the row disappears only if
                                            // `removeDevice` returns a list without it.
                                            devices = withContext(Dispatchers.IO) { removeDeviceAndList(account, device) } ?: devices
                                        }
                                    },
                                    modifier = Modifier.defaultMinSize(minHeight = 44.dp),
                                ) { Text(stringResource(Res.string.account_remove), color = Theme.inkSoft, fontSize = 13.sp) }
                            }
                        }
                    }
                }

                // Drawn only in the signed-in view, between the device rows and the manage-plan
                // link.
                PasskeysList(account)

                TextButton(
                    // Fixed URL, no user input.
                    onClick = tracked("settings", "manage_plan") {
                        // `runCatching` discards any failure to open the browser, so a failed
                        // launch leaves the screen unchanged with no message.
                        runCatching { openInBrowser(STRIPE_MANAGE_PLAN_URL) }
                    },
                    modifier = Modifier.defaultMinSize(minHeight = 44.dp),
                ) { Text(stringResource(Res.string.account_manage_plan), color = Theme.accent, fontSize = 15.sp) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(
                        onClick = tracked("account", "sign_out") {
                            // The client is signed out first, so `onAccountChanged` below sees the
                            // signed-out state. Clearing `email` then re-keys the effect, which
                            // nulls the device list.
                            account.signOut()
                            email = null
                            message = signedOutMessage
                            onAccountChanged()
                        },
                        modifier = Modifier.defaultMinSize(minHeight = 44.dp),
                    ) { Text(stringResource(Res.string.account_sign_out), color = Theme.ink, fontSize = 14.sp) }
                    // Only opens the confirmation dialog; nothing is deleted until the dialog's
                    // confirm button is used.
                    TextButton(
                        onClick = tracked("account", "delete_account") { confirmingDelete = true },
                        modifier = Modifier.defaultMinSize(minHeight = 44.dp),
                    ) { Text(stringResource(Res.string.account_delete), color = Theme.ink, fontSize = 14.sp) }
                }
            }
            // Drawn in both signed-in and signed-out views. Every message, including those
            // supplied by the sign-in checks, goes through `localizedFallback` before display.
            message?.let { Text(it.localizedFallback(), color = Theme.inkSoft, fontSize = 13.sp) }
        }
    }

    // Placed outside the column, so the dialog floats over the whole section while
    // `confirmingDelete` is true.
    if (confirmingDelete) {
        AlertDialog(
            onDismissRequest = { confirmingDelete = false },
            confirmButton = {
                TextButton(onClick = tracked("account", "confirm_delete_account") {
                    // The dialog closes before the request starts, so the confirm button cannot be
                    // pressed twice for one deletion.
                    confirmingDelete = false
                    scope.launch {
                        // On false the user stays signed in with the same devices, and only the
                        // failure message changes.
                        if (deleteAccountNow(account)) {
                            email = null
                            message = accountDeletedMessage
                            onAccountChanged()
                        } else {
                            message = deleteFailedMessage
                        }
                    }
                }) { Text(stringResource(Res.string.account_delete_confirm), color = Theme.inkSoft) }
            },
            dismissButton = {
                TextButton(onClick = tracked("account", "cancel_delete_account") { confirmingDelete = false }) {
                    // Cancelling or dismissing only clears `confirmingDelete`, so no account call
                    // is made.
                    Text(stringResource(Res.string.account_delete_cancel), color = Theme.ink)
                }
            },
            title = { Text(stringResource(Res.string.account_delete_title), color = Theme.ink) },
            text = { Text(stringResource(Res.string.account_delete_body), color = Theme.ink) },
            containerColor = Theme.background,
        )
    }
}

/** Runs one browser sign-in off the UI thread and hands its outcome to the callback that fits it. */
private suspend fun checkBrowserSignIn(
    account: AccountClient,
    provider: String,
    signedInPageText: String,
    unfinishedPageText: String,
    timedOutMessage: String,
    offlineMessage: String,
    onSignedIn: (hasAccess: Boolean) -> Unit,
    onPending: () -> Unit,
    onMessage: (String) -> Unit,
) {
    when (val outcome = withContext(Dispatchers.IO) { signInOutcome(account, provider, signedInPageText, unfinishedPageText) }) {
        is BrowserSignIn.Outcome.Refused -> onMessage(outcome.message)
        BrowserSignIn.Outcome.TimedOut -> onMessage(timedOutMessage)
        is BrowserSignIn.Outcome.Finished -> when (val result = outcome.result) {
            is AccountClient.SignInResult.SignedIn -> onSignedIn(result.hasAccess)
            is AccountClient.SignInResult.Pending -> onPending()
            is AccountClient.SignInResult.Refused -> onMessage(result.message)
            AccountClient.SignInResult.Offline -> onMessage(offlineMessage)
        }
    }
}

/** Opens [url] in the system browser. */
private fun openInBrowser(url: String) = java.awt.Desktop.getDesktop().browse(java.net.URI(url))
