/*
 * Shows a sign-in screen where the user either finishes a provider sign-in in the browser or signs
 * in by email. Each provider button sets a shared busy flag and a status message, then runs
 * account.signInInBrowser in a coroutine and maps the returned SignInOutcome to a message and, for
 * some outcomes, to onLinked. The email path goes through EmailSignIn, whose boolean result either
 * calls onLinked or shows the no-subscription text. Both paths write the same message state, so
 * whichever finishes last decides what the status line shows.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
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
import com.telvovia.desktop.generated.resources.premium_finish_in_browser
import com.telvovia.desktop.generated.resources.premium_offline
import com.telvovia.desktop.generated.resources.premium_or_with_email
import com.telvovia.desktop.generated.resources.premium_sign_in_body
import com.telvovia.desktop.generated.resources.premium_sign_in_timed_out
import com.telvovia.desktop.generated.resources.premium_sign_in_title
import com.telvovia.desktop.generated.resources.premium_sign_in_with_apple
import com.telvovia.desktop.generated.resources.premium_sign_in_with_google
import com.telvovia.desktop.generated.resources.premium_sign_in_with_microsoft
import com.telvovia.desktop.generated.resources.premium_signed_in_no_subscription
import com.telvovia.desktop.support.localizedFallback
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * The sign-in page: a title and body, one button per identity provider that finishes in the
 * browser, email sign-in and a back button.
 */
@Composable
private fun SignInWithEmail(account: AccountClient, onLinked: () -> Unit, onBack: () -> Unit) {
    // Null hides the status line; otherwise it holds one of the resource strings resolved below.
    var message by remember { mutableStateOf<String?>(null) }
    // True while a provider sign-in is running in the browser; the provider buttons are disabled meanwhile.
    var browserBusy by remember { mutableStateOf(false) }
    // The scope is tied to this composable, so a pending browser sign-in is cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    Box(Modifier.fillMaxSize().background(Theme.background), contentAlignment = Alignment.Center) {
        // Scrolling is applied before the width cap, so the whole capped column scrolls on short
        // windows. The column is at most 520dp wide, with 32dp padding inside that.
        Column(
            Modifier.verticalScroll(rememberScrollState())
                .widthIn(max = 520.dp).padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(Res.string.premium_sign_in_title),
                color = Theme.ink, fontSize = 26.sp, fontFamily = FontFamily.Serif,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            )
            Text(
                stringResource(Res.string.premium_sign_in_body),
                color = Theme.inkSoft, fontSize = 15.sp, textAlign = TextAlign.Center,
            )
            // These strings are resolved here because stringResource is composable and cannot be
            // called inside onClick or the launched coroutine.
            val finishInBrowser = stringResource(Res.string.premium_finish_in_browser)
            val signInTimedOut = stringResource(Res.string.premium_sign_in_timed_out)
            val noSubscription = stringResource(Res.string.premium_signed_in_no_subscription)
            val offlineMessage = stringResource(Res.string.premium_offline)
            // Texts for the page the browser shows once the provider flow ends.
            val browserSignedInPageText =
                localizedFallback("You're signed in. You can close this tab and go back to Keep the Diff.")
            val browserUnfinishedPageText =
                localizedFallback("That sign-in didn't finish. Go back to Keep the Diff and try again.")
            // The first value of each pair is the provider id passed to signInInBrowser, and the
            // second is the button label. List order sets the button order.
            val providers = listOf(
                "apple" to stringResource(Res.string.premium_sign_in_with_apple),
                "google" to stringResource(Res.string.premium_sign_in_with_google),
                "microsoft" to stringResource(Res.string.premium_sign_in_with_microsoft),
            )
            for ((provider, label) in providers) {
                // All provider buttons share one busy flag, so starting any one provider disables
                // all three until the outcome arrives.
                TextButton(
                    enabled = !browserBusy,
                    modifier = Modifier.defaultMinSize(minHeight = 44.dp),
                    onClick = {
                        browserBusy = true
                        message = finishInBrowser
                        scope.launch {
                            // Every branch except SignedIn clears browserBusy. After a successful
                            // sign-in the buttons therefore stay disabled.
                            when (
                                account.signInInBrowser(provider, browserSignedInPageText, browserUnfinishedPageText)
                            ) {
                                SignInOutcome.SignedIn -> {
                                    message = null
                                    onLinked()
                                }
                                // This outcome reuses the timed-out text, which leaves the email
                                // sign-in below as the way forward.
                                SignInOutcome.NeedsEmailSignIn -> {
                                    browserBusy = false
                                    message = signInTimedOut
                                }
                                // onLinked runs before the message is set, so the no-subscription
                                // text appears only while this screen is still shown.
                                SignInOutcome.NoSubscription -> {
                                    browserBusy = false
                                    onLinked()
                                    message = noSubscription
                                }
                                SignInOutcome.Offline -> {
                                    browserBusy = false
                                    message = offlineMessage
                                }
                                is SignInOutcome.Failed -> {
                                    // The details carried by Failed are not read here; the user
                                    // sees the same text as for a timeout.
                                    browserBusy = false
                                    message = signInTimedOut
                                }
                            }
                        }
                    },
                    content = { Text(label) },
                )
            }
            Text(stringResource(Res.string.premium_or_with_email), color = Theme.inkSoft, fontSize = 14.sp, textAlign = TextAlign.Center)
            // The email path never touches browserBusy, so it stays usable while a browser sign-in
            // is still pending.
            EmailSignIn(
                account = account,
                onResult = { hasAccess ->
                    if (hasAccess) {
                        message = null
                        onLinked()
                    } else {
                        message = noSubscription
                    }
                },
            )
            message?.let {
                // Each message is passed through localizedFallback at display time, the same
                // helper used for the browser page texts.
                Text(localizedFallback(it), color = Theme.inkSoft, fontSize = 14.sp, textAlign = TextAlign.Center)
            }
            // Back calls onBack directly and does not cancel a pending browser sign-in itself; the
            // coroutine ends only when the scope is cancelled.
            TextButton(
                modifier = Modifier.defaultMinSize(minHeight = 44.dp),
                onClick = onBack,
                content = { Text("Back") },
            )
        }
    }
}
