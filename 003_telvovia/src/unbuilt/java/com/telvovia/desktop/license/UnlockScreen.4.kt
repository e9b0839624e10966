/*
 * Lets the user sign in to link a subscription, either through a browser sign-in with one of four
 * providers or by email, and calls onLinked once a linked subscription is reported. Three
 * remembered states drive the screen: pending switches between the sign-in choices and a
 * PendingSignInPanel that finishes a sign-in already under way, browserBusy blocks a second
 * browser flow while one is being prepared, and message holds the status line. Provider clicks run
 * signInWithOAuthInBrowser in the composition's coroutine scope and map each OAuthPreparation
 * result back onto those states. The back button is shown in both modes and calls onBack.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.premium_back_to_plans
import com.telvovia.desktop.generated.resources.premium_finish_in_browser
import com.telvovia.desktop.generated.resources.premium_offline
import com.telvovia.desktop.generated.resources.premium_or_with_email
import com.telvovia.desktop.generated.resources.premium_sign_in_body
import com.telvovia.desktop.generated.resources.premium_sign_in_timed_out
import com.telvovia.desktop.generated.resources.premium_sign_in_title
import com.telvovia.desktop.generated.resources.premium_sign_in_with_apple
import com.telvovia.desktop.generated.resources.premium_sign_in_with_google
import com.telvovia.desktop.generated.resources.premium_sign_in_with_microsoft
import com.telvovia.desktop.generated.resources.premium_sign_in_with_passkey
import com.telvovia.desktop.generated.resources.premium_signed_in_no_subscription
import com.telvovia.desktop.support.localizedFallback
import com.telvovia.desktop.support.tracked
import org.jetbrains.compose.resources.stringResource
import kotlinx.coroutines.launch

/**
 * The AccountClient's pendingSignInId picks the starting mode; onLinked runs only after a sign-in
 * reports a linked subscription, and onBack is wired to the back button.
 */
@Composable
private fun SignInWithEmail(account: AccountClient, onLinked: () -> Unit, onBack: () -> Unit) {
    // Status text for the choice view; null shows nothing. Outcomes from the pending panel also
    // write here, so their text appears once the screen returns to the choices.
    var message by remember { mutableStateOf<String?>(null) }
    // True from a provider click until its OAuthPreparation result arrives; both the click guard
    // and the buttons' enabled flag read it.
    var browserBusy by remember { mutableStateOf(false) }
    // Read from the account once, on first composition, so a sign-in already under way opens
    // straight into the pending panel; later changes to pendingSignInId do not update it.
    var pending by remember { mutableStateOf(account.pendingSignInId != null) }
    // The scope is canceled when this composable leaves composition, which also cancels any
    // browser flow still running.
    val scope = rememberCoroutineScope()

    Box(Modifier.fillMaxSize().background(Theme.background), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).widthIn(max = 520.dp).padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(Res.string.premium_sign_in_title), color = Theme.ink, fontSize = 26.sp, fontFamily = FontFamily.Serif, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            Text(stringResource(Res.string.premium_sign_in_body), color = Theme.inkSoft, fontSize = 15.sp, textAlign = TextAlign.Center)

            // Pending mode resolves its texts here because stringResource can only be called from
            // a composable; the lambdas below capture the resolved strings.
            if (pending) {
                val signedInPageText = "You're signed in. You can close this tab and go back to Keep the Diff.".localizedFallback()
                val signInUnfinishedPageText = "That sign-in didn't finish. Go back to Keep the Diff and try again.".localizedFallback()
                val timedOutMessage = stringResource(Res.string.premium_sign_in_timed_out)
                val offlineMessage = stringResource(Res.string.premium_offline)
                val noSubscriptionMessage = stringResource(Res.string.premium_signed_in_no_subscription)
                // Keyed on the account and every captured text, so the panel gets the same lambda
                // across recompositions and a new one only when one of those inputs changes.
                val signInInBrowser: suspend () -> String = remember(account, signedInPageText, signInUnfinishedPageText, timedOutMessage, offlineMessage) {
                    suspend {
                        signInWithPasskeyInBrowser(
                            account = account,
                            signedInPageText = signedInPageText,
                            signInUnfinishedPageText = signInUnfinishedPageText,
                            timedOutMessage = timedOutMessage,
                            offlineMessage = offlineMessage,
                        )
                    }
                }
                // Both callbacks clear pending first, returning the screen to the choices.
                // onMessage needs no remember keys because it only writes the pending and message
                // states, which are the same objects on every recomposition.
                PendingSignInPanel(
                    account = account,
                    signInInBrowser = signInInBrowser,
                    onLinked = remember(onLinked, noSubscriptionMessage) {
                        { linked: Boolean ->
                            pending = false
                            // A false result means the sign-in worked but no subscription is
                            // attached. For example, linked = false leaves the screen on the
                            // choices with noSubscriptionMessage shown.
                            if (linked) onLinked() else message = noSubscriptionMessage
                        }
                    },
                    onMessage = remember {
                        { text: String ->
                            pending = false
                            message = text
                        }
                    },
                )
            } else {
                // Choice mode resolves its own copies of the texts because the pending branch's
                // values are out of scope here.
                val browserUrl = stringResource(Res.string.premium_finish_in_browser)
                val timedOutMessage = stringResource(Res.string.premium_sign_in_timed_out)
                val noSubscriptionMessage = stringResource(Res.string.premium_signed_in_no_subscription)
                val offlineMessage = stringResource(Res.string.premium_offline)
                val signedInPageText = "You're signed in. You can close this tab and go back to Keep the Diff.".localizedFallback()
                val signInUnfinishedPageText = "That sign-in didn't finish. Go back to Keep the Diff and try again.".localizedFallback()

                // In each pair, the first value is the provider id passed to
                // signInWithOAuthInBrowser and to tracked, and the second is the button label.
                listOf(
                    "passkey" to stringResource(Res.string.premium_sign_in_with_passkey),
                    "apple" to stringResource(Res.string.premium_sign_in_with_apple),
                    "google" to stringResource(Res.string.premium_sign_in_with_google),
                    "microsoft" to stringResource(Res.string.premium_sign_in_with_microsoft),
                ).forEach { (provider, label) ->
                    TextButton(
                        onClick =
                            tracked("upgrade", "sign_in_with", provider) {
                                // Drops a click that arrives while a flow is already being
                                // prepared, on top of the buttons being disabled.
                                if (browserBusy) {
                                    return@tracked
                                }
                                // Shows the finish-in-browser text and sets the busy flag before
                                // launching, so the prompt is visible while the coroutine waits
                                // for its result.
                                message = browserUrl
                                browserBusy = true
                                // Every branch below clears browserBusy, so the buttons become
                                // usable again whatever result comes back.
                                scope.launch {
                                    when (val result = signInWithOAuthInBrowser(
                                        account = account,
                                        provider = provider,
                                        signedInPageText = signedInPageText,
                                        signInUnfinishedPageText = signInUnfinishedPageText,
                                        timedOutMessage = timedOutMessage,
                                        offlineMessage = offlineMessage,
                                    )) {
                                        // Canceled removes the prompt and leaves no message.
                                        OAuthPreparation.Canceled -> {
                                            browserBusy = false
                                            message = null
                                        }
                                        is OAuthPreparation.Started -> {
                                            browserBusy = false
                                            // Started means the browser flow is under way;
                                            // switching to pending shows the PendingSignInPanel
                                            // that finishes it.
                                            pending = true
                                        }
                                        is OAuthPreparation.NoSubscription -> {
                                            browserBusy = false
                                            message = noSubscriptionMessage
                                        }
                                        is OAuthPreparation.Failed -> {
                                            browserBusy = false
                                            // Failed carries its own text, which replaces the
                                            // browser prompt.
                                            message = result.message
                                        }
                                        is OAuthPreparation.Linked -> {
                                            browserBusy = false
                                            // Linked finishes in one step and never passes through
                                            // the pending panel.
                                            onLinked()
                                        }
                                    }
                                }
                            },
                        enabled = !browserBusy,
                        modifier = Modifier.defaultMinSize(minHeight = 44.dp),
                    ) {
                        Text(label, color = Theme.accent, fontSize = 15.sp)
                    }
                }

                Text(stringResource(Res.string.premium_or_with_email), color = Theme.inkSoft, fontSize = 14.sp, textAlign = TextAlign.Center)

                // The second callback moves the screen into pending mode. The third reports the
                // outcome with the same linked-or-no-subscription rule as the pending panel, but
                // it leaves pending unchanged.
                EmailSignIn(
                    account,
                    remember { { pending = true } },
                    remember(onLinked, noSubscriptionMessage) {
                        { linked: Boolean ->
                            if (linked) onLinked() else message = noSubscriptionMessage
                        }
                    },
                )
                // Rendered only in choice mode, so a message set while pending stays hidden until
                // pending is cleared.
                message?.let { Text(it.localizedFallback(), color = Theme.inkSoft, fontSize = 14.sp, textAlign = TextAlign.Center) }
            }

            // Placed outside the pending switch, so the way back to plans stays available in both
            // modes, even while a browser flow is being prepared.
            TextButton(onClick = tracked("upgrade", "back_to_plans", onClick = onBack), modifier = Modifier.defaultMinSize(minHeight = 44.dp)) {
                Text(stringResource(Res.string.premium_back_to_plans), color = Theme.inkSoft, fontSize = 14.sp)
            }
        }
    }
}
