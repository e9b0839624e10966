/*
 * Shows the desktop unlock flow as a Compose screen that switches between a plan-purchase view and
 * a sign-in view, using a mode held in remembered state. The purchase view builds its buttons from
 * the license client's prices, and planList adds a savings note to each plan. The sign-in view
 * offers a browser sign-in and an email sign-in. Each reports whether the account has access:
 * access calls onLinked, and anything else shows a message in place. Choosing a plan stores its
 * id, which disables every plan button while it is set.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme

import java.awt.Desktop
import java.net.URI
import kotlinx.coroutines.launch
import kotlin.math.floor

/**
 * Entry point: the caller gets onLinked after a sign-in that grants access, and onDismiss when the
 * user keeps the free version.
 */
@Composable
fun UnlockScreen(
    client: LicenseClient,
    account: AccountClient,
    onLinked: () -> Unit,
    onDismiss: () -> Unit,
    fromWalkthrough: Boolean = false,
    reason: UpgradeReason? = null,
) {
    // The mode starts at MAIN on first composition and survives recomposition, so moving between
    // views keeps the user where they were.
    var mode by remember { mutableStateOf(Mode.MAIN) }

    when (mode) {
        // Every mode other than SIGN_IN shows the purchase view, and going back from sign-in
        // resets the mode to MAIN.
        Mode.SIGN_IN -> SignInWithEmail(account = account, onLinked = onLinked, onBack = { mode = Mode.MAIN })
        else -> BuyPremium(
            client = client,
            fromWalkthrough = fromWalkthrough,
            onSignIn = { mode = Mode.SIGN_IN },
            onDismiss = onDismiss,
        )
    }
}

// ----- Sign-in (browser) -----
@Composable
private fun SignInWithEmail(account: AccountClient, onLinked: () -> Unit, onBack: () -> Unit) {
    // The scope is tied to this composable, so a pending browser sign-in is cancelled when the
    // view leaves the composition.
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf<String?>(null) }
    var browserBusy by remember { mutableStateOf(false) }
    // The strings are read during composition so the coroutine below uses plain captured values.
    val finishInBrowser = strings.getString("signin.browser.hint")
    val signInTimedOut = strings.getString("signin.error.timeout")
    val noSubscription = strings.getString("signin.error.no_subscription")
    val offlineMessage = strings.getString("signin.error.offline")
    val browserSignedInPageText = strings.getString("signin.browser.page.signed_in")
    val browserUnfinishedPageText = strings.getString("signin.browser.page.unfinished")
    val provider = "email"
    val label = strings.getString("signin.browser.cta")

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Setting browserBusy before launching disables this button until an outcome arrives, so a
        // second browser sign-in cannot start over the first.
        TextButton(
            onClick = {
                browserBusy = true
                message = finishInBrowser
                scope.launch {
                    // A signed-in result without access shows the no-subscription text, TimedOut
                    // shows the timeout text, and any other result is treated as offline.
                    when (val outcome = account.signInWithBrowser(provider, browserSignedInPageText, browserUnfinishedPageText)) {
                        is AccountClient.BrowserSignInResult.SignedIn -> {
                            if (outcome.hasAccess) {
                                onLinked()
                            } else {
                                message = noSubscription
                            }
                        }
                        AccountClient.BrowserSignInResult.TimedOut -> message = signInTimedOut
                        else -> message = offlineMessage
                    }
                    // This runs after every outcome, including after onLinked, so the button is
                    // enabled again if this view stays on screen.
                    browserBusy = false
                }
            },
            enabled = !browserBusy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(label, color = Theme.accent, fontSize = 16.sp)
        }

        // The email path uses the same rule as the browser path: access links the account, and no
        // access shows the no-subscription message.
        EmailSignIn(
            account = account,
            onChecked = { hasAccess ->
                if (hasAccess) {
                    onLinked()
                } else {
                    message = noSubscription
                }
            },
        )

        // Both sign-in paths write to this one message, so the latest result replaces any earlier
        // one.
        message?.let {
            Spacer(Modifier.height(8.dp))
            Text(text = it, color = Theme.inkSoft, fontSize = 12.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth())
        }
        Spacer(Modifier.height(6.dp))
        TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
            Text(strings.getString("unlock.cancel"), color = Theme.inkSoft, fontSize = 13.sp)
        }
    }
}

/**
 * Example: with a monthly price of 5 and a yearly price of 50, the saving is 1 − 50/60 ≈ 0.1667,
 * which is floored to 16 percent. If the yearly price is at or above twelve monthly payments, or
 * the monthly price is zero, the result is not positive and no note is added.
 */
private fun planList(prices: LicenseClient.PlanPrices): List<Plan> {
    // Whole percent a yearly price saves over twelve monthly payments; null when it saves nothing.
    fun save(yearly: Double): Int? =
        floor((1 - yearly / (prices.monthly * 12)) * 100).toInt().takeIf { it > 0 }

    return prices.plans.map { plan ->
        val percent = plan.yearlyAmount?.let { save(it) }
        // Plans with no yearly amount, or no saving, keep their existing note unchanged.
        if (percent == null) {
            plan
        } else {
            // The percent is put into the localized template by replacing the literal {percent}
            // placeholder.
            plan.copy(note = strings.getString("unlock.plan.save_percent").replace("{percent}", percent.toString()))
        }
    }
}

// ----- Buy Premium -----
@Composable
private fun BuyPremium(
    client: LicenseClient,
    fromWalkthrough: Boolean,
    onSignIn: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This holds the id of the plan that was pressed, and any non-null value disables all plan
    // buttons.
    var working by remember { mutableStateOf<String?>(null) }
    var confirmingKeepFree by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // When no prices are loaded, the list is empty and only the sign-in and cancel actions appear.
    val plans = client.prices?.let { planList(it) } ?: emptyList()

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // "Name, price period" with the plan's note beneath; light text on the prominent (filled) button.
        val planLabel: @Composable (Plan, Boolean) -> Unit = { plan, prominent ->
            Column(
                modifier = Modifier.padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A plan without a period shows only its name and price, with no trailing space.
                val suffix = plan.period?.let { " $it" } ?: ""
                Text(
                    "${plan.name}, ${plan.price}$suffix",
                    color = if (prominent) Theme.onAccent else Theme.ink,
                    fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                )
                plan.note?.let {
                    Text(
                        it,
                        color = if (prominent) Theme.onAccent else Theme.inkSoft,
                        fontSize = 12.sp, textAlign = TextAlign.Center,
                    )
                }
            }
        }

        // Both button styles share the same enabled rule, so the prominent button and the outlined
        // buttons lock together.
        val planButton: @Composable (Boolean, () -> Unit, @Composable () -> Unit) -> Unit = { prominent, onClick, content ->
            if (prominent) {
                Button(
                    onClick = onClick,
                    colors = ButtonDefaults.buttonColors(containerColor = Theme.accent),
                    enabled = working == null,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    content()
                }
            } else {
                OutlinedButton(
                    onClick = onClick,
                    enabled = working == null,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    content()
                }
            }
        }

        // Only the first plan in the order given by the prices gets the filled, prominent style.
        plans.forEachIndexed { index, plan ->
            Spacer(Modifier.height(8.dp))
            // Pressing a plan clears any earlier message along with recording the plan id.
            planButton(index == 0, { working = plan.id; message = null }) {
                planLabel(plan, index == 0)
            }
        }

        message?.let {
            Spacer(Modifier.height(8.dp))
            Text(text = it, color = Theme.inkSoft, fontSize = 12.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth())
        }

        Spacer(Modifier.height(14.dp))
        // This calls the parent's callback, which switches UnlockScreen to SIGN_IN mode.
        TextButton(onClick = onSignIn, modifier = Modifier.fillMaxWidth()) {
            Text(strings.getString("unlock.enter_key_cta"), color = Theme.accent, fontSize = 14.sp)
        }

        Spacer(Modifier.height(4.dp))
        // From the walkthrough, keeping the free version asks for confirmation first.
        TextButton(
            onClick = {
                if (fromWalkthrough) {
                    // From the walkthrough, the first press only reveals the confirm button, and
                    // dismissal waits for a second press.
                    confirmingKeepFree = true
                } else {
                    onDismiss()
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(strings.getString("unlock.cancel"), color = Theme.inkSoft, fontSize = 13.sp)
        }

        // The confirm button calls onDismiss directly, because the choice was already made with
        // the cancel button.
        if (confirmingKeepFree) {
            TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                Text(strings.getString("unlock.keep_free.confirm"), color = Theme.inkSoft, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Draws a short bold label on a rounded background in the given colours.
 */
@Composable
private fun Pill(text: String, fill: Color, textColor: Color) {
    Text(
        text,
        modifier = Modifier.background(fill, CircleShape).padding(horizontal = 10.dp, vertical = 4.dp),
        color = textColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Opens the URL in the system browser, and does nothing when desktop browsing is not available.
 */
private fun openInBrowser(url: String) {
    // The URL is parsed before the support checks, so a malformed URL throws URISyntaxException
    // even where browsing is unsupported.
    val uri = URI(url)
    if (!Desktop.isDesktopSupported()) {
        return
    }
    val desktop = Desktop.getDesktop()
    if (desktop.isSupported(Desktop.Action.BROWSE)) {
        desktop.browse(uri)
    }
}
