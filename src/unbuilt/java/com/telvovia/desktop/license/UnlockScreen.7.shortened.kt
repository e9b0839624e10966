/*
 * Composables for the license unlock screens, each keeping its UI state in remembered Compose
 * state so that the state survives recomposition. SignInWithEmail builds browser sign-in buttons.
 * A click launches a coroutine on the composition's scope, awaits account.signInWithBrowser and
 * turns its three-way result into a call to onLinked or a status message. It also defines
 * callbacks for a sign-in left pending after a timeout, and these clear the pending flag before
 * they report. BuyPremium and LinkFromPhone hold status text, prices, progress flags and attempt
 * counters.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.ScrollState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.checkout.CheckoutLauncher
import java.io.IOException
import kotlinx.coroutines.launch

@Composable
fun BuyPremium(
    client: LicenseClient,
    account: AccountClient,
    onPurchased: () -> Unit,
    checkout: CheckoutLauncher,
    entry: OfferEntry,
    page: OfferPage,
    goTo: (OfferPage) -> Unit,
    selected: OfferOption,
    onSelect: (OfferOption) -> Unit,
    reason: UpgradeReason,
    storeShot: Boolean,
    goal: UnlockGoal,
    keptCount: Int,
    keptAmount: String,
    turnedOn: List<String>,
    firstYearOfferEnded: Boolean,
    cardTrialUsed: Boolean,
    alertsOn: Boolean,
    onTrialCardShown: () -> Unit,
    onCardTrialStarted: () -> Unit,
    onTurnOnAlerts: () -> Unit,
    scroll: ScrollState,
    onLinked: () -> Unit,
    onDismiss: () -> Unit,
    onSignIn: () -> Unit,
    onUsePhone: () -> Unit,
) {
    // What the screen is currently doing.
    var message by remember { mutableStateOf("") }

    // Plan prices for the Buy Premium tiles, keyed by price id.
    var priceTable by remember { mutableStateOf<Map<String, LicenseClient.PlanPrices>>(emptyMap()) }
    var pricesFailed by remember { mutableStateOf(false) }
    var priceAttempt by remember { mutableStateOf(0) }
}

@Composable
private fun SignInWithEmail(
    account: AccountClient,
    onLinked: () -> Unit,
    onBack: () -> Unit,
) {
    // Coroutines launched from the buttons run in this scope, so they are cancelled when the
    // composable leaves the composition.
    val scope = rememberCoroutineScope()

    var message by remember { mutableStateOf("") }
    var browserBusy by remember { mutableStateOf(false) }
    // Set when a browser sign-in returns null, and cleared again by onPendingResult and
    // onPendingEnded.
    var pending by remember { mutableStateOf(false) }

    val noSubscription = "This account has no active subscription."
    val pendingNoSubscription = "Signed in. This account has no active subscription yet."
    val finishInBrowser = "Finish signing in in your browser."
    val signInTimedOut = "Sign-in timed out. Try again."
    val offlineMessage = "Couldn't reach the server. Check your connection."
    // This text and the next one are passed to signInWithBrowser together with the provider.
    val browserSignedInPageText = "You're signed in. You can close this tab."
    val browserUnfinishedPageText = "Sign-in wasn't finished. Return to the app and try again."

    // Result of a sign-in that was still pending.
    val onPendingResult: (Boolean) -> Unit = { hasAccess ->
        pending = false
        if (hasAccess) onLinked() else message = pendingNoSubscription
    }

    // A pending sign-in that ended without a result.
    val onPendingEnded: (String) -> Unit = { endedMessage ->
        pending = false
        message = endedMessage
    }

    // Unlike onPendingResult, this leaves pending untouched and reports the plain no-subscription
    // text instead of the pending one.
    val onSignedIn: (Boolean) -> Unit = { hasAccess ->
        if (hasAccess) onLinked() else message = noSubscription
    }

    // Button that starts a browser sign-in with the given provider.
    val browserButton: @Composable (provider: String, label: String) -> Unit = { provider, label ->
        TextButton(
            onClick = {
                browserBusy = true
                message = finishInBrowser
                scope.launch {
                    try {
                        // The result is a nullable Boolean. Null marks the sign-in as pending and
                        // shows the timeout text, true links the account, and false reports that
                        // there is no subscription.
                        when (account.signInWithBrowser(provider, browserSignedInPageText, browserUnfinishedPageText)) {
                            null -> {
                                pending = true
                                message = signInTimedOut
                            }
                            true -> onLinked()
                            false -> message = noSubscription
                        }
                    } catch (e: IOException) {
                        // Only IOException becomes the offline message, and other exceptions are
                        // not caught here.
                        message = offlineMessage
                    } finally {
                        // Runs on every outcome, including cancellation, so browserBusy is cleared
                        // however the coroutine ends.
                        browserBusy = false
                    }
                }
            },
        ) {
            Text(label, color = Theme.accent, fontSize = 16.sp)
        }
    }
}

@Composable
private fun LinkFromPhone(
    client: LicenseClient,
    onLinked: () -> Unit,
    onBack: () -> Unit,
) {
    // The code text, message and working flag start empty or false and last only while this
    // composable stays in composition.
    var code by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var working by remember { mutableStateOf(false) }
    // Bumped to run one more check of the link.
    var attempt by remember { mutableStateOf(0) }
}
