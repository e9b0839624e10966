/*
 * Shows the app's settings as one scrolling column of sections, and manages the currency choice
 * inline. Most sections are separate composables, spaced 28 dp apart and given the model,
 * coordinator or callbacks they need. A currency click either saves the choice at once or parks it
 * in a pending change, which then opens a confirmation dialog. The Help section can swap the whole
 * screen for the sync page. Currency and What's New choices are kept in local state and also
 * written to their stores, so both stay in step.
 */
package com.telvovia.desktop.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.ledgersync.LedgerSyncCoordinator
import com.telvovia.desktop.ledgersync.SyncSettingsSection
import com.telvovia.desktop.license.AccountClient
import com.telvovia.desktop.license.AccountSettingsSection
import com.telvovia.desktop.lock.LockSettingsSection
import com.telvovia.desktop.support.AppLockGate
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.CurrencyPreferenceStore
import com.telvovia.desktop.support.LanguagePreference
import com.telvovia.desktop.support.ReviewActions
import com.telvovia.desktop.support.ReviewVia
import com.telvovia.desktop.support.WebsiteLink
import com.telvovia.desktop.support.WhatsNewPreferenceStore
import com.telvovia.desktop.support.readingWidth
import com.telvovia.desktop.support.SupportedCurrency
import java.awt.Desktop
import java.net.URI

/**
 * The settings screen: rate, share, feedback and website rows, countdown, weekly recap, confetti, about you, currency choice, app lock,
 * sync, account, text size, menu bar icon, desktop widget, help and usage-stats sections, in one
 * scrolling column.
 */
@Composable
fun SettingsScreen(
    appModel: AppModel,
    lockGate: AppLockGate,
    onOpenPaywall: () -> Unit,
    syncCoordinator: LedgerSyncCoordinator,
    account: AccountClient,
    onAccountChanged: () -> Unit,
    scrollBottom: Boolean = false,
    onOpenWhatsNew: () -> Unit = {},
    onOpenWelcomeGuide: () -> Unit = {},
    widgetShowing: Boolean = false,
    onWidgetShowingChange: (Boolean) -> Unit = {},
    currentLanguage: LanguagePreference = LanguagePreference.SYSTEM,
    onLanguageChange: (LanguagePreference) -> Unit = {},
    onReportProblem: () -> Unit = {},
    onRequestFeature: () -> Unit = {},
    onOpenRecurring: () -> Unit = {},
    onSendFeedback: () -> Unit = {},
) {
    // The store is remembered, so it and the values read from it at first composition survive
    // recomposition. Currency changes made here go through it.
    val store = remember { CurrencyPreferenceStore() }
    val scrollState = rememberScrollState()
    // Keyed on the flag, so it runs again each time the flag changes. It only jumps to the end
    // when the flag is true.
    LaunchedEffect(scrollBottom) {
        if (scrollBottom) scrollState.scrollTo(scrollState.maxValue)
    }
    // Read from the store once; after that it changes only through a row click or the dialog's
    // confirm or failure path.
    var selected by remember { mutableStateOf(store.load()) }
    var pending by remember { mutableStateOf<PendingCurrencyChange?>(null) }
    val whatsNewStore = remember { WhatsNewPreferenceStore() }
    // Holds the inverse of the store's disabled flag; the Help toggle below updates both together.
    var whatsNewOn by remember { mutableStateOf(!whatsNewStore.disabled) }
    // Help's Sync row opens the sync page in place of the settings; its set-up tab holds this device's sync.
    var showingSyncPage by remember { mutableStateOf(false) }
    // Returning early skips the settings column and any pending dialog while the sync page is up.
    // The state remembered above stays in place, so going back restores it.
    if (showingSyncPage) {
        SyncPage(onBack = { showingSyncPage = false }) { SyncSettingsSection(appModel, syncCoordinator, onOpenPaywall) }
        return
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .readingWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Opening the review link in the desktop browser is wrapped in runCatching, so a
            // browser failure is swallowed rather than thrown out of the click.
            SettingsTopRows(
                onRate = { ReviewActions.rate(ReviewVia.SETTINGS, { runCatching { Desktop.getDesktop().browse(URI(WebsiteLink.review())) } }) },
                onSendFeedback = onSendFeedback,
            )
            // The same 28 dp spacer separates every pair of sections down to the usage stats.
            Box(Modifier.height(28.dp))
            CountdownSettingsSection(appModel.isPremium)
            Box(Modifier.height(28.dp))
            WeeklyRecapSettingsSection()
            Box(Modifier.height(28.dp))
            ConfettiOnSkipSettingsSection()
            Box(Modifier.height(28.dp))
            AboutYouSettingsSection()
            Box(Modifier.height(28.dp))

            Text("Currency", color = Theme.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            // One clickable row for each offered code; only the row matching the selected code
            // shows the check mark.
            for (code in SupportedCurrency.offered()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Clicking the currency already chosen does nothing, so no save or
                            // reload happens.
                            if (code == selected) return@clickable
                            // Compares the decimal digits of the stored amounts with the new
                            // currency's minor unit digits; for example, going from 2 to 2 saves
                            // at once, while 2 to 0 needs a confirmation.
                            val from = store.loadDigits()
                            val to = SupportedCurrency.minorUnitDigits(code)
                            if (from == to) {
                                // Same number of decimals changes no stored
                                // amount, so no warning is needed.
                                store.save(code, to)
                                // Every save on this screen is followed by apply, here and in the
                                // dialog.
                                store.apply()
                                selected = code
                                // Reloads the model so amounts already on screen pick up the new
                                // currency.
                                appModel.reloadForCurrencyChange()
                            } else {
                                // Nothing is saved yet; the choice waits in the pending change
                                // until the dialog's Convert button or a dismissal clears it.
                                pending = PendingCurrencyChange(code, from, to)
                            }
                        }
                        .padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(SupportedCurrency.label(code), color = Theme.ink, fontSize = 14.sp)
                    if (code == selected) {
                        Icon(Icons.Filled.Check, contentDescription = "Selected", tint = Theme.accent)
                    }
                }
            }

            Text(
                text =
                    "Amounts are shown in this currency, written the way your region " +
                    "writes numbers. Keep the Diff never converts and never uses an exchange " +
                    "rate: the numbers you typed stay the numbers you typed.",
                modifier = Modifier.padding(top = 12.dp),
                color = Theme.inkSoft,
                style = Theme.smallPrint,
            )

            Box(Modifier.height(28.dp))
            // The same sync section also appears inside the sync page opened from Help.
            LockSettingsSection(appModel, lockGate, onOpenPaywall)
            Box(Modifier.height(28.dp))
            SyncSettingsSection(appModel, syncCoordinator, onOpenPaywall)
            Box(Modifier.height(28.dp))
            AccountSettingsSection(account, onAccountChanged)
            Box(Modifier.height(28.dp))
            TextSizeSettingsSection()
            Box(Modifier.height(28.dp))
            MenuBarIconSettingsSection(appModel.capabilities.allowsMenuBarIconChoice, onOpenPaywall)
            Box(Modifier.height(28.dp))
            DesktopWidgetSettingsSection(widgetShowing, onWidgetShowingChange)
            Box(Modifier.height(28.dp))
            // The What's New toggle writes the local flag and the store's inverted flag in one
            // step, so they cannot drift apart.
            HelpSettingsSection(
                onOpenSync = { showingSyncPage = true },
                onOpenWelcomeGuide = onOpenWelcomeGuide,
                onOpenWhatsNew = onOpenWhatsNew,
                whatsNewOpensAfterUpdates = whatsNewOn,
                onWhatsNewOpensChange = { whatsNewOn = it; whatsNewStore.disabled = !it },
                currentLanguage = currentLanguage,
                onLanguageChange = onLanguageChange,
                onReportProblem = onReportProblem,
                onRequestFeature = onRequestFeature,
                onOpenRecurring = onOpenRecurring,
            )
            Box(Modifier.height(28.dp))
            UsageStatsSettingsSection()
        }
    }

    // Copying the delegated state into a local val lets the null check smart-cast it for the
    // dialog below.
    val change = pending
    if (change != null) {
        // Dismissing or pressing Cancel only clears the pending change, so the store and the
        // selection stay as they were. Convert first saves and selects the new code, then rescales
        // the stored amounts. If rescaling throws, for example on a change from 2 digits to 0, the
        // previous code is saved again with the old digit count of 2 and selected again. The
        // dialog closes either way.
        AlertDialog(
            onDismissRequest = { pending = null },
            title = { Text("Change to ${change.code}?") },
            text = { Text(message(change)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        val previous = selected
                        store.save(change.code, change.to)
                        store.apply()
                        selected = change.code
                        // A failed write leaves the amounts at the old digit count, so the old
                        // currency is put back.
                        runCatching { appModel.rescaleStoredAmounts(change.from, change.to) }
                            .onFailure { store.save(previous, change.from); store.apply(); selected = previous }
                        pending = null
                    },
                ) {
                    Text("Convert")
                }
            },
            dismissButton = {
                TextButton(onClick = { pending = null }) {
                    Text("Cancel")
                }
            },
            containerColor = Theme.background,
        )
    }
}

/**
 * The dialog is opened only when the digit counts differ, so this two-way split covers every case.
 * Fewer digits, as in 2 to 0, gives the text about losing decimals. More digits, as in 0 to 2,
 * gives the text about adding zeros.
 */
private fun message(change: PendingCurrencyChange): String =
    if (change.to < change.from) {
        "${change.code} has no smaller unit than 1, so amounts lose their " +
            "decimals: 12.34 becomes 12. Your totals keep the same whole " +
            "numbers otherwise."
    } else {
        "${change.code} is written with decimals, so 12 becomes 12.00. " +
            "Nothing is converted; the numbers keep their value."
    }
