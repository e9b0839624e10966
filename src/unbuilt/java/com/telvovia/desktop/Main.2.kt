package com.telvovia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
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
import com.telvovia.desktop.generated.resources.lapse_notice_body
import com.telvovia.desktop.generated.resources.lapse_notice_ok
import com.telvovia.desktop.generated.resources.lapse_notice_title
import com.telvovia.desktop.generated.resources.rating_ask_body
import com.telvovia.desktop.generated.resources.rating_ask_later
import com.telvovia.desktop.generated.resources.rating_ask_rate
import com.telvovia.desktop.generated.resources.rating_ask_title
import com.telvovia.desktop.generated.resources.update_downloading
import com.telvovia.desktop.generated.resources.update_failed
import com.telvovia.desktop.generated.resources.update_install
import com.telvovia.desktop.generated.resources.update_later
import com.telvovia.desktop.generated.resources.update_notification_body
import com.telvovia.desktop.generated.resources.update_prompt_body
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
import com.telvovia.desktop.license.UpgradeReason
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
import com.telvovia.desktop.support.TrayRequest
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

// Screen requested at launch, or null for the normal start.
private var requestedScreen: String? = null

/**
 * Top-level content of the window. Its layout is a chain of early returns, so the order of the
 * `if` blocks below decides which screen wins. First the lock gate, then the walkthrough, welcome
 * guide, add form, plan answer, unlock, plan spend, recurring and milestones, and last the tabbed
 * main surface. Dialogs declared before a return still draw over whichever screen follows. The tab
 * indices are 0 home, 1 goals, 2 history and 3 settings, matching the `selectedTab` default and
 * the `when` further down.
 */
@Composable
private fun AppRoot(
    appModel: AppModel,
    windowState: WindowState,
    trayState: TrayState,
    windowVisible: Boolean = true,
    widgetShowing: Boolean,
    onWidgetShowingChange: (Boolean) -> Unit,
    logADiffRequested: Boolean,
    onLogADiffHandled: () -> Unit,
    // A tray menu item's request. Null once handled.
    trayRequest: TrayRequest? = null,
    onTrayRequestHandled: () -> Unit = {},
    selectedTab: Int = when (requestedScreen) {
        "goaleditor", "goals" -> 1
        "history" -> 2
        "settings", "settings-bottom" -> 3
        else -> 0
    },
    onSelectedTabChange: (Int) -> Unit = {},
    currentLanguage: LanguagePreference = LanguagePreference.SYSTEM,
    onLanguageChange: (LanguagePreference) -> Unit = {},
    onLockSettingsChanged: () -> Unit = {},
) {
    // Check-in reminders go out as OS notifications through the tray.
    val notificationTitle = stringResource(Res.string.app_name)
    val notificationBodyTemplate = stringResource(Res.string.checkin_notification_body)
    val checkInNotifier = remember(trayState, notificationTitle, notificationBodyTemplate) {
        CheckInNotifier(
            appTitle = notificationTitle,
            bodyTemplate = notificationBodyTemplate,
            send = { title, body -> trayState.sendNotification(Notification(title, body)) },
        )
    }
    // Restarts with a new notifier whenever the title or body text changes, such as on a language
    // switch. The plans are read through a lambda rather than passed as a snapshot.
    LaunchedEffect(checkInNotifier) { checkInNotifier.run { appModel.plans } }

    // Weekly recap, sent as a tray notification.
    val recapTitle = stringResource(Res.string.weekly_recap_title)
    val recapBody = stringResource(Res.string.weekly_recap_body)
    LaunchedEffect(trayState, recapTitle, recapBody) {
        appModel.postWeeklyRecap(trayState, recapTitle, recapBody)
    }
    val licenseClient = remember {
        LicenseClient(
            tokenFile = File(AppStorageDirectory.resolve(), "device-token"),
        )
    }
    val accountClient = remember {
        AccountClient(File(AppStorageDirectory.resolve(), "account.json"))
    }
    // Both clients are remembered without keys, so this coordinator lasts for as long as AppRoot
    // stays composed.
    val syncCoordinator = remember(licenseClient, accountClient) {
        LedgerSyncCoordinator(licenseClient, accountClient)
    }
    val scope = rememberCoroutineScope()
    // Background sync driver for desktop.
    LaunchedEffect(syncCoordinator) {
        // The coordinator runs on the IO dispatcher but is handed the composition scope, which is
        // cancelled when AppRoot leaves composition.
        withContext(Dispatchers.IO) { syncCoordinator.start(appModel, scope) }
    }
    // A launch request can open the unlock screen straight away.
    var showingUnlock by remember {
        // Read once; a later change to `requestedScreen` does not reopen the unlock screen.
        mutableStateOf(requestedScreen == "premium")
    }
    // The reason the unlock screen is shown for.
    var unlockReason by remember { mutableStateOf(UpgradeReason.GENERAL) }

    // The app lock gate, set up once at launch with the current capability.
    val lockGate = remember {
        // `onLaunch` sees the capability from before the license check, which may still change it.
        AppLockGate(
            store = LockStore(AppStorageDirectory.resolve()),
        ).also { it.onLaunch(proUnlocked = appModel.capabilities.allowsAppLock) }
    }
    // Tell the caller whenever the lock settings change.
    LaunchedEffect(
        lockGate.lockEnabled,
        lockGate.hasPasscode,
        lockGate.hideWidgetAmounts,
    ) { onLockSettingsChanged() }
    // Whether to show the one-time notice that the app lock lapsed.
    var showLapseNotice by remember { mutableStateOf(false) }
    // Minimizing the window locks the app; restoring it checks the gate again.
    val isMinimized = windowState.isMinimized
    // Reads the live `windowState` value; keying on `isMinimized` reruns this on each minimize or
    // restore.
    LaunchedEffect(isMinimized) {
        if (windowState.isMinimized) {
            lockGate.onBackground()
        } else {
            lockGate.onForeground(proUnlocked = appModel.capabilities.allowsAppLock)
        }
    }
    // Check the license once at launch and apply the answer.
    LaunchedEffect(Unit) {
        // Read before the answer is applied, so a change from allowed to not allowed can be seen
        // afterwards.
        val wasAllowed = appModel.capabilities.allowsAppLock
        val premium = withContext(Dispatchers.IO) { licenseClient.check(accountClient) }
        // While the test override forces Pro, the live answer is not applied.
        if (!PremiumTestOverride.isOn()) {
            appModel.applyLicenseAnswer(premium)
        }
        // A lapse is noted only on a true downgrade within this launch. With the test override on,
        // the answer is never applied, so no lapse is noted here.
        if (wasAllowed && !appModel.capabilities.allowsAppLock) {
            lockGate.noteLapse()
        }
        // Consumed after `noteLapse`, so a lapse found in this check shows its notice in the same
        // launch.
        showLapseNotice = lockGate.consumeLapseNotice()
    }
    // Apply the test premium override, so the Pro UI is reachable without a
    // live entitlement. No-op unless the override is on.
    LaunchedEffect(Unit) {
        if (PremiumTestOverride.isOn()) {
            // A failure to set the entitlement is swallowed, leaving the current entitlement as it
            // was.
            runCatching { appModel.setEntitlementFromServer(true) }
        }
    }
    // A launch request can start on the lock screen.
    LaunchedEffect(Unit) {
        if (requestedScreen == "lock") lockGate.lockForScreenshot()
    }
    // Everything remembered or launched below this return is skipped while locked. Tray requests
    // stay pending, and the update loop and What's new check wait. Re-locking drops that state, so
    // after each unlock it starts over from its initial values, including those read from
    // `requestedScreen`.
    if (lockGate.locked) {
        LockGateScreen(lockGate)
        return
    }
    var showingAddDecision by remember {
        // Launch straight into the Log a diff form, or its reward mode.
        mutableStateOf(requestedScreen == "add" || requestedScreen == "reward")
    }
    // A tray-menu "Log a diff" request opens the same form.
    LaunchedEffect(logADiffRequested) {
        // Reported handled right away, so the flag drops to false and the next request is a fresh
        // false-to-true change.
        if (logADiffRequested) {
            showingAddDecision = true
            onLogADiffHandled()
        }
    }

    var showingPlanSpend by remember {
        mutableStateOf(requestedScreen == "plan")
    }
    // The plan being answered; opens the add-diff form pre-filled with it.
    var answeringPlan by remember { mutableStateOf<Plan?>(null) }
    // The bug-report dialog.
    var showingReport by remember { mutableStateOf(requestedScreen == "report") }
    // The feature-request dialog.
    var showingFeature by remember { mutableStateOf(requestedScreen == "feature") }
    // The Milestones view.
    var showingMilestones by remember { mutableStateOf(requestedScreen == "milestones") }
    // The explicit "What's new" overlay.
    var showingWhatsNew by remember { mutableStateOf(false) }
    // The recurring-diff list.
    var showingRecurring by remember { mutableStateOf(requestedScreen == "recurring") }
    val whatsNewStore = remember { WhatsNewPreferenceStore() }

    // Evaluated once per composition entry. `takeShowOnLaunch` is only called when no launch
    // request was given, because of the short-circuit `&&`.
    var showingWalkthrough by remember {
        // Without a launch request, the walkthrough shows on a first launch,
        // i.e. with no decisions and no goals yet.
        mutableStateOf(
            requestedScreen == "walkthrough" ||
                (
                    requestedScreen == null &&
                        WalkthroughPreference.takeShowOnLaunch(firstLaunch = appModel.decisions.isEmpty() && appModel.goals.isEmpty())
                ),
        )
    }
    var showingWelcomeGuide by remember { mutableStateOf(requestedScreen == "welcomeguide") }
    // Handle a tray menu request, then report it handled.
    LaunchedEffect(trayRequest) {
        // A null request returns without reporting it handled. Each non-null request is reported
        // handled, so the caller can reset it and a repeat of the same request fires again.
        when (trayRequest) {
            null -> return@LaunchedEffect
            TrayRequest.SYNC ->
                if (appModel.capabilities.allowsCrossDeviceSync) {
                    // Tab 3 is Settings.
                    onSelectedTabChange(3)
                } else {
                    unlockReason = UpgradeReason.SYNC
                    showingUnlock = true
                }
            TrayRequest.LOCK ->
                if (appModel.capabilities.allowsAppLock) {
                    onSelectedTabChange(3)
                } else {
                    unlockReason = UpgradeReason.APP_LOCK
                    showingUnlock = true
                }
            TrayRequest.WHATS_NEW -> showingWhatsNew = true
            TrayRequest.LANGUAGE -> onSelectedTabChange(3)
            TrayRequest.WELCOME_GUIDE -> showingWelcomeGuide = true
            TrayRequest.REQUEST_FEATURE -> showingFeature = true
            TrayRequest.REPORT_BUG -> showingReport = true
        }
        onTrayRequestHandled()
    }
    // Whether the unlock screen was opened from the walkthrough.
    var unlockFromWalkthrough by remember { mutableStateOf(false) }
    // The automatic post-update popup, or null when none is owed.
    var whatsNewPopup by remember { mutableStateOf<WhatsNewRelease?>(null) }
    // Runs once per entry with the language current at that moment; a later language change does
    // not rerun it. An empty release list shows nothing.
    LaunchedEffect(Unit) {
        val releases = WhatsNew.releases(currentLanguage.effectiveTag())
        val newest = releases.firstOrNull()
        val lastSeen = whatsNewStore.lastSeenVersion
        if (newest != null && !whatsNewStore.disabled) {
            // Branch order matters: the walkthrough check comes first so its popup never stacks on
            // it. Any version other than the last seen one, older or newer, owes a popup. A
            // matching version owes nothing.
            when {
                // Behind the walkthrough the newest release is marked seen silently.
                showingWalkthrough -> whatsNewStore.lastSeenVersion = newest.version
                requestedScreen == "whatsnew" -> whatsNewPopup = newest
                // A never-used install marks the newest release seen without a popup.
                lastSeen == null && appModel.decisions.isEmpty() -> {
                    whatsNewStore.lastSeenVersion = newest.version
                }
                lastSeen != newest.version -> whatsNewPopup = newest
            }
        }
    }
    // A pending crash report to ask about, unless reports are always sent.
    var askingAboutCrash by remember {
        // The "crash" launch request uses a made-up crash. Otherwise the pending report is asked
        // about only when reports are not sent automatically.
        mutableStateOf<Crash?>(
            if (requestedScreen == "crash") {
                Crash(
                    type = "java.lang.IllegalStateException",
                    messagePreview = "Made up for testing",
                    topFrame = "com.telvovia.desktop.Example.run(Example.kt:1)",
                )
            } else {
                ProblemReporting.crashReports().let { reports ->
                    reports.pending()?.takeUnless { reports.alwaysSend }
                }
            },
        )
    }
    // Stays Disabled until the first check returns, and for good when a launch request skips the
    // checks.
    var updateState by remember { mutableStateOf<UpdateCheckResult>(UpdateCheckResult.Disabled) }
    var installStatus by remember { mutableStateOf<String?>(null) }
    val downloadingStatus = stringResource(Res.string.update_downloading)
    val updateError = stringResource(Res.string.update_failed)
    val unsupportedUpdate = stringResource(Res.string.update_unsupported)

    // Re-check every six hours. A failed check keeps an update already shown;
    // a disabled check ends the loop.
    LaunchedEffect(Unit) {
        // Any launch request turns off update checking for this run.
        if (requestedScreen != null) return@LaunchedEffect
        val checker = defaultUpdateChecker(APP_VERSION)
        while (true) {
            val result = checker.checkForUpdate()
            // Disabled and UpdateAvailable always replace the state. Failed replaces it only when
            // no update is being shown.
            if (!(result is UpdateCheckResult.Failed && updateState is UpdateCheckResult.UpdateAvailable)) {
                updateState = result
            }
            if (result is UpdateCheckResult.Disabled) break
            // 6 h × 60 min × 60 s × 1000 ms = 21,600,000 ms between checks.
            delay(6 * 60 * 60 * 1000L)
        }
    }
    // Shows the downloading text at once. An `installed` of false maps to the unsupported text,
    // and any other value to the failure text.
    val startInstall: (UpdateCheckResult.UpdateAvailable) -> Unit = { available ->
        installStatus = downloadingStatus
        available.install { installed ->
            installStatus = if (installed == false) unsupportedUpdate else updateError
        }
    }
    // Null for every result other than UpdateAvailable.
    val pendingUpdate = updateState as? UpdateCheckResult.UpdateAvailable
    var dismissedUpdateVersion by remember { mutableStateOf<String?>(null) }
    val updateBannerTitle = stringResource(Res.string.update_prompt_title)
    val updateBannerBody = stringResource(Res.string.update_notification_body)
    // Key on the version only: `pendingUpdate` is a fresh object every poll, so
    // keying on it would re-run this on every poll for the same update.
    LaunchedEffect(pendingUpdate?.version) {
        // Only notify when the window is closed; an open window shows the dialog below.
        if (pendingUpdate != null && !windowVisible) {
            trayState.sendNotification(Notification(updateBannerTitle, updateBannerBody))
        }
    }
    // Hidden while an install runs or after this version is dismissed. A newer version compares
    // unequal and shows the dialog again.
    if (pendingUpdate != null && installStatus == null && dismissedUpdateVersion != pendingUpdate.version) {
        AlertDialog(
            onDismissRequest = { dismissedUpdateVersion = pendingUpdate.version },
            confirmButton = {
                TextButton(onClick = {
                    dismissedUpdateVersion = pendingUpdate.version
                    startInstall(pendingUpdate)
                }) { Text(stringResource(Res.string.update_install)) }
            },
            dismissButton = {
                TextButton(onClick = { dismissedUpdateVersion = pendingUpdate.version }) {
                    Text(stringResource(Res.string.update_later))
                }
            },
            title = { Text(stringResource(Res.string.update_prompt_title, pendingUpdate.version)) },
            text = { Text(stringResource(Res.string.update_prompt_body)) },
            containerColor = Theme.background,
        )
    }
    // The rating ask, shown while RatingAsk says so.
    if (RatingAsk.showing) {
        // Both buttons and the outside dismissal only clear `RatingAsk.showing`.
        val close = { RatingAsk.showing = false }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = { TextButton(onClick = close) { Text(stringResource(Res.string.rating_ask_rate)) } },
            dismissButton = { TextButton(onClick = close) { Text(stringResource(Res.string.rating_ask_later)) } },
            title = { Text(stringResource(Res.string.rating_ask_title)) },
            text = { Text(stringResource(Res.string.rating_ask_body)) },
            containerColor = Theme.background,
        )
    }
    // The bug report, opened from Settings or for a pending crash.
    if (showingReport || askingAboutCrash != null) {
        // Closing a crash ask clears the pending crash reports.
        val close = {
            if (askingAboutCrash != null) ProblemReporting.crashReports().clear()
            showingReport = false
            askingAboutCrash = null
        }
        // Closing after a crash ask clears every pending crash report, not just the one shown.
        ModalOverlay(close) {
            ProblemReportScreen(crash = askingAboutCrash, onClose = close)
        }
    }
    if (showingFeature) {
        val close = { showingFeature = false }
        ModalOverlay(close) {
            FeatureRequestScreen(onClose = close)
        }
    }
    // The one-time notice that the app lock lapsed; dismissing it turns it off.
    if (showLapseNotice) {
        AlertDialog(
            onDismissRequest = { showLapseNotice = false },
            confirmButton = {
                TextButton(onClick = { showLapseNotice = false }) {
                    Text(stringResource(Res.string.lapse_notice_ok))
                }
            },
            title = { Text(stringResource(Res.string.lapse_notice_title)) },
            text = { Text(stringResource(Res.string.lapse_notice_body)) },
            containerColor = Theme.background,
        )
    }
    // The first-launch walkthrough. Its close flag asks for the unlock screen.
    if (showingWalkthrough) {
        // Returning here keeps the main surface out of view. The dialogs declared above can still
        // draw over the walkthrough.
        Walkthrough(appModel, lockGate = lockGate) { wantsUnlock ->
            showingWalkthrough = false
            if (wantsUnlock) {
                unlockFromWalkthrough = true
                unlockReason = UpgradeReason.GENERAL
                showingUnlock = true
            }
        }
        return
    }
    // The welcome guide, opened from Settings or the tray.
    if (showingWelcomeGuide) {
        // Passing `true` sets the mode that differs from the first-launch walkthrough.
        Walkthrough(appModel, true, lockGate) { showingWelcomeGuide = false }
        return
    }
    // The unlock screen, reused by every surface that can show it.
    val unlockScreenContent: @Composable () -> Unit = {
        UnlockScreen(
            licenseClient = licenseClient,
            accountClient = accountClient,
            appModel = appModel,
            onBack = {
                showingUnlock = false
                unlockFromWalkthrough = false
            },
            reason = unlockReason,
        )
    }
    // Opens the unlock screen for a gated feature.
    val openUnlock: (UpgradeReason) -> Unit = {
        unlockReason = it
        showingUnlock = true
    }

    // The unlock screen shows on top of the add form, so the form stays open beneath it.
    if (showingAddDecision) {
        // The unlock screen is drawn after the form in the same Box, so it sits on top. Closing it
        // returns to the still-open form.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            AddDecisionScreen(
                appModel = appModel,
                onStartUnlock = openUnlock,
                onClose = { showingAddDecision = false },
                rewardMode = requestedScreen == "reward",
            )
            if (showingUnlock) unlockScreenContent()
        }
        return
    }

    // Answering a plan opens the add form with that plan pre-selected.
    answeringPlan?.let { plan ->
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            AddDecisionScreen(
                appModel = appModel,
                onStartUnlock = openUnlock,
                onClose = { answeringPlan = null },
                preselectedPlan = plan,
            )
            if (showingUnlock) unlockScreenContent()
        }
        return
    }

    // Reached only when no add form or plan answer is open; those draw the unlock screen
    // themselves.
    if (showingUnlock) {
        unlockScreenContent()
        return
    }

    if (showingPlanSpend) {
        PlanSpendScreen(
            appModel = appModel,
            onClose = { showingPlanSpend = false },
        )
        return
    }

    // Its unlock path closes the list first, so backing out of unlock returns to the main surface.
    if (showingRecurring) {
        RecurringDiffsScreen(
            appModel,
            onClose = { showingRecurring = false },
            onStartUnlock = {
                showingRecurring = false
                openUnlock(UpgradeReason.GENERAL)
            },
        )
        return
    }

    if (showingMilestones) {
        MilestonesScreen(
            appModel,
            onClose = { showingMilestones = false },
            onStartUnlock = {
                showingMilestones = false
                openUnlock(UpgradeReason.GENERAL)
            },
        )
        return
    }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The self-update banner stays pinned above the main surface.
        UpdateBanner(updateState, installStatus, onInstall = startInstall)

        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            // The tab row keeps the reading width, widened with the font scale.
            FlowRow(
                modifier = Modifier
                    .widthIn(max = contentMaxWidth * LocalDensity.current.fontScale.coerceAtLeast(1f))
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                TabButtons(
                    selectedTab = selectedTab,
                    onSelectedTabChange = onSelectedTabChange,
                    appModel = appModel,
                    onStartUnlock = openUnlock,
                )
            }
        }
        // Weight gives the tab content all height left under the banner and tab row.
        Box(modifier = Modifier.weight(1f)) {
            when (selectedTab) {
                0 -> HomeScreen(
                    appModel = appModel,
                    onAddDiff = { showingAddDecision = true },
                    onPlanDiff = { showingPlanSpend = true },
                    onAnswerPlan = { answeringPlan = it },
                    onCreateGoal = { openUnlock(UpgradeReason.GENERAL) },
                )
                // The "goaleditor" launch request opens the editor on this tab.
                1 ->
                    GoalsScreen(
                        appModel = appModel,
                        onAddGoal = { openUnlock(UpgradeReason.SECOND_GOAL) },
                        openEditor = requestedScreen == "goaleditor",
                    )
                2 -> HistoryScreen(appModel, onStartUnlock = { openUnlock(UpgradeReason.EXPORT) })
                else -> SettingsScreen(
                    appModel = appModel,
                    lockGate = lockGate,
                    onStartUnlock = openUnlock,
                    syncCoordinator = syncCoordinator,
                    accountClient = accountClient,
                    onSyncNow = { scope.launch { appModel.sync(licenseClient, accountClient) } },
                    scrollToBottom = requestedScreen == "settings-bottom",
                    onReportBug = { showingReport = true },
                    onRequestFeature = { showingFeature = true },
                    onViewMilestones = { showingMilestones = true },
                    onWhatsNew = { showingWhatsNew = true },
                    onWelcomeGuide = { showingWelcomeGuide = true },
                    onManageRecurring = { showingRecurring = true },
                    widgetShowing = widgetShowing,
                    onWidgetShowingChange = onWidgetShowingChange,
                    currentLanguage = currentLanguage,
                    onLanguageChange = onLanguageChange,
                )
            }
        }
    }

    // The explicit "What's new" overlay. Closing it marks nothing seen.
    if (showingWhatsNew) {
        // Declared after the main Column so it draws on top. It is only reachable when no early
        // return was taken above.
        val close = { showingWhatsNew = false }
        ModalOverlay(close) {
            WhatsNewScreen(language = currentLanguage, onClose = close)
        }
    }

    // The automatic post-update popup. Dismissing it records the release as seen.
    whatsNewPopup?.let { release ->
        ModalOverlay(
            onClose = {
                whatsNewStore.lastSeenVersion = release.version
                whatsNewPopup = null
            },
        ) {
            // The popup's own dismissal and the overlay's close both record the release as seen,
            // so either way it does not show again.
            WhatsNewPopupScreen(
                release = release,
                onDismiss = {
                    whatsNewStore.lastSeenVersion = release.version
                    whatsNewPopup = null
                },
            )
        }
    }
}
