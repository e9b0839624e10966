/*
 * Runs the premium purchase flow: it loads live prices, starts a hosted checkout for the chosen
 * plan, shows the payment in a window or a browser, and polls a claim code until the payment links
 * or expires. All state lives in remembered variables, and effects keyed on them hand off to each
 * other. startPayment sets working, the checkout effect fills in paying and linking and bumps
 * openAttempt, the open effect loads the page, and the non-null linking starts the poll. Each
 * render branch returns early, in this order: store shot, thank-you, loading, browser, waiting,
 * offer page. The effects sit above every return, so they keep running whichever branch shows.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.background
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.checkout.CheckoutBrowserScreen
import com.telvovia.desktop.checkout.CheckoutLauncher
import com.telvovia.desktop.checkout.CheckoutLoadingScreen
import com.telvovia.desktop.checkout.CheckoutOutcome
import com.telvovia.desktop.checkout.CheckoutSession
import com.telvovia.desktop.checkout.CheckoutWords
import com.telvovia.desktop.checkout.DevCheckoutSim
import com.telvovia.desktop.checkout.LoadPhase
import com.telvovia.desktop.checkout.PurchaseThankYou
import com.telvovia.desktop.checkout.thankYouName
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.checkout_window_close
import com.telvovia.desktop.generated.resources.checkout_window_note
import com.telvovia.desktop.generated.resources.checkout_window_title
import com.telvovia.desktop.generated.resources.premium_back_to_plans
import com.telvovia.desktop.generated.resources.premium_confirming_payment_body
import com.telvovia.desktop.generated.resources.premium_finish_in_browser_unlock_body
import com.telvovia.desktop.generated.resources.premium_finish_in_window_body
import com.telvovia.desktop.generated.resources.premium_offline
import com.telvovia.desktop.generated.resources.premium_open_payment_window
import com.telvovia.desktop.generated.resources.premium_payment_link_expired
import com.telvovia.desktop.generated.resources.premium_payment_window_failed
import com.telvovia.desktop.generated.resources.premium_window_closed_body
import com.telvovia.desktop.support.CurrencyPreferenceStore
import com.telvovia.desktop.support.DisplayNamePreferenceStore
import com.telvovia.desktop.support.InstallLinkClient
import com.telvovia.desktop.support.LocalDisplayName
import com.telvovia.desktop.support.Stats
import com.telvovia.domain.UpgradeOffer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

@Composable
private fun BuyPremium(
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
    goal: UnlockGoal?,
    keptCount: Int,
    keptAmount: String?,
    turnedOn: List<TrialFeature>,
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
    /** Plan whose checkout is being started. */
    var working by remember { mutableStateOf<String?>(null) }
    // Set from whether a bearer was found when the checkout started, and passed to finishPurchase
    // once the payment links.
    var startedSigned by remember { mutableStateOf(false) }
    // Written by startPayment before it sets working, because the checkout effect reads it only
    // after working's key changes.
    var startedFirstYear by remember { mutableStateOf(false) }

    /** Claim code of the checkout in flight; polled until the payment clears or the link expires. */
    var linking by remember { mutableStateOf<String?>(null) }
    /** Checkout URL being paid. */
    var paying by remember { mutableStateOf<String?>(null) }
    /** Where the payment stands: in the window, in the browser, confirming or closed. */
    var checkoutPhase by remember { mutableStateOf(PaymentPhase.WINDOW) }
    /** Bumped to (re)open the checkout window. */
    var openAttempt by remember { mutableStateOf(0) }
    /** The session the checkout window is showing, for state pushes to its screens. */
    var paymentSession by remember { mutableStateOf<CheckoutSession?>(null) }
    /** Load state of the checkout page. */
    var loadPhase by remember { mutableStateOf(LoadPhase.LOADING) }
    // Once true, every later recomposition renders the thank-you branch instead of the offer flow.
    var purchaseFinished by remember { mutableStateOf(false) }
    // Records the option picked in startPayment, so cardTrialConfirmed can check it when the poll
    // reports Linked.
    var finishedOption by remember { mutableStateOf<OfferOption?>(null) }
    /** Hosted checkout session id, used to confirm and attach the purchase. */
    var purchaseSessionId by remember { mutableStateOf<String?>(null) }
    // Keeps the claim code after linking, because linking itself stays set and the attach callback
    // needs the code.
    var purchaseCode by remember { mutableStateOf<String?>(null) }
    /** Error shown on the offer page. */
    var checkoutError by remember { mutableStateOf<String?>(null) }
    /** Live prices from the site — null while loading or unreachable. */
    var prices by remember { mutableStateOf<Map<String, LicenseClient.PlanPrices>?>(null) }
    // True only after a load finished and returned null; the retry callback bumps
    // pricesLoadAttempt, which reruns the load effect.
    var pricesUnavailable by remember { mutableStateOf(false) }
    var pricesLoadAttempt by remember { mutableStateOf(0) }

    // On a retry the old prices stay in place until the new load returns; only the unavailable
    // flag is cleared up front.
    LaunchedEffect(pricesLoadAttempt) {
        pricesUnavailable = false
        prices = withContext(Dispatchers.IO) { loadPrices(client) }
        pricesUnavailable = prices == null
    }

    // Read once, and any failure from the store falls back to "usd".
    val chosen = remember {
        runCatching { CurrencyPreferenceStore().load().lowercase() }.getOrDefault("usd")
    }
    // Falls back to usd when prices are not loaded or lack the chosen currency, e.g. chosen "eur"
    // with only a "usd" entry gives "usd".
    val currency = if (prices?.containsKey(chosen) == true) chosen else "usd"
    val currencyPrices = prices?.get(currency)
    val offer = OfferPrices.from(currency, currencyPrices)

    // Used as the offer-page error when the poll reports the payment link expired.
    val bridge = stringResource(Res.string.premium_payment_link_expired)
    val offline = stringResource(Res.string.premium_offline)
    val windowFailed = stringResource(Res.string.premium_payment_window_failed)
    val checkoutWords = CheckoutWords(
        stringResource(Res.string.checkout_window_title),
        stringResource(Res.string.checkout_window_close),
        stringResource(Res.string.checkout_window_note),
    )
    // Because && binds tighter than ||, this is the flag, or loaded prices with no first-year
    // price. While prices are unloaded, only the flag counts.
    val firstYearGoneYet = firstYearOfferEnded || offer != null && offer.firstYear == null
    val choice = UpgradeOffer.rows(
        entry == OfferEntry.FIRST_TIME,
        offer != null,
        firstYearGoneYet,
        cardTrialUsed,
    )
    val firstYearOnOffer = choice.payNowLabel == UpgradeOffer.PayNowLabel.SAVE_25

    // Each page change scrolls to the top, records the page stat unless rendering a store shot,
    // and reports the trial card when that page appears.
    LaunchedEffect(page) {
        scroll.scrollTo(0)
        if (!storeShot) {
            Stats.record("offer_page_shown", mapOf("page" to page.stat))
        }
        if (page == OfferPage.TRIAL) {
            onTrialCardShown()
        }
    }

    // Poll the claim code until the payment is linked or the link expires.
    LaunchedEffect(linking) {
        // A null code ends the effect. Clearing linking anywhere also changes the key, which
        // cancels a running loop.
        val code = linking ?: return@LaunchedEffect
        while (true) {
            // Waits before every poll, so the first request goes out two seconds after the code is
            // set.
            delay(2000L)
            // The simulated paid path waits a further two seconds and then reports Linked without
            // calling the client.
            val answer = if (DevCheckoutSim.paid) {
                delay(2000L)
                LicenseClient.PollResult.Linked
            } else {
                withContext(Dispatchers.IO) { pollAnswer(client, code) }
            }
            when (answer) {
                LicenseClient.PollResult.Linked -> {
                    // With no session, the Elvis falls through to closing the launcher's window.
                    paymentSession?.paymentConfirmed() ?: checkout.close()
                    // The code is stored and the callbacks run before purchaseFinished flips, and
                    // finishPurchase runs afterwards on the IO dispatcher.
                    purchaseCode = code
                    onPurchased()
                    if (cardTrialConfirmed(finishedOption)) onCardTrialStarted()
                    purchaseFinished = true
                    withContext(Dispatchers.IO) {
                        finishPurchase(account, code, purchaseSessionId, startedSigned)
                    }
                    return@LaunchedEffect
                }
                LicenseClient.PollResult.Expired -> {
                    // Clearing paying and linking drops the flow back to the offer page, which
                    // shows this error.
                    checkoutError = bridge
                    paymentSession?.timedOut() ?: checkout.close()
                    paying = null
                    linking = null
                    return@LaunchedEffect
                }
                is LicenseClient.PollResult.Failed ->
                    paymentSession?.pollError()
            }
        }
    }

    LaunchedEffect(working) {
        // Resetting working to null at the end reruns this effect, which returns here without
        // doing anything.
        val plan = working ?: return@LaunchedEffect
        val bearer = withContext(Dispatchers.IO) { bearerFor(account) }
        // A null bearer means the checkout was started without a signed-in account.
        startedSigned = bearer != null
        val result = withContext(Dispatchers.IO) {
            startedCheckout(
                client, plan, currency, bearer, firstYear = startedFirstYear,
            )
        }
        when (result) {
            is LicenseClient.CheckoutResult.Ready -> {
                // Prefers the id in the result, else parses it out of the checkout URL.
                purchaseSessionId =
                    result.sessionId ?: CheckoutSessionIds.fromUrl(result.url)
                // Start the fresh window in its loading state.
                loadPhase = LoadPhase.LOADING
                // paying must be set before openAttempt is bumped, because the open effect reads
                // it. Setting linking starts the poll at the same time.
                paying = result.url
                linking = result.code
                checkoutPhase = PaymentPhase.WINDOW
                openAttempt++
            }
            is LicenseClient.CheckoutResult.Failed -> checkoutError = result.message
        }
        // Cleared whether the start succeeded or failed, so another plan can be started
        // afterwards.
        working = null
    }

    // Open the checkout page in the session's window, or through the launcher when
    // there is no session or it gives no outcome.
    LaunchedEffect(openAttempt) {
        // Also covers the first run at openAttempt 0, when there is no URL yet.
        val url = paying ?: return@LaunchedEffect
        checkoutPhase = PaymentPhase.WINDOW
        loadPhase = LoadPhase.LOADING
        // The session reports load progress into loadPhase. The launcher is used when there is no
        // session or load gives no outcome.
        val outcome = paymentSession?.load(url, checkoutWords, DevCheckoutSim.timing) { loadPhase = it }
            ?: checkout.start(url, checkoutWords)
        when (outcome) {
            CheckoutOutcome.OpenedInBrowser -> checkoutPhase = PaymentPhase.BROWSER
            // Confirmation is only requested when both ids are known. Linking still waits for the
            // poll to return Linked.
            CheckoutOutcome.CompletedHint -> {
                checkoutPhase = PaymentPhase.CONFIRMING
                val sid = purchaseSessionId
                val code = linking
                if (sid != null && code != null) {
                    withContext(Dispatchers.IO) { confirmCheckout(client, sid, code) }
                }
            }
            CheckoutOutcome.Closed -> checkoutPhase = PaymentPhase.CLOSED
            // Returns to the offer page without an error message.
            CheckoutOutcome.Cancelled, CheckoutOutcome.Unavailable -> {
                paying = null
                linking = null
            }
            // Returns to the offer page and shows the window-failed message.
            CheckoutOutcome.Failed -> {
                checkoutError = windowFailed
                paying = null
                linking = null
            }
        }
    }

    // Closes the launcher's window when this composable leaves composition.
    DisposableEffect(Unit) {
        onDispose { checkout.close() }
    }

    // Store shots render the offer page with no error and no-op callbacks, so nothing can start a
    // payment.
    if (storeShot) {
        OfferPageView(
            offerContext(
                entry,
                page,
                reason,
                goal,
                keptCount,
                keptAmount,
                turnedOn,
                offer,
                pricesUnavailable,
                firstYearGoneYet,
                cardTrialUsed,
                selected,
                alertsOn,
                null,
                {},
                {},
                { _, _ -> },
                { _, _ -> },
                {},
                {},
                {},
                {},
                {},
            ),
            scroll,
        )
        return
    }

    // After payment, show the thank-you screen.
    if (purchaseFinished) {
        // The name comes from the simulation, then the local display name, then the stored
        // preference. A failed load of the preference gives null.
        val name = DevCheckoutSim.walkThroughName
            ?: LocalDisplayName.current.value
            ?: remember { runCatching { DisplayNamePreferenceStore().load() }.getOrNull() }
        val firstName = thankYouName(
            name,
            DevCheckoutSim.paidFirstName ?: client.lastPaidFirstName,
            )
        val signedInEmail = DevCheckoutSim.signedEmail ?: account.signedInEmail
        val paidWith = DevCheckoutSim.paidEmail ?: client.lastPaidEmail
        val session = paymentSession
        PurchaseThankYou(
            firstName,
            signedInEmail,
            session,
            onLinked,
            paidWith,
            onAttachAccount = {
                when (DevCheckoutSim.attach) {
                    "ok" -> {
                        // The simulated "ok" and "fail" modes fake the attach after a short delay.
                        // Any other value calls the real attach with the stored session id and
                        // code.
                        delay(800L)
                        AccountClient.AttachResult.Attached
                    }
                    "fail" -> {
                        delay(800L)
                        AccountClient.AttachResult.TryLater
                    }
                    else -> withContext(Dispatchers.IO) {
                        attachAccount(purchaseSessionId, account, purchaseCode)
                    }
                }
            },
            onSendInstallLink = { address ->
                when (DevCheckoutSim.send) {
                    "ok" -> {
                        // The same simulation switch applies to the install-link send; otherwise
                        // the real client sends it, tagged "checkout".
                        delay(600L)
                        true
                    }
                    "fail" -> {
                        delay(600L)
                        false
                    }
                    else -> InstallLinkClient.send(address, "checkout")
                }
            },
        )
        return
    }

    // While the checkout page loads, show its loading screen.
    if (linking != null && checkoutPhase != PaymentPhase.BROWSER &&
        (loadPhase == LoadPhase.LOADING || loadPhase == LoadPhase.RETRYING || loadPhase == LoadPhase.RELOAD_OFFERED)
    ) {
        val phase = loadPhase
        // The reload tap is forwarded to the session; with no session it does nothing.
        CheckoutLoadingScreen(phase, { paymentSession?.reloadTapped() })
        return
    }

    if (linking != null && checkoutPhase == PaymentPhase.BROWSER) {
        // In simulation, the browser reopens once after the set number of seconds, e.g. 5 waits
        // 5000 ms.
        DevCheckoutSim.reopenAfter?.let { seconds ->
            LaunchedEffect(Unit) {
                delay(seconds * 1_000L)
                paying?.let { url ->
                    paymentSession?.browserReopened()
                    checkout.openBrowser(url)
                }
            }
        }
        // The first action reopens the current URL in the browser and tells the session. The
        // second abandons the payment, which stops the poll.
        CheckoutBrowserScreen(
            {
                paying?.let { url ->
                    paymentSession?.browserReopened()
                    checkout.openBrowser(url)
                }
            },
            {
                checkout.close()
                paying = null
                linking = null
            },
        )
        return
    }

    // Waiting on the payment window.
    if (linking != null) {
        // Shown for the remaining phases (window, confirming or closed) while a claim code is
        // still being polled.
        Column(
            Modifier.fillMaxSize().background(Theme.background).padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center
        ) {
            // The spinner is hidden once the window has closed, since nothing is happening until
            // the user acts.
            if (checkoutPhase != PaymentPhase.CLOSED) {
                CircularProgressIndicator(color = Theme.accent)
            }
            Spacer(Modifier.height(14.dp))
            Text(
                stringResource(
                    when (checkoutPhase) {
                        PaymentPhase.CLOSED -> Res.string.premium_window_closed_body
                        PaymentPhase.CONFIRMING -> Res.string.premium_confirming_payment_body
                        PaymentPhase.WINDOW -> Res.string.premium_finish_in_window_body
                        PaymentPhase.BROWSER -> Res.string.premium_finish_in_browser_unlock_body
                    },
                ),
                Modifier.widthIn(max = 420.dp),
                color = Theme.inkSoft, fontSize = 14.sp,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            )
            // Bumping openAttempt reruns the open effect with the same URL and claim code.
            if (checkoutPhase == PaymentPhase.CLOSED) {
                LinkButton(
                    stringResource(Res.string.premium_open_payment_window),
                    "open_payment_window",
                ) { openAttempt++ }
            }
            // Closing and clearing both fields cancels the poll and returns to the offer page.
            LinkButton(stringResource(Res.string.premium_back_to_plans), "back_to_plans") {
                checkout.close()
                paying = null
                linking = null
            }
        }
        return
    }

    // Without loaded prices, starting a payment only shows the offline message. Otherwise working
    // is assigned last, and that assignment triggers the checkout effect.
    val startPayment: (OfferOption, Boolean) -> Unit = { option, firstYear ->
        if (offer == null) {
            checkoutError = offline
        } else {
            checkoutError = null
            finishedOption = option
            startedFirstYear = firstYear
            working = option.plan
        }
    }

    if (DevCheckoutSim.autoSave) {
        // Keyed on whether prices are loaded, so this fires when they first arrive. The guard
        // stops it from starting a second checkout while one is already running.
        LaunchedEffect(offer != null) {
            if (offer != null && working == null && linking == null) {
                startPayment(OfferOption.PAY_NOW, false)
            }
        }
    }

    // Retry bumps pricesLoadAttempt, selection goes to onSelect, and the third callback is a
    // no-op.
    OfferPageView(
        offerContext(
            entry,
            page,
            reason,
            goal,
            keptCount,
            keptAmount,
            turnedOn,
            offer,
            pricesUnavailable,
            firstYearGoneYet,
            cardTrialUsed,
            selected,
            alertsOn,
            checkoutError,
            { pricesLoadAttempt++ },
            { option -> onSelect(option) },
            { _, _ -> },
            startPayment,
            goTo,
            onTurnOnAlerts,
            onDismiss,
            onSignIn,
            onUsePhone,
        ),
        scroll,
    )
}
