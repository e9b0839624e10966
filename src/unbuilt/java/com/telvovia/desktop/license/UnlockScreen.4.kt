/*
 * Renders the Premium paywall as one composable driven by a few pieces of remembered state. A
 * price table loads once in the background and decides which currency's prices feed the plan
 * buttons, with the USD fallback used until it arrives or when the stored currency is not in it.
 * Tapping a plan sets the working plan, which starts a checkout effect. A ready checkout opens the
 * browser and stores a payment code, which starts a poll effect that ends on a linked payment or
 * an expired link. While a code is awaited, the plan buttons give way to a progress indicator, and
 * outside the walkthrough a confirmation dialog guards closing the screen.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.premium_already_unlocked
import com.telvovia.desktop.generated.resources.premium_buy_on_phone
import com.telvovia.desktop.generated.resources.premium_cancel_anytime_body
import com.telvovia.desktop.generated.resources.premium_finish_in_browser_unlock_body
import com.telvovia.desktop.generated.resources.premium_got_it
import com.telvovia.desktop.generated.resources.premium_keep_free_action
import com.telvovia.desktop.generated.resources.premium_keep_free_body
import com.telvovia.desktop.generated.resources.premium_keep_free_title
import com.telvovia.desktop.generated.resources.premium_more_app_lock
import com.telvovia.desktop.generated.resources.premium_more_categories
import com.telvovia.desktop.generated.resources.premium_more_history
import com.telvovia.desktop.generated.resources.premium_payment_link_expired
import com.telvovia.desktop.generated.resources.premium_save_vs_monthly
import com.telvovia.desktop.generated.resources.premium_scroll_for_plans
import com.telvovia.desktop.generated.resources.premium_top_expense_reports
import com.telvovia.desktop.generated.resources.premium_top_share_everywhere
import com.telvovia.desktop.support.CurrencyPreferenceStore
import com.telvovia.desktop.support.localizedFallback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.jetbrains.compose.resources.stringResource

/**
 * The paywall: lists the Premium benefits and plans, opens checkout in the browser and waits
 * there until the payment is linked.
 */
@Composable
private fun BuyPremium(
    client: LicenseClient,
    fromWalkthrough: Boolean,
    reason: UpgradeReason,
    onLinked: () -> Unit,
    onDismiss: () -> Unit,
    onSignIn: () -> Unit,
    onUsePhone: () -> Unit,
) {
    // Non-null disables every plan button and keys the checkout effect at the end, which sets it
    // back to null once the call returns, whether the checkout succeeded or failed.
    val working = remember { mutableStateOf<String?>(null) } // plan currently opening in browser
    // Non-null swaps the plan list for the progress indicator and keys the poll effect; only the
    // expiry branch clears it, since a linked payment hands off through onLinked instead.
    val waitingOn = remember { mutableStateOf<String?>(null) } // payment code awaiting browser finish
    // Set only when the paywall was not opened from the walkthrough; the confirm button, a tap
    // outside or back clears it.
    val confirmingKeepFree = remember { mutableStateOf(false) }
    // Null until loadPrices returns; looked up by lowercase currency code, matching how
    // prefCurrency is normalised below.
    val priceTable = remember { mutableStateOf<Map<String, LicenseClient.PlanPrices>?>(null) }
    // Load the price table once; until it arrives the USD figures below are used.
    LaunchedEffect(Unit) {
        // Runs the load on the IO dispatcher so composition does not block; keyed by Unit, it runs
        // once each time the paywall enters composition.
        priceTable.value = withContext(Dispatchers.IO) { loadPrices(client) }
    }
    // Currency follows the stored preference, but is shown only if the price table covers it.
    val prefCurrency = remember { runCatching { CurrencyPreferenceStore().load().lowercase() }.getOrDefault("usd") }
    // Example: a stored "EUR" becomes "eur"; if the table has no "eur" key or has not loaded yet,
    // currency stays "usd", so the shown prices and the checkout call use the same currency.
    val currency = if (priceTable.value?.containsKey(prefCurrency) == true) prefCurrency else "usd"
    // With currency "usd" and a loaded table, the table's own usd entry wins over the DOLLARS
    // fallback.
    val dollar = priceTable.value?.get(currency) ?: DOLLARS
    // Recomputed on each recomposition, so the plan labels switch from fallback to loaded prices
    // as soon as the table arrives.
    val plans = planList(currency, dollar)

    // Holds the expired-link notice or a checkout failure text; cleared when a plan is chosen or
    // the user confirms keeping it free.
    val message = remember { mutableStateOf<String?>(null) }
    // Localize the string outside the poll loop below — `stringResource()` is a @Composable and can't run
    // inside the non-composable suspend lambda.
    val paymentLinkExpiredMessage = stringResource(Res.string.premium_payment_link_expired)
    // After the browser opens, poll every two seconds until the payment is linked or the link expires.
    LaunchedEffect(waitingOn.value) {
        // A null code, both on first composition and after the expiry branch clears it, ends the
        // effect without polling.
        val code = waitingOn.value ?: return@LaunchedEffect
        while (true) {
            // The delay comes before each poll, so the first check happens two seconds after the
            // code is set; a change to waitingOn cancels this loop at the delay or during the
            // poll.
            delay(2_000)
            // Any result other than Linked or Expired falls through, and the loop polls again with
            // no cap on attempts.
            when (withContext(Dispatchers.IO) { client.pollForLink(code) }) {
                // waitingOn stays set here, so the progress view remains until the caller moves
                // away from this screen.
                LicenseClient.PollResult.Linked -> { onLinked(); return@LaunchedEffect }
                LicenseClient.PollResult.Expired -> {
                    message.value = paymentLinkExpiredMessage
                    // Clearing the code brings the plan buttons back and relaunches this effect
                    // with a null key, which returns at once.
                    waitingOn.value = null
                    return@LaunchedEffect
                }
                else -> Unit
            }
        }
    }
    // A width-capped, scrollable column centred on the page, so every benefit and plan stays
    // reachable even on a short window.
    Box(Modifier.fillMaxSize().background(Theme.background), contentAlignment = Alignment.Center) {
        val scrollState = rememberScrollState()
        Column(
            modifier = Modifier
                .verticalScroll(scrollState)
                .widthIn(max = 560.dp)
                .padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The headline and optional detail come from the reason the paywall was opened for.
            Text(
                stringResource(reason.headline),
                color = Theme.ink, fontFamily = FontFamily.Serif, fontWeight = FontWeight.SemiBold,
                fontSize = 26.sp, textAlign = TextAlign.Center,
            )
            reason.detail?.let { detail ->
                Text(stringResource(detail), color = Theme.inkSoft, fontSize = 15.sp, textAlign = TextAlign.Center)
            }
            // The top features plus three more, leaving out the line that matches the reason
            // the paywall was opened for.
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Example: with a reason whose listLine is premium_more_history, the five
                // candidates become four; a listLine matching none of them keeps all five.
                val benefits = (TOP_FEATURES + listOf(
                    Res.string.premium_more_history,
                    Res.string.premium_more_categories,
                    Res.string.premium_more_app_lock,
                )).filter { it != reason.listLine }
                for (benefit in benefits) {
                    Row(verticalAlignment = Alignment.Top) {
                        Icon(
                            Icons.Filled.CheckCircle, contentDescription = null,
                            tint = Theme.accent, modifier = Modifier.padding(top = 3.dp).size(20.dp),
                        )
                        Box(Modifier.width(10.dp))
                        Text(stringResource(benefit), color = Theme.ink, fontSize = 15.sp)
                    }
                }
            }
            // The scroll hint points at the plans, so it hides together with them during the
            // browser wait.
            if (waitingOn.value == null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(Res.string.premium_scroll_for_plans), color = Theme.accent,
                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Box(Modifier.width(4.dp))
                    Icon(
                        Icons.Filled.KeyboardArrowDown, contentDescription = null,
                        tint = Theme.accent, modifier = Modifier.size(18.dp),
                    )
                }
            }

            if (waitingOn.value != null) {
                Box(Modifier.height(6.dp))
                CircularProgressIndicator(color = Theme.accent)
                Text(
                    stringResource(Res.string.premium_finish_in_browser_unlock_body),
                    color = Theme.inkSoft, fontSize = 14.sp, textAlign = TextAlign.Center,
                )
            } else {
                Box(Modifier.height(6.dp))
                plans.forEach { plan ->
                    val prominent = plan.id == plans.first().id // the first plan is highlighted
                    val content: @Composable () -> Unit = {
                        Text(
                            plan.label,
                            style = Theme.labels,
                            fontWeight = if (prominent) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                    // Remembered per plan so the lambda keeps its identity across recompositions;
                    // it clears any old message and sets working, which the checkout effect picks
                    // up.
                    val onChoosePlan = remember(plan) {
                        {
                            message.value = null
                            working.value = plan.id
                        }
                    }
                    // Badges stacked above the plan's button.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The badge row is emitted only when there is something to show, so plans
                        // without badges have no empty row above the button.
                        if (plan.badge != null || plan.savePercent != null) {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                                plan.badge?.let { Pill(it, Theme.accent, Theme.onAccent) }
                                plan.savePercent?.let {
                                    // Doubled percent signs in the formatted text are collapsed
                                    // afterwards, so a literal percent written as %% in the
                                    // resource shows as a single %.
                                    Pill(
                                        stringResource(Res.string.premium_save_vs_monthly, it).replace("%%", "%"),
                                        Theme.sage,
                                        Theme.accent,
                                    )
                                }
                            }
                        }
                        // Both branches share onChoosePlan and content and differ only in button
                        // style, so changes to the click action or label belong in those two
                        // values.
                        if (prominent) {
                            // Disabled while any checkout is starting, so a second tap cannot
                            // launch another checkout.
                            Button(
                                onClick = onChoosePlan,
                                enabled = working.value == null,
                                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 64.dp),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Theme.accent, contentColor = Theme.onAccent),
                            ) {
                                content()
                            }
                        } else {
                            OutlinedButton(
                                onClick = onChoosePlan,
                                enabled = working.value == null,
                                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 64.dp),
                                shape = RoundedCornerShape(12.dp),
                            ) {
                                content()
                            }
                        }
                    }
                }
                // Shown only with the plan list, not during the browser wait.
                Text(
                    stringResource(Res.string.premium_cancel_anytime_body),
                    color = Theme.inkSoft, textAlign = TextAlign.Center, style = Theme.smallPrint,
                )
            }

            // Rendered in both states, so a checkout failure stays visible beside the restored
            // plans and the expiry notice beside the reappearing buttons.
            message.value?.let { m ->
                Text(m.localizedFallback(), color = Theme.inkSoft, fontSize = 14.sp, textAlign = TextAlign.Center)
            }

            Box(Modifier.height(4.dp))
            // Sign-in and phone purchase go to the caller's callbacks and leave this screen's
            // state alone; a pending checkout or poll keeps running until the composable leaves
            // composition, which cancels its effects.
            TextButton(onClick = onSignIn, modifier = Modifier.defaultMinSize(minHeight = 44.dp)) {
                Text(stringResource(Res.string.premium_already_unlocked), style = Theme.labels)
            }
            // Buying on the phone instead.
            TextButton(onClick = onUsePhone, modifier = Modifier.defaultMinSize(minHeight = 44.dp)) {
                Text(stringResource(Res.string.premium_buy_on_phone), style = Theme.labels)
            }
            // Low-emphasis close: the walkthrough's "Got it" closes straight away, "Keep it free" asks first.
            TextButton(
                onClick = {
                    if (fromWalkthrough) {
                        // Walkthrough exits skip the dialog and leave working and message
                        // untouched.
                        onDismiss()
                    } else {
                        // Only opens the dialog; the actual dismissal waits for its confirm
                        // button.
                        confirmingKeepFree.value = true
                    }
                },
                modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 44.dp),
            ) {
                val action = if (fromWalkthrough) stringResource(Res.string.premium_got_it) else stringResource(Res.string.premium_keep_free_action)
                Text(action, color = Theme.inkSoft, style = Theme.smallPrint)
            }
        }
    }
    // Tapping outside or pressing back only hides the dialog; only the confirm button clears
    // working and message and calls onDismiss.
    if (confirmingKeepFree.value) {
        val surface = Theme.background
        AlertDialog(
            onDismissRequest = { confirmingKeepFree.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        confirmingKeepFree.value = false
                        working.value = null
                        message.value = null
                        onDismiss()
                    },
                    modifier = Modifier.defaultMinSize(minHeight = 48.dp),
                ) {
                    Text(stringResource(Res.string.premium_keep_free_action))
                }
            },
            title = { Text(stringResource(Res.string.premium_keep_free_title)) },
            text = { Text(stringResource(Res.string.premium_keep_free_body)) },
            containerColor = surface,
        )
    }

    // Keyed on working, so each chosen plan starts one checkout with the currency in effect at
    // that moment.
    LaunchedEffect(working.value) {
        val plan = working.value ?: return@LaunchedEffect
        when (val started = withContext(Dispatchers.IO) { client.startCheckout(plan, currency) }) {
            is LicenseClient.CheckoutResult.Ready -> {
                // The browser opens before waitingOn is set, so polling starts only after checkout
                // has been handed to the browser.
                openInBrowser(started.url)
                waitingOn.value = started.code
            }
            is LicenseClient.CheckoutResult.Failed -> message.value = started.message
        }
        // Runs after both branches: a failure re-enables the plans with its message visible, and a
        // success re-enables them too, though they are already hidden behind the waiting view.
        working.value = null
    }
}

/** Fallback USD plan prices, used until the price table loads or when it lacks the chosen currency. */
private val DOLLARS = LicenseClient.PlanPrices(3.99, 34.99, 79.99, 27.99)

/**
 * Listed ahead of the three secondary benefit lines, unless the reason's listLine filters one of
 * them out.
 */
private val TOP_FEATURES = listOf(
    Res.string.premium_top_expense_reports,
    Res.string.premium_top_share_everywhere,
)
