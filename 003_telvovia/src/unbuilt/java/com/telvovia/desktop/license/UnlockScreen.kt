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
    checkout: CheckoutLauncher? = remember { CheckoutLauncher.default() },
) {
    // Kept across recompositions, but every new composition of the screen starts at Buy; the
    // SignIn and Link back callbacks both return here.
    var mode by remember { mutableStateOf(Mode.Buy) }
    val scroll = androidx.compose.foundation.rememberScrollState()
    if (scrollToEnd) {
        // Scroll only once the layout knows its length; re-run when that length changes.
        val ended = scroll.maxValue
        // Keyed on maxValue, which is 0 before layout, so nothing scrolls then; once the content
        // measures longer than the viewport, say to 1200, the effect restarts and scrolls to 1200.
        // The guard also skips content that fits.
        androidx.compose.runtime.LaunchedEffect(ended) { if (scroll.maxValue > 0) scroll.scrollTo(scroll.maxValue) }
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
            onPageSelected = { page = it; selected = OfferOption.PAY_NOW },
            option = selected,
            onOptionSelected = { selected = it },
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
            onLink = { mode = Mode.Link },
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
