package com.telvovia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import androidx.compose.ui.window.WindowState
import com.telvovia.desktop.adddecision.AddDecisionScreen
import com.telvovia.desktop.adddecision.ModalOverlay
import com.telvovia.desktop.adddecision.PlanSpendScreen
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.app_name
import com.telvovia.desktop.generated.resources.checkin_notification_body
import com.telvovia.desktop.generated.resources.entitlement_lapsed_message
import com.telvovia.desktop.generated.resources.entitlement_lapsed_title
import com.telvovia.desktop.generated.resources.not_now
import com.telvovia.desktop.generated.resources.rating_ask_message
import com.telvovia.desktop.generated.resources.rating_ask_title
import com.telvovia.desktop.generated.resources.rating_ask_yes
import com.telvovia.desktop.generated.resources.update_downloading
import com.telvovia.desktop.generated.resources.update_failed
import com.telvovia.desktop.generated.resources.update_install
import com.telvovia.desktop.generated.resources.update_notification_body
import com.telvovia.desktop.generated.resources.update_prompt_message
import com.telvovia.desktop.generated.resources.update_prompt_title
import com.telvovia.desktop.generated.resources.update_unsupported
import com.telvovia.desktop.generated.resources.weekly_recap_body
import com.telvovia.desktop.generated.resources.weekly_recap_title
import com.telvovia.desktop.goals.GoalsScreen
import com.telvovia.desktop.history.HistoryScreen
import com.telvovia.desktop.home.HomeScreen
import com.telvovia.desktop.ledgersync.LedgerSyncCoordinator
import com.telvovia.desktop.license.AccountClient
import com.telvovia.desktop.license.LicenseClient
import com.telvovia.desktop.license.UnlockScreen
import com.telvovia.desktop.lock.LockGateScreen
import com.telvovia.desktop.milestones.MilestonesScreen
import com.telvovia.desktop.recurring.RecurringDiffsScreen
import com.telvovia.desktop.settings.SettingsScreen
import com.telvovia.desktop.support.AppLockGate
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.AppStorageDirectory
import com.telvovia.desktop.support.CheckInNotifier
import com.telvovia.desktop.support.LanguagePreference
import com.telvovia.desktop.support.LockStore
import com.telvovia.desktop.support.PremiumTestOverride
import com.telvovia.desktop.support.ProblemReporting
import com.telvovia.desktop.support.RatingAsk
import com.telvovia.desktop.support.Walkthrough
import com.telvovia.desktop.support.WalkthroughPreference
import com.telvovia.desktop.support.WhatsNew
import com.telvovia.desktop.support.WhatsNewPreferenceStore
import com.telvovia.desktop.support.WhatsNewRelease
import com.telvovia.desktop.support.contentMaxWidth
import com.telvovia.desktop.update.UpdateBanner
import com.telvovia.desktop.update.UpdateCheckResult
import com.telvovia.desktop.update.defaultUpdateChecker
import com.telvovia.domain.Plan
import com.telvovia.wire.Crash
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

/**
 * The screen to open at launch, or null for a normal launch. It is only read by remember
 * initialisers and effects, so changing it after the first composition reopens nothing.
 */
private var requestedScreen: String? = null

/** The app's root: background effects, dialogs, full-screen sheets and the tabbed main screen. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AppRoot(
    appModel: AppModel,
    windowState: WindowState,
    trayState: TrayState,
    windowVisible: Boolean = true,
    widgetShowing: Boolean,
    onWidgetShowingChange: (Boolean) -> Unit,
    /** The tray asked to log a diff. */
    logADiffRequested: Boolean,
    onLogADiffHandled: () -> Unit,
    /** The tray asked to report a problem. */
    trayReportRequested: Boolean = false,
    onTrayReportHandled: () -> Unit = {},
    /** The tray asked to sync, which reveals the Settings screen or the unlock sheet. */
    traySyncRequested: Boolean = false,
    onTraySyncHandled: () -> Unit = {},
    /** The tray asked for a feature request. */
    trayFeatureRequested: Boolean = false,
    onTrayFeatureHandled: () -> Unit = {},
    selectedTab: Int = when (requestedScreen) {
        "goals", "goaleditor" -> 1; "history" -> 2; "settings", "settings-bottom" -> 3; else -> 0
    },
    onSelectedTabChange: (Int) -> Unit = { _: Int -> },
    currentLanguage: LanguagePreference = LanguagePreference.SYSTEM,
    onLanguageChange: (LanguagePreference) -> Unit = {},
) {
    // Check-in reminders for due plans, sent through the tray.
    val checkInTitle = stringResource(Res.string.app_name)
    val checkInBodyTemplate = stringResource(Res.string.checkin_notification_body)
    // The notifier is rebuilt when the tray or localised strings change, which restarts its run
    // with the new texts.
    val notifier = remember(trayState, checkInTitle, checkInBodyTemplate) {
        CheckInNotifier(
            checkInTitle,
            checkInBodyTemplate,
        ) { title: String, body: String ->
            trayState.sendNotification(Notification(title, body))
        }
    }
    // The lambda lets the notifier read the current plans each time rather than a snapshot.
    LaunchedEffect(notifier) { notifier.run { appModel.plans } }

    // Weekly recap notification through the tray.
    val recapTitle = stringResource(Res.string.weekly_recap_title)
    val recapBody = stringResource(Res.string.weekly_recap_body)
    LaunchedEffect(trayState, recapTitle, recapBody) {
        showWeeklyRecap(appModel, trayState, recapTitle, recapBody)
    }

    // Both clients are created once per composition of the root and keep their state in files
    // under the app storage directory.
    val license = remember { LicenseClient(token = File(AppStorageDirectory.resolve(), "device-token")) }
    val account = remember { AccountClient(File(AppStorageDirectory.resolve(), "account.json")) }
    val syncCoordinator = remember(license, account) {
        LedgerSyncCoordinator(license, account)
    }
    val syncScope = rememberCoroutineScope()
    // Sync runs off the main thread. syncScope is tied to this composable and is cancelled when it
    // leaves composition.
    LaunchedEffect(syncCoordinator) {
        withContext(Dispatchers.IO) { runLedgerSync(syncCoordinator, appModel, syncScope) }
    }

    // Opens straight onto the unlock sheet when launched with the premium screen.
    var showingUnlock by remember { mutableStateOf(requestedScreen == "premium") }
    // The app lock, gated on a live entitlement.
    val lockGate = remember {
        // The lock is set up with the capability held at launch, before the license server
        // answers. A later lapse is handled through noteLapse.
        AppLockGate(LockStore(AppStorageDirectory.resolve())).also {
            it.onLaunch(appModel.capabilities.allowsAppLock)
        }
    }
    var showLapseNotice by remember { mutableStateOf(false) }
    // Minimising counts as going into the background for the lock.
    LaunchedEffect(windowState.isMinimized) {
        // This also runs at first composition, so a window that starts unminimised calls
        // onForeground once at launch.
        if (windowState.isMinimized) lockGate.onBackground() else lockGate.onForeground(appModel.capabilities.allowsAppLock)
    }
    LaunchedEffect(Unit) {
        // Asks the license server once per launch; a lapse of the app lock is noted for the notice.
        val wasAllowed = appModel.capabilities.allowsAppLock
        val answer = withContext(Dispatchers.IO) { checkLicenseAnswer(license, account) }
        if (!PremiumTestOverride.isOn()) appModel.applyLicenseAnswer(answer)
        if (wasAllowed && !appModel.capabilities.allowsAppLock) lockGate.noteLapse()
        showLapseNotice = lockGate.consumeLapseNotice()
    }
    LaunchedEffect(Unit) {
        if (PremiumTestOverride.isOn()) {
            // A failure to set the entitlement is ignored, so the override cannot break launch.
            runCatching { appModel.setEntitlementFromServer(true) }
        }
    }
    LaunchedEffect(Unit) { if (requestedScreen == "lock") lockGate.lockForScreenshot() }
    // Returning here keeps every state and effect below out of composition while locked. A tray
    // request that arrives during the lock stays pending until unlock, and the launch-screen flags
    // below are first read at that point.
    if (lockGate.locked) {
        LockGateScreen(lockGate)
        return
    }
    var showingAddDecision by remember {
        mutableStateOf(requestedScreen == "add" || requestedScreen == "reward")
    }
    LaunchedEffect(logADiffRequested) {
        if (logADiffRequested) {
            showingAddDecision = true
            // The handled callback clears the request, so a repeated tray click is seen as a new
            // change.
            onLogADiffHandled()
        }
    }
    var showingPlanSpend by remember { mutableStateOf(requestedScreen == "plan") }
    // The plan being answered in the sheet, when there is one.
    var answeringPlan by remember { mutableStateOf<Plan?>(null) }
    var showingReport by remember { mutableStateOf(requestedScreen == "report") }
    var showingFeatureRequest by remember { mutableStateOf(requestedScreen == "feature") }
    var showingMilestones by remember { mutableStateOf(requestedScreen == "milestones") }
    var showingWhatsNew by remember { mutableStateOf(false) }
    var showingRecurring by remember { mutableStateOf(requestedScreen == "recurring") }
    LaunchedEffect(traySyncRequested) {
        if (traySyncRequested) {
            // Reveal the Settings tab when sync is available, otherwise the unlock sheet.
            if (appModel.capabilities.allowsCrossDeviceSync) {
                // Tab index 3 is Settings, matching the launch-screen mapping for "settings".
                onSelectedTabChange(3)
            } else {
                showingUnlock = true
            }
            // Resetting the request lets the effect fire again the next time the tray sets it.
            onTraySyncHandled()
        }
    }
    LaunchedEffect(trayReportRequested) {
        if (trayReportRequested) {
            showingReport = true
            onTrayReportHandled()
        }
    }
    LaunchedEffect(trayFeatureRequested) {
        if (trayFeatureRequested) {
            showingFeatureRequest = true
            onTrayFeatureHandled()
        }
    }
    val whatsNewStore = remember { WhatsNewPreferenceStore() }
    var showingWalkthrough by remember {
        mutableStateOf(
            requestedScreen == "walkthrough"
                || (requestedScreen == null && WalkthroughPreference.takeShowOnLaunch()),
        )
    }
    var whatsNewPopup by remember { mutableStateOf<WhatsNewRelease?>(null) }

    // What's new: shown once per version. Under the walkthrough, or on a fresh install with
    // no decisions yet, the newest version is only marked seen.
    LaunchedEffect(Unit) {
        // With no releases, or with the store disabled, nothing is shown or marked seen.
        val newest = WhatsNew.releases(currentLanguage.effectiveTag()).firstOrNull() ?: return@LaunchedEffect
        if (whatsNewStore.disabled) return@LaunchedEffect
        // Order matters here. Under the walkthrough the newest version is marked seen even when
        // "whatsnew" was requested. The fresh-install rule applies only when nothing has been seen
        // and there are no decisions.
        when {
            showingWalkthrough -> whatsNewStore.lastSeenVersion = newest.version
            requestedScreen == "whatsnew" -> whatsNewPopup = newest
            whatsNewStore.lastSeenVersion == null && appModel.decisions.isEmpty() -> whatsNewStore.lastSeenVersion = newest.version
            whatsNewStore.lastSeenVersion != newest.version -> whatsNewPopup = newest
        }
    }
    // A pending crash report to ask about, unless reports are always sent.
    val askingAboutCrash = remember {
        mutableStateOf(
            if (requestedScreen == "crash") {
                Crash("java.lang.IllegalStateException", "Made up for testing",
                    "com.telvovia.desktop.Example.run(Example.kt:1)")
            } else {
                ProblemReporting.crashReports().let { reports ->
                    reports.pending()?.takeUnless { reports.alwaysSend }
                }
            },
        )
    }
    val updateState = remember { mutableStateOf<UpdateCheckResult>(UpdateCheckResult.Disabled) }
    val installStatus = remember { mutableStateOf<String?>(null) }
    val downloadingTemplate = stringResource(Res.string.update_downloading)
    val updateFailedText = stringResource(Res.string.update_failed)
    val updateUnsupportedText = stringResource(Res.string.update_unsupported)
    LaunchedEffect(Unit) {
        // No update checks when launched onto a specific screen.
        if (requestedScreen != null) return@LaunchedEffect
        val checker = defaultUpdateChecker(APP_VERSION)
        while (true) {
            val next = checker.checkForUpdate()
            // A failed check must not turn "new version ready" into "check failed".
            if (next !is UpdateCheckResult.Failed ||
                updateState.value !is UpdateCheckResult.UpdateAvailable) {
                updateState.value = next
            }
            // Disabled is final and ends the loop. Every other result schedules another check
            // after 6 × 3,600,000 ms.
            if (next is UpdateCheckResult.Disabled) break
            // Checks again every six hours.
            delay(21_600_000L)
        }
    }
    val startInstall: (UpdateCheckResult.UpdateAvailable) -> Unit = { available ->
        startUpdateInstall(available, downloadingTemplate, installStatus, updateUnsupportedText, updateFailedText)
    }
    val updateAvailable = updateState.value as? UpdateCheckResult.UpdateAvailable
    // The version whose prompt was dismissed, in memory only.
    val updatePromptDismissedFor = remember { mutableStateOf<String?>(null) }
    val updateTitleTemplate = stringResource(Res.string.update_prompt_title)
    val updateNotificationBody = stringResource(Res.string.update_notification_body)
    // Keyed on the version, so each new version notifies at most once per launch. A change in
    // window visibility alone does not rerun this.
    LaunchedEffect(updateAvailable?.version) {
        if (updateAvailable != null && windowVisible) {
            updateNotification(updateAvailable, trayState, updateTitleTemplate, updateNotificationBody)
        }
    }
    // The prompt stays hidden while an install is in progress and after a dismissal for this
    // version. A newer version brings it back, and so does the next launch.
    if (updateAvailable != null &&
        installStatus.value == null &&
        updatePromptDismissedFor.value != updateAvailable.version
    ) {
        AlertDialog(
            onDismissRequest = { updatePromptDismissedFor.value = updateAvailable.version },
            confirmButton = {
                Button(onClick = {
                    updatePromptDismissedFor.value = updateAvailable.version
                    startInstall(updateAvailable)
                }) {
                    Text(stringResource(Res.string.update_install))
                }
            },
            dismissButton = {
                TextButton(onClick = { updatePromptDismissedFor.value = updateAvailable.version }) {
                    Text(stringResource(Res.string.not_now))
                }
            },
            title = { Text(stringResource(Res.string.update_prompt_title, updateAvailable.version)) },
            text = { Text(stringResource(Res.string.update_prompt_message)) },
            containerColor = Theme.background,
        )
    }
    if (RatingAsk.showing) {
        // Both buttons only close the ask, and nothing is recorded here.
        val close = { RatingAsk.showing = false }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = {
                TextButton(onClick = close) { Text(stringResource(Res.string.rating_ask_yes)) }
            },
            dismissButton = {
                TextButton(onClick = close) { Text(stringResource(Res.string.not_now)) }
            },
            title = { Text(stringResource(Res.string.rating_ask_title)) },
            text = { Text(stringResource(Res.string.rating_ask_message)) },
            containerColor = Theme.background,
        )
    }
    if (showingReport || askingAboutCrash.value != null) {
        val close = {
            // Answering a pending crash clears it so it is not asked about again.
            if (askingAboutCrash.value != null) ProblemReporting.crashReports().clear()
            showingReport = false; askingAboutCrash.value = null
        }
        ModalOverlay(close) {
            ProblemReportScreen(
                appVersion = APP_VERSION,
                crash = askingAboutCrash.value,
                onDone = close,
            )
        }
    }
    if (showingFeatureRequest) {
        val close = { showingFeatureRequest = false }
        ModalOverlay(close) {
            FeatureRequestScreen(appVersion = APP_VERSION, onDone = close)
        }
    }
    if (showLapseNotice) {
        AlertDialog(
            onDismissRequest = { showLapseNotice = false },
            confirmButton = {
                TextButton(onClick = { showLapseNotice = false }) { Text("OK") }
            },
            title = { Text(stringResource(Res.string.entitlement_lapsed_title)) },
            text = { Text(stringResource(Res.string.entitlement_lapsed_message)) },
            containerColor = Theme.background,
        )
    }

    // The full-screen sheets take precedence in this order, and each returns before the tabs. The
    // dialogs and overlays above are composed before these returns, so they still appear over a
    // sheet.
    if (showingWalkthrough) {
        Walkthrough(appModel) { openUnlock: Boolean ->
            showingWalkthrough = false
            if (openUnlock) showingUnlock = true
        }
        return
    }
    if (showingUnlock) {
        UnlockScreen(
            license,
            account,
            {
                showingUnlock = false
                // After a successful unlock the entitlement is set locally. A failure is ignored,
                // and the sheet is already closed.
                runCatching { appModel.setEntitlementFromServer(true) }
            },
            { showingUnlock = false },
        )
        return
    }
    if (showingAddDecision) {
        // The reward kind is preselected only when launched onto "reward".
        AddDecisionScreen(appModel, onUnlockRequested = { showingAddDecision = false; showingUnlock = true }, onDismiss = { showingAddDecision = false }, initialKind = requestedScreen == "reward")
        return
    }
    answeringPlan?.let { plan ->
        AddDecisionScreen(appModel, onUnlockRequested = { answeringPlan = null; showingUnlock = true }, onDismiss = { answeringPlan = null }, answering = plan)
        return
    }
    if (showingPlanSpend) {
        PlanSpendScreen(appModel, onDismiss = { showingPlanSpend = false })
        return
    }
    if (showingRecurring) {
        RecurringDiffsScreen(
            appModel,
            onDismiss = { showingRecurring = false },
            onUnlockRequested = { showingRecurring = false; showingUnlock = true },
        )
        return
    }
    if (showingMilestones) {
        MilestonesScreen(
            appModel,
            onDismiss = { showingMilestones = false },
            onUnlockRequested = { showingMilestones = false; showingUnlock = true },
        )
        return
    }

    Column(Modifier.fillMaxSize()) {
        UpdateBanner(updateState.value, installStatus.value, startInstall)
        // The tab row is centred and capped like the content below it.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            // The cap grows with larger fonts but never shrinks. A font scale of 1.5 gives 1.5 ×
            // contentMaxWidth, while 0.85 leaves it at contentMaxWidth.
            val maxWidth = contentMaxWidth * (LocalDensity.current.fontScale.coerceAtLeast(1f))
            FlowRow(
                Modifier.widthIn(max = maxWidth).fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                AppTabs(selectedTab, onSelectedTabChange, appModel, onUnlockRequested = { showingUnlock = true })
            }
        }
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Any index other than 0 to 2 falls through to Settings.
            when (selectedTab) {
                0 -> HomeScreen(
                    appModel = appModel,
                    onLogSpend = { showingAddDecision = true },
                    onLogReward = { showingPlanSpend = true },
                    onAnswerPlan = { answeringPlan = it },
                )
                1 -> GoalsScreen(appModel, onUnlockRequested = { showingUnlock = true }, initialEditorOpen = requestedScreen == "goaleditor")
                2 -> HistoryScreen(appModel, onUnlockRequested = { showingUnlock = true })
                else -> SettingsScreen(
                    appModel = appModel,
                    lockGate = lockGate,
                    onUnlockRequested = { showingUnlock = true },
                    ledgerSync = syncCoordinator,
                    accountClient = account,
                    onSyncRequested = {
                        syncScope.launch { syncFromSettings(appModel, license, account) }
                    },
                    initialScrollToExports = requestedScreen == "settings-bottom",
                    onReportProblem = { showingReport = true },
                    onRequestFeature = { showingFeatureRequest = true },
                    onOpenMilestones = { showingMilestones = true },
                    onOpenWhatsNew = { showingWhatsNew = true },
                    onOpenRecurring = { showingRecurring = true },
                    widgetShowing = widgetShowing,
                    onWidgetShowingChange = onWidgetShowingChange,
                    currentLanguage = currentLanguage,
                    onLanguageChange = onLanguageChange,
                )
            }
        }
    }

    // The What's new overlays come after the tabs, so they are composed only when no full-screen
    // sheet returned early.
    if (showingWhatsNew) {
        val close = { showingWhatsNew = false }
        ModalOverlay(close) {
            WhatsNewScreen(language = currentLanguage.effectiveTag(), onDone = close)
        }
    }

    whatsNewPopup?.let { release ->
        ModalOverlay({
            whatsNewStore.lastSeenVersion = release.version
            whatsNewPopup = null
        }) {
            WhatsNewScreen(release = release, onDone = {
                whatsNewStore.lastSeenVersion = release.version
                whatsNewPopup = null
            })
        }
    }
}
