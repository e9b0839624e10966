/*
 * A single composable drives the upgrade flow, switching between the buy pages, email sign-in and
 * linking from a phone, and it records when the screen was viewed and when it was closed.
 * UnlockScreen keeps the mode, the open page and the selected option in remembered state. It
 * passes them, with their setters, to BuyPremium, and returns to Buy when sign-in or linking is
 * backed out of. Stats are recorded once when the screen enters composition and once when it
 * leaves, unless storeShot is set. The source of the first record reads a value stashed on Stats
 * and then clears it, so each stashed value is used only once.
 */
package com.telvovia.desktop.license

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.telvovia.desktop.checkout.CheckoutLauncher
import com.telvovia.desktop.support.Stats
import com.telvovia.domain.UsageStats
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.checkout.CheckoutBrowserScreen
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
import com.telvovia.domain.UpgradeOffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TextButton
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.telvovia.desktop.generated.resources.premium_finish_in_browser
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
import kotlinx.coroutines.launch
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import com.telvovia.desktop.generated.resources.premium_unlock_type_code_body
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import com.telvovia.desktop.generated.resources.premium_code_expired
import com.telvovia.desktop.generated.resources.premium_something_went_wrong
import com.telvovia.desktop.generated.resources.premium_try_again
import com.telvovia.desktop.generated.resources.premium_unlock_with_phone_body
import com.telvovia.desktop.generated.resources.premium_unlock_with_your_phone

@Composable
fun UnlockScreen(
    client: LicenseClient,
    account: AccountClient,
    onLinked: () -> Unit,
    onDismiss: () -> Unit,
    /** Called after a purchase. Defaults to [onLinked]. */
    onPurchased: () -> Unit = onLinked,
    /** How the upgrade was reached — picks the opening page (see [OfferEntry]). */
    entry: OfferEntry = OfferEntry.TAPPED,
    /** Which locked feature brought the user here; GENERAL for a voluntary upgrade. */
    reason: UpgradeReason = UpgradeReason.GENERAL,
    /** Shooting the Store screenshots: no view stats are recorded. */
    storeShot: Boolean = false,
    /** The user's own stated goal, or null if never set. */
    goal: UnlockGoal? = null,
    /** How many files the user has kept so far. */
    keptCount: Int = 0,
    /** The amount kept, already formatted by the caller. */
    keptAmount: String? = "",
    /** The optional features the user already switched on. */
    turnedOn: List<TrialFeature> = emptyList(),
    /** The first-year offer has ended for this person. */
    firstYearOfferEnded: Boolean = false,
    /** The card trial has already been started on this machine. */
    cardTrialUsed: Boolean = false,
    /** The expiry alert is on. */
    alertsOn: Boolean = false,
    onTrialCardShown: () -> Unit = {},
    onCardTrialStarted: () -> Unit = {},
    /** Turns on the expiry alert. */
    onTurnOnAlerts: () -> Unit = {},
    /** Scroll to the end of the page once it is laid out. */
    scrollToEnd: Boolean = false,
    /** Page to open on instead of the one [entry] picks. */
    startPage: OfferPage? = null,
    /** How checkout is launched; defaults to [CheckoutLauncher.default]. */
    checkout: CheckoutLauncher = remember { CheckoutLauncher.default() },
) {
    // Kept across recompositions, but every new composition of the screen starts at Buy; the
    // SignIn and Link back callbacks both return here.
    var mode by remember { mutableStateOf(Mode.Buy) }
    val scroll = androidx.compose.foundation.rememberScrollState()
    if (scrollToEnd) {
        // Scroll only once the layout knows its length; re-run when that length changes.
        // Keyed on maxValue, which is 0 before layout, so nothing scrolls then; once the content
        // measures longer than the viewport, say to 1200, the effect restarts and scrolls to 1200.
        // The guard also skips content that fits.
        androidx.compose.runtime.LaunchedEffect(scroll.maxValue) { if (scroll.maxValue > 0) scroll.scrollTo(scroll.maxValue) }
    }
    // Fixed at the first composition, so the close record's "ms" is the time since the screen
    // first appeared.
    val shownAt = remember { System.currentTimeMillis() }
    if (!storeShot) {
        // Keyed on Unit: it runs once per composition of the screen, and later changes to entry or
        // reason do not record again.
        LaunchedEffect(Unit) {
            // The source stashed by whoever opened this screen, else one derived from the entry.
            val source = Stats.nextPaywallSource ?: when {
                entry == OfferEntry.FIRST_TIME -> "onboarding"
                reason == UpgradeReason.GENERAL -> "settings"
                else -> "locked_feature"
            }
            // Cleared so that a later opening with nothing stashed derives its own source instead
            // of reusing this one.
            Stats.nextPaywallSource = null
            if (entry == OfferEntry.FIRST_TIME) Stats.record("onboarding_step_viewed",
                mapOf("step" to "6", "step_name" to "upgrade"))
            Stats.record("upgrade_viewed",
                mapOf("source" to UsageStats.upgradeSourceName(source)))
            // Only reasons with a non-null stat log a tap; it is recorded after the view records.
            reason.stat?.let { Stats.record("locked_feature_tapped", mapOf("feature" to it)) }
        }
        DisposableEffect(Unit) { onDispose {
            // Runs when the screen leaves composition; "scrolled" reads the shared scroll offset
            // at that moment and is true for any offset above 0.
            Stats.record("upgrade_shown_and_closed", mapOf(
                "ms" to (System.currentTimeMillis() - shownAt).toString(),
                "scrolled" to (scroll.value > 0).toString(),
            ))
        } }
    }
    // Which page to open on: `startPage` if given, otherwise the entry decides ([firstPage]).
    var page by remember { mutableStateOf(startPage ?: firstPage(entry)) }
    // The KTD_SELECT override is switched off: the filter never lets it through.
    var selected by remember { mutableStateOf(
        System.getenv("KTD_SELECT")?.takeIf { false }
            ?.let { runCatching { OfferOption.valueOf(it) }.getOrDefault(OfferOption.PAY_NOW) }
            ?: OfferOption.PAY_NOW
    ) }
    when (mode) {
        // Picking a page resets the option to PAY_NOW, so a choice made on one page never carries
        // over to another.
        Mode.Buy -> BuyPremium(
            client = client,
            account = account,
            onPurchased = onPurchased,
            checkout = checkout,
            entry = entry,
            page = page,
            goTo = { page = it; selected = OfferOption.PAY_NOW },
            selected = selected,
            onSelect = { selected = it },
            reason = reason,
            storeShot = storeShot,
            goal = goal,
            keptCount = keptCount,
            keptAmount = keptAmount,
            turnedOn = turnedOn,
            firstYearOfferEnded = firstYearOfferEnded,
            cardTrialUsed = cardTrialUsed,
            alertsOn = alertsOn,
            onTrialCardShown = onTrialCardShown,
            onCardTrialStarted = onCardTrialStarted,
            onTurnOnAlerts = onTurnOnAlerts,
            scroll = scroll,
            onLinked = onLinked,
            onDismiss = onDismiss,
            onSignIn = { mode = Mode.SignIn },
            onUsePhone = { mode = Mode.Link },
        )
        // Backing out returns to Buy with page and option unchanged, since they are remembered
        // outside the mode switch.
        Mode.SignIn -> SignInWithEmail(account, onLinked) { mode = Mode.Buy }
        Mode.Link -> LinkFromPhone(client, onLinked) { mode = Mode.Buy }
    }
}

/** The page an entry opens on. */
private fun firstPage(entry: OfferEntry): OfferPage = when (entry) {
    // Each entry has its own opening page; startPage overrides this mapping.
    OfferEntry.FIRST_TIME -> OfferPage.OFFER
    OfferEntry.DAY3 -> OfferPage.DAY3
    OfferEntry.TAPPED -> OfferPage.TAPPED
}

/** The stats name of an option; [save25] picks the annual discount variant. */
private fun stat(option: OfferOption, save25: Boolean): String = when (option) {
    // save25 only changes the PAY_NOW name; the other options ignore it.
    OfferOption.PAY_NOW -> if (save25) "annual_25" else "annual_20"
    OfferOption.TRIAL -> "annual_trial"
    OfferOption.LIFETIME -> "lifetime"
    OfferOption.MONTHLY -> "monthly"
}

/*
 * Runs the premium purchase flow: it loads live prices, starts a hosted checkout for the chosen
 * plan, shows the payment in a window or a browser, and polls a claim code until the payment links
 * or expires. All state lives in remembered variables, and effects keyed on them hand off to each
 * other. startPayment sets working, the checkout effect fills in paying and linking and bumps
 * openAttempt, the open effect loads the page, and the non-null linking starts the poll. Each
 * render branch returns early, in this order: store shot, thank-you, loading, browser, waiting,
 * offer page. The effects sit above every return, so they keep running whichever branch shows.
 */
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
        prices = withContext(Dispatchers.IO) { fetchPlanPrices(client) }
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
                withContext(Dispatchers.IO) { client.pollAnswer(code) }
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
        val bearer = withContext(Dispatchers.IO) { bearerToken(account) }
        // A null bearer means the checkout was started without a signed-in account.
        startedSigned = bearer != null
        val result = withContext(Dispatchers.IO) {
            startCheckoutFor(
                client, plan, currency, bearer, mutableStateOf(startedFirstYear),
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
                    withContext(Dispatchers.IO) { finishCheckout(client, sid, code) }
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
        PurchaseThankYou(
            firstName,
            signedInEmail,
            paymentSession,
            onLinked,
            paidWith,
            attach = {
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
                        attachPurchase(mutableStateOf(purchaseSessionId), account, mutableStateOf(purchaseCode))
                    }
                }
            },
            sendEmail = { address ->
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
        // The reload tap is forwarded to the session; with no session it does nothing.
        CheckoutLoadingScreen(loadPhase, { paymentSession?.reloadTapped() })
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

/*
 * Packs the unlock offer's state and callbacks into one OfferContext, and checks whether a paid
 * option was the card trial. The private composable passes most arguments through unchanged. It
 * derives the headline from the goal, kept count and kept amount via defaultOfferHeadline, and
 * leaves goalName and goalPhoto null when no goal is given.
 */
/**
 * Gathers the offer state and its callbacks into one [OfferContext], with the default headline
 * built from the goal and what has been kept so far.
 */
@Composable
private fun offerContext(
    entry: OfferEntry,
    page: OfferPage,
    reason: UpgradeReason,
    goal: UnlockGoal?,
    keptCount: Int,
    keptAmount: String?,
    turnedOn: List<TrialFeature>,
    prices: OfferPrices?,
    pricesFailed: Boolean,
    firstYearEnded: Boolean,
    cardTrialUsed: Boolean,
    selected: OfferOption,
    alertsOn: Boolean,
    message: String?,
    onRetryPrices: () -> Unit,
    onSelect: (OfferOption) -> Unit,
    onAction: (action: String, option: OfferOption?) -> Unit,
    onBuy: (OfferOption, Boolean) -> Unit,
    onGoTo: (OfferPage) -> Unit,
    onTurnOnAlerts: () -> Unit,
    onClose: () -> Unit,
    onSignIn: () -> Unit,
    onUsePhone: () -> Unit,
): OfferContext = OfferContext(
    entry = entry,
    page = page,
    reason = reason,
    title = defaultOfferHeadline(goal, keptCount, keptAmount.orEmpty()),
    goalName = goal?.name,
    photo = goal?.photo,
    turnedOn = turnedOn,
    prices = prices,
    pricesFailed = pricesFailed,
    firstYearEnded = firstYearEnded,
    cardTrialUsed = cardTrialUsed,
    selected = selected,
    alertsOn = alertsOn,
    message = message,
    onRetryPrices = onRetryPrices,
    onSelect = onSelect,
    onAction = onAction,
    onBuy = onBuy,
    onGoTo = onGoTo,
    onTurnOnAlerts = onTurnOnAlerts,
    onClose = onClose,
    onSignIn = onSignIn,
    onUsePhone = onUsePhone,
)

/**
 * True only when paidOption is exactly OfferOption.TRIAL. A null option, or any other option,
 * gives false, so an unknown purchase never counts as a confirmed card trial.
 */
fun cardTrialConfirmed(paidOption: OfferOption?): Boolean = paidOption == OfferOption.TRIAL

/*
 * Lets the user sign in to link a subscription, either through a browser sign-in with one of four
 * providers or by email, and calls onLinked once a linked subscription is reported. Three
 * remembered states drive the screen: pending switches between the sign-in choices and a
 * PendingSignInPanel that finishes a sign-in already under way, browserBusy blocks a second
 * browser flow while one is being prepared, and message holds the status line. Provider clicks run
 * signInWithOAuthInBrowser in the composition's coroutine scope and map each OAuthPreparation
 * result back onto those states. The back button is shown in both modes and calls onBack.
 */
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
                val signInInBrowser: suspend () -> String? = remember(account, signedInPageText, signInUnfinishedPageText, timedOutMessage, offlineMessage) {
                    suspend {
                        signInWithPasskeyInBrowser(
                            account = account,
                            signedInPageText = signedInPageText,
                            unfinishedPageText = signInUnfinishedPageText,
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
                    onUsePasskey = signInInBrowser,
                    onSignedIn = remember(onLinked, noSubscriptionMessage) {
                        { linked: Boolean ->
                            pending = false
                            // A false result means the sign-in worked but no subscription is
                            // attached. For example, linked = false leaves the screen on the
                            // choices with noSubscriptionMessage shown.
                            if (linked) onLinked() else message = noSubscriptionMessage
                        }
                    },
                    onEnded = remember {
                        { text: String? ->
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

/*
 * Renders an unlock code as large monospace text on a rounded, padded surface panel, then a
 * centred localized body string in the softer ink colour. The function emits the panel and the
 * text as two sibling children with no container of its own, so the caller's enclosing Column or
 * Row decides how they are arranged.
 */
// Draws the unlock code in a rounded surface, followed by its body text.
@Composable
fun PhoneCodeBlock(code: String) {
    // The panel that holds the code.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Theme.surface)
            .padding(horizontal = 28.dp, vertical = 18.dp),
    ) {
        // The code string is shown exactly as passed, with no grouping or trimming. If it is
        // empty, the panel still appears at its 28 by 18 dp padding.
        Text(
            code,
            color = Theme.ink,
            fontSize = 34.sp,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.SemiBold,
        )
    }
    // The centred body text below the code panel.
    Text(
        stringResource(Res.string.premium_unlock_type_code_body),
        color = Theme.inkSoft,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
    )
}

/*
 * Shows the screen for unlocking premium with a phone: it asks LicenseClient for a link code,
 * shows the code, and polls until the phone links it or the code runs out. One LaunchedEffect does
 * the network work, and the render reads its results from four remembered states. The spinner
 * shows first, then the code, and otherwise a message with a retry button. Retry changes the
 * effect's key, and that starts the whole flow again. Back to plans is shown in every state.
 */
// Starts a phone link, shows its code and polls every two seconds until it is
// linked or the code expires. Each retry bumps `attempt` to restart the flow.
@Composable
private fun LinkFromPhone(client: LicenseClient, onLinked: () -> Unit, onBack: () -> Unit) {
    // Non-null only while a live code should be displayed; it is cleared on any expiry so the
    // render falls through to the message branch.
    var code by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Starts true so the first frame shows the spinner before the effect has run.
    var working by remember { mutableStateOf(true) }
    // Key of the LaunchedEffect below; changing it cancels any running coroutine and launches a
    // fresh one.
    var attempt by remember { mutableStateOf(0) }
    // Resolved here because stringResource is composable and cannot be called from inside the
    // coroutine.
    val codeExpiredMessage = stringResource(Res.string.premium_code_expired)
    LaunchedEffect(attempt) {
        // Resets all three states so a retry goes back to the spinner without a stale code or
        // message.
        working = true
        message = null
        code = null
        // The blocking call runs on the IO dispatcher, and the coroutine resumes afterwards to
        // update state.
        val started = withContext(Dispatchers.IO) { client.startLink() }
        when (started) {
            is LicenseClient.StartResult.Failed -> {
                // With working false and code still null, the render shows this failure message
                // and the Try again button.
                working = false
                message = started.message
                return@LaunchedEffect
            }
            is LicenseClient.StartResult.Ready -> {
                code = started.code
                working = false
                // Converts seconds to nanoseconds, so expiresInSeconds of 300 gives a deadline
                // 300,000,000,000 ns ahead, which allows roughly 150 polls at two-second spacing.
                val deadline = System.nanoTime() + started.expiresInSeconds * 1_000_000_000L
                // System.nanoTime is monotonic, so changes to the wall clock cannot stretch or cut
                // the window.
                while (System.nanoTime() < deadline) {
                    // Waits before each poll, so the first check comes two seconds after the code
                    // appears.
                    delay(2_000)
                    val result = withContext(Dispatchers.IO) { pollLink(client, started) }
                    // Only Linked and Expired end the loop; any other result polls again until the
                    // deadline.
                    when (result) {
                        LicenseClient.PollResult.Linked -> {
                            // Control passes to the caller, and the return stops any further
                            // polling.
                            onLinked()
                            return@LaunchedEffect
                        }
                        LicenseClient.PollResult.Expired -> {
                            message = codeExpiredMessage
                            code = null
                            return@LaunchedEffect
                        }
                        else -> Unit // keep polling
                    }
                }
                // The local deadline passed without the server reporting expiry, and the screen
                // shows it the same way.
                message = codeExpiredMessage
                code = null
            }
        }
    }

    Box(Modifier.fillMaxSize().background(Theme.background), contentAlignment = Alignment.Center) {
        Column(
            modifier =
                Modifier.verticalScroll(rememberScrollState()).widthIn(max = 520.dp).padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(Res.string.premium_unlock_with_your_phone),
                color = Theme.ink,
                fontSize = 26.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Serif,
            )
            Text(
                text = stringResource(Res.string.premium_unlock_with_phone_body),
                color = Theme.inkSoft,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
            // Order matters: the spinner wins over a code, and a code wins over the message.
            when {
                working -> CircularProgressIndicator(color = Theme.accent)
                // The non-null assertion is needed because a delegated var cannot be smart-cast
                // after the null check.
                code != null -> PhoneCodeBlock(code!!)
                else -> {
                    // Falls back to generic text when no message was set.
                    Text(
                        text = message ?: stringResource(Res.string.premium_something_went_wrong),
                        color = Theme.inkSoft,
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                    )
                    // Incrementing attempt is all a retry needs, since the effect is keyed on it.
                    val onTry = tracked("upgrade", "try_again") { attempt++ }
                    Button(
                        onClick = onTry,
                        modifier = Modifier.defaultMinSize(minHeight = 44.dp),
                        colors =
                            ButtonDefaults.buttonColors(
                                containerColor = Theme.accent,
                                contentColor = Theme.onAccent,
                            ),
                    ) {
                        Text(stringResource(Res.string.premium_try_again))
                    }
                }
            }
            // Adds 4 dp on top of the column's 14 dp spacing before the back link.
            Box(Modifier.height(4.dp))
            val onBackClick = tracked("upgrade", "back_to_plans", onClick = onBack)
            TextButton(
                onClick = onBackClick,
                modifier = Modifier.defaultMinSize(minHeight = 44.dp),
            ) { Text(stringResource(Res.string.premium_back_to_plans), color = Theme.inkSoft) }
        }
    }
}

/** How a browser sign-in started from the unlock screen went. */
internal sealed interface OAuthPreparation {
    /** The sign-in waits for approval elsewhere: the pending panel finishes it. */
    data object Started : OAuthPreparation
    /** Signed in, and the account has a subscription. */
    data object Linked : OAuthPreparation
    /** Signed in, but the account has no subscription. */
    data object NoSubscription : OAuthPreparation
    /** It ended without a sign-in; [message] says why. */
    data class Failed(val message: String) : OAuthPreparation
}

/** Runs the browser sign-in with [provider] off the UI thread and says how it went. */
internal suspend fun signInWithOAuthInBrowser(
    account: AccountClient,
    provider: String,
    signedInPageText: String,
    signInUnfinishedPageText: String,
    timedOutMessage: String,
    offlineMessage: String,
): OAuthPreparation =
    when (val outcome = withContext(Dispatchers.IO) { signInOutcome(account, provider, signedInPageText, signInUnfinishedPageText) }) {
        is BrowserSignIn.Outcome.Refused -> OAuthPreparation.Failed(outcome.message)
        BrowserSignIn.Outcome.TimedOut -> OAuthPreparation.Failed(timedOutMessage)
        is BrowserSignIn.Outcome.Finished -> when (val result = outcome.result) {
            is AccountClient.SignInResult.SignedIn ->
                if (result.hasAccess) OAuthPreparation.Linked else OAuthPreparation.NoSubscription
            is AccountClient.SignInResult.Pending -> OAuthPreparation.Started
            is AccountClient.SignInResult.Refused -> OAuthPreparation.Failed(result.message)
            AccountClient.SignInResult.Offline -> OAuthPreparation.Failed(offlineMessage)
        }
    }
