/*
 * Starts the desktop app and composes its whole interface. main sets up crash reporting, hands its
 * action to an already running copy or starts listening for later launches, installs the open-URI
 * handler and then starts the Compose application. Top-level mutable states carry requests from
 * the operating system and from later launches into composition. AppRoot runs the background loops
 * (reminders, recap, sync, approvals, license, updates), stacks dialogs and overlays, and lets the
 * first full-screen sheet that is set replace the tabbed column. mainWindow wraps AppRoot in the
 * window, the theme and a font scale taken from the text-size preference, and the MutableState
 * extension properties name each flag passed between them.
 */
package com.telvovia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuScope
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import com.telvovia.desktop.adddecision.AddDecisionScreen
import com.telvovia.desktop.adddecision.ModalOverlay
import com.telvovia.desktop.adddecision.PlanEditScreen
import com.telvovia.desktop.adddecision.PlanSpendScreen
import com.telvovia.desktop.feedback.FeedbackScreen
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.app_name
import com.telvovia.desktop.generated.resources.checkin_notification_body
import com.telvovia.desktop.generated.resources.entitlement_lapsed_message
import com.telvovia.desktop.generated.resources.entitlement_lapsed_title
import com.telvovia.desktop.generated.resources.lapse_notice_ok
import com.telvovia.desktop.generated.resources.not_now
import com.telvovia.desktop.generated.resources.premium_word
import com.telvovia.desktop.generated.resources.rating_ask_message
import com.telvovia.desktop.generated.resources.rating_ask_title
import com.telvovia.desktop.generated.resources.rating_ask_yes
import com.telvovia.desktop.generated.resources.review_prompt_not_now
import com.telvovia.desktop.generated.resources.review_prompt_open
import com.telvovia.desktop.generated.resources.tab_goals
import com.telvovia.desktop.generated.resources.tab_history
import com.telvovia.desktop.generated.resources.tab_settings
import com.telvovia.desktop.generated.resources.tab_this_week
import com.telvovia.desktop.generated.resources.update_downloading
import com.telvovia.desktop.generated.resources.update_failed
import com.telvovia.desktop.generated.resources.update_install
import com.telvovia.desktop.generated.resources.update_notification_body
import com.telvovia.desktop.generated.resources.update_prompt_install
import com.telvovia.desktop.generated.resources.update_prompt_later
import com.telvovia.desktop.generated.resources.update_prompt_message
import com.telvovia.desktop.generated.resources.update_prompt_title
import com.telvovia.desktop.generated.resources.update_unsupported
import com.telvovia.desktop.generated.resources.weekly_recap_body
import com.telvovia.desktop.generated.resources.weekly_recap_title
import com.telvovia.desktop.generated.resources.window_title
import com.telvovia.desktop.generated.resources.feedback_intro_ask
import com.telvovia.desktop.generated.resources.feedback_title
import com.telvovia.desktop.generated.resources.sync_approval_body
import com.telvovia.desktop.generated.resources.sync_approval_body_unnamed
import com.telvovia.desktop.generated.resources.sync_approval_signin_body
import com.telvovia.desktop.generated.resources.sync_approval_signin_body_unnamed
import com.telvovia.desktop.generated.resources.sync_approval_title
import com.telvovia.desktop.ledgersync.KeyApprovalDialog
import com.telvovia.desktop.ledgersync.SyncApprovals
import com.telvovia.desktop.support.DesktopPush
import com.telvovia.desktop.support.DesktopPushScheduler
import com.telvovia.desktop.support.Stats
import com.telvovia.desktop.goals.GoalsScreen
import com.telvovia.desktop.history.HistoryScreen
import com.telvovia.desktop.home.DiffDetailHost
import com.telvovia.desktop.home.HomeScreen
import com.telvovia.desktop.ledgersync.LedgerSyncCoordinator
import com.telvovia.desktop.license.AccountClient
import com.telvovia.desktop.license.LicenseClient
import com.telvovia.desktop.license.UnlockScreen
import com.telvovia.desktop.license.UpgradeReason
import com.telvovia.desktop.lock.LockGateScreen
import com.telvovia.desktop.milestones.MilestonesScreen
import com.telvovia.desktop.recurring.RecurringDiffsScreen
import com.telvovia.desktop.settings.ProblemReportForm
import com.telvovia.desktop.settings.SettingsScreen
import com.telvovia.desktop.settings.WhatsNewDialog
import com.telvovia.desktop.settings.WhatsNewScreen
import com.telvovia.desktop.support.AppLockGate
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.AppStorageDirectory
import com.telvovia.desktop.support.CheckInNotifier
import com.telvovia.desktop.support.DesktopWidgetStore
import com.telvovia.desktop.support.FeedbackPromptStore
import com.telvovia.desktop.support.LanguagePreference
import com.telvovia.desktop.support.LanguagePreferenceStore
import com.telvovia.desktop.support.LockStore
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.PremiumTestOverride
import com.telvovia.desktop.support.ProblemReporting
import com.telvovia.desktop.support.QuickKey
import com.telvovia.desktop.support.RatingAsk
import com.telvovia.desktop.support.SingleInstance
import com.telvovia.desktop.support.TextSizePreference
import com.telvovia.desktop.support.TrayMenuEntry
import com.telvovia.desktop.support.TrayRequest
import com.telvovia.desktop.support.Walkthrough
import com.telvovia.desktop.support.WalkthroughPreference
import com.telvovia.desktop.support.WebsiteLink
import com.telvovia.desktop.support.WhatsNew
import com.telvovia.desktop.support.WhatsNewPreferenceStore
import com.telvovia.desktop.support.WhatsNewRelease
import com.telvovia.desktop.support.WidgetPackageRegistration
import com.telvovia.desktop.support.contentMaxWidth
import com.telvovia.desktop.update.UpdateBanner
import com.telvovia.desktop.update.UpdateCheckResult
import com.telvovia.desktop.update.UpdateInstallStatus
import com.telvovia.desktop.update.Version
import com.telvovia.desktop.update.defaultUpdateChecker
import com.telvovia.desktop.update.installUpdate
import com.telvovia.domain.Plan
import com.telvovia.wire.Crash
import com.telvovia.wire.ProblemReport
import java.awt.Desktop
import java.io.File
import java.net.URI
import java.util.Locale
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

/**
 * Names a screen to open at launch; AppRoot compares it with fixed strings such as "goals",
 * "premium", "add" and "crash". Any non-null value also stops update checks, and only a null value
 * lets the walkthrough open on its own.
 */
internal var requestedScreen: String? = null

/** How long the app goes between checks for a new release. */
const val UPDATE_RECHECK_MILLIS = 6L * 60L * 60L * 1000L

/** Set when the operating system asks the running app to open a `log` address. */
internal val logADiffFromUrl = mutableStateOf(false)

// Quick key requested by an opened app URL; null until one arrives.
internal val quickKeyFromUrl = mutableStateOf<QuickKey?>(null)

/** Set when the operating system asks the running app to open the `feedback` address. */
internal val feedbackFromUrl = mutableStateOf(false)

/** The action a later launch handed over (see [SingleInstance]), until it is handled. */
internal val actionFromSecondLaunch = mutableStateOf<String?>(null)

/** The arguments this launch started with. */
internal var launchArgs: Array<String> = emptyArray()

/**
 * Takes open-URI events from the operating system; a `log` host flags [logADiffFromUrl], a
 * `feedback` host [feedbackFromUrl], and a quick key's host [quickKeyFromUrl].
 * Does nothing where the platform does not support it.
 */
private fun installUrlHandler() {
    // Desktop.getDesktop throws where desktop integration is unavailable, so the whole setup is
    // wrapped and any failure is dropped.
    runCatching {
        val desktop = Desktop.getDesktop()
        if (desktop.isSupported(Desktop.Action.APP_OPEN_URI)) {
            // The host is compared without regard to case, and "log" is tested before "feedback".
            // Any other host goes to QuickKey.fromUrlHost; a null result leaves every flag as it
            // was.
            desktop.setOpenURIHandler { event ->
                if (event.uri.host.equals("log", ignoreCase = true)) logADiffFromUrl.value = true
                else if (event.uri.host.equals("feedback", ignoreCase = true)) feedbackFromUrl.value = true
                else QuickKey.fromUrlHost(event.uri.host)?.let { quickKeyFromUrl.value = it }
            }
        }
    }
}

/**
 * Crash reporting, single-instance handoff, URL handling and widget registration all happen before
 * the Compose application starts. A second launch returns before any of that UI work.
 */
fun main(args: Array<String>) {
    // Install crash reporting before anything else runs.
    val crashReports = ProblemReporting.crashReports()
    // Installed first, so failures in the steps below can still be recorded.
    crashReports.install()
    // Send any pending report on a daemon thread so it cannot hold up startup.
    thread(isDaemon = true, name = "crash-report") {
        crashReports.sendSilentlyIfAllowed(ProblemReporting.device(), ProblemReporting.url)
    }
    // A later launch hands its action (a jump-list task, a reminder's link) to the app already
    // running and ends; otherwise this launch listens for later ones and takes its own action.
    val action = SingleInstance.actionFrom(args)
    // True means a running copy took the action, and this process ends without a window.
    if (SingleInstance.forward(AppStorageDirectory.resolve(), action)) return
    // A later launch's action is written to actionFromSecondLaunch, the state the running
    // composition reads.
    SingleInstance.listen(AppStorageDirectory.resolve()) { actionFromSecondLaunch.value = it }
    // Any action from this launch's own arguments other than "show" is queued in the same state a
    // later launch would fill, so both paths are handled alike.
    if (action != "show") actionFromSecondLaunch.value = action
    // Kept in a top-level variable so code outside main can read the arguments after startup.
    launchArgs = args
    installUrlHandler()
    WidgetPackageRegistration.registerInBackground()
    app(args)
}

/**
 * The application's content is appContent, which gets the launch arguments and the application
 * scope.
 */
private fun app(args: Array<String>) = application {
    appContent(args, this)
}

/** The app's root: background effects, dialogs, full-screen sheets and the tabbed main screen. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AppRoot(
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
    /** A tray item, a second launch or a feedback link asked for this; cleared once handled. */
    trayRequest: MutableState<TrayRequest?>,
) {
    // Check-in reminders for due plans, sent through the tray.
    val checkInTitle = stringResource(Res.string.app_name)
    // The notifier is rebuilt whenever the tray or either localized string changes, so reminders
    // follow a language switch.
    val checkInBodyTemplate = stringResource(Res.string.checkin_notification_body)
    val notifier = remember(trayState, checkInTitle, checkInBodyTemplate) {
        CheckInNotifier(
            checkInTitle,
            checkInBodyTemplate,
        ) { title: String, body: String ->
            sendTrayNotification(trayState, title, body)
        }
    }
    // Keyed on the notifier, so rebuilding the notifier cancels this run and starts a new one.
    LaunchedEffect(notifier) { notifier.run { appModel.plans } }

    // Weekly recap notification through the tray.
    val recapTitle = stringResource(Res.string.weekly_recap_title)
    val recapBody = stringResource(Res.string.weekly_recap_body)
    // Changing the tray or the recap strings cancels the running recap and starts it again with
    // the new values.
    LaunchedEffect(trayState, recapTitle, recapBody) {
        runWeeklyRecap(appModel, trayState, recapTitle, recapBody)
    }

    // The license client's token and the account data are files in the app storage directory. They
    // are remembered without keys, so each is built once for AppRoot's time in composition.
    val license = remember { LicenseClient(token = File(AppStorageDirectory.resolve(), "device-token")) }
    val account = remember { AccountClient(File(AppStorageDirectory.resolve(), "account.json")) }
    // Its keys never change, so in practice one coordinator serves the whole session.
    val syncCoordinator = remember(license, account) {
        LedgerSyncCoordinator(license, account)
    }
    // Work launched from dialogs and callbacks runs in this scope, so it is not cancelled by a
    // recomposition. It is cancelled only when AppRoot leaves composition.
    val syncScope = rememberCoroutineScope()
    LaunchedEffect(syncCoordinator) {
        // The sync loop runs on Dispatchers.IO, off the UI thread, and is also given syncScope.
        withContext(Dispatchers.IO) { runLedgerSync(syncCoordinator, appModel, syncScope) }
    }
    // Join and sign-in requests from other devices: a tray notification for each new one, and the
    // approval dialog for the oldest (SyncApprovals), checked every minute.
    val approvalTitle = stringResource(Res.string.sync_approval_title)
    val signInBodyUnnamed = stringResource(Res.string.sync_approval_signin_body_unnamed)
    val approvalBodyUnnamed = stringResource(Res.string.sync_approval_body_unnamed)
    val signInBodyNamed = stringResource(Res.string.sync_approval_signin_body)
    val approvalBodyNamed = stringResource(Res.string.sync_approval_body)
    // Only a new coordinator or a new tray restarts this loop. The strings it uses are the ones
    // from the composition in which it started.
    LaunchedEffect(syncCoordinator, trayState) {
        while (true) {
            approvalCheck(syncCoordinator, signInBodyUnnamed, approvalBodyUnnamed, trayState, approvalTitle,
                signInBodyNamed, approvalBodyNamed)
            // The wait comes after the check, so the first check runs as soon as the effect
            // starts.
            delay(60_000L)
        }
    }
    // Stats.paid follows the premium flag each time the flag changes.
    LaunchedEffect(appModel.isPremium) { Stats.paid = appModel.isPremium }

    // Opens straight onto the unlock sheet when launched with the premium screen.
    val showingUnlockState = remember { mutableStateOf(requestedScreen == "premium") }
    var showingUnlock by showingUnlockState
    // What opened the unlock sheet; back to GENERAL when it closes, so an opening that names none
    // shows the general offer.
    val unlockReason = remember { mutableStateOf(UpgradeReason.GENERAL) }
    // The reason is set before the sheet opens, so UnlockScreen reads the right offer on its first
    // composition.
    val openUnlock = { reason: UpgradeReason -> unlockReason.value = reason; showingUnlock = true }
    val closeUnlock = { showingUnlock = false; unlockReason.value = UpgradeReason.GENERAL }
    // The app lock, gated on a live entitlement.
    val lockGate = remember {
        // The gate learns at creation whether the current entitlement allows the lock.
        AppLockGate(LockStore(AppStorageDirectory.resolve())).also {
            it.onLaunch(appModel.capabilities.allowsAppLock)
        }
    }
    // Set only by the license effect below and cleared by the notice's own button or dismissal.
    val showLapseNoticeState = remember { mutableStateOf(false) }
    var showLapseNotice by showLapseNoticeState
    // Minimising counts as going into the background for the lock.
    LaunchedEffect(windowState.isMinimized) {
        // The effect also runs once at first composition with the window not minimised, so
        // onForeground is called at startup with the current entitlement.
        if (windowState.isMinimized) lockGate.onBackground() else lockGate.onForeground(appModel.capabilities.allowsAppLock)
    }
    LaunchedEffect(Unit) {
        // Asks the license server once per launch; a lapse of the app lock is noted for the notice.
        val wasAllowed = appModel.capabilities.allowsAppLock
        // The network request runs on Dispatchers.IO.
        val answer = withContext(Dispatchers.IO) { fetchLicenseAnswer(license, account) }
        // While the test override is on, the server's answer is not applied, so it cannot undo the
        // forced entitlement set by the next effect.
        if (!PremiumTestOverride.isOn()) appModel.applyLicenseAnswer(answer)
        // A lapse is noted only when the lock was allowed before the answer and is not allowed
        // after it.
        if (wasAllowed && !appModel.capabilities.allowsAppLock) lockGate.noteLapse()
        // The notice shows only when the gate reports one pending at this point.
        showLapseNotice = lockGate.consumeLapseNotice()
    }
    LaunchedEffect(Unit) {
        // Forces the entitlement on for testing; any failure while setting it is ignored.
        if (PremiumTestOverride.isOn()) {
            runCatching { appModel.setEntitlementFromServer(true) }
        }
    }
    // The "lock" launch screen puts the gate into its locked state.
    LaunchedEffect(Unit) { if (requestedScreen == "lock") lockGate.lockForScreenshot() }
    // While locked, only the lock screen is composed. State remembered below this point leaves the
    // composition and starts fresh on unlock, while state remembered above it is kept.
    if (lockGate.locked) {
        LockGateScreen(lockGate)
        return
    }
    val showingAddDecisionState = remember {
        // Both the "add" and the "reward" launch screens open the log sheet; "reward" is also
        // passed on as screenshotReward.
        mutableStateOf(requestedScreen == "add" || requestedScreen == "reward")
    }
    var showingAddDecision by showingAddDecisionState
    // Keyed on the flag, so each false-to-true change opens the sheet once. The callback then
    // resets the flag so the same request is not handled again.
    LaunchedEffect(logADiffRequested) {
        if (logADiffRequested) {
            showingAddDecision = true
            onLogADiffHandled()
        }
    }
    // Opened at launch by the "plan" screen, and later from the home tab's reward action.
    val showingPlanSpendState = remember { mutableStateOf(requestedScreen == "plan") }
    var showingPlanSpend by showingPlanSpendState
    // The plan being answered in the sheet, when there is one.
    val answeringPlanState = remember { mutableStateOf<Plan?>(null) }
    var answeringPlan by answeringPlanState
    // The repeating plan being edited from its answer form, when there is one.
    var editingPlan by remember { mutableStateOf<Plan?>(null) }
    // Each sheet flag starts true only for its own launch screen name.
    var showingReport by remember { mutableStateOf(requestedScreen == "report") }
    var showingFeatureRequest by remember { mutableStateOf(requestedScreen == "feature") }
    var showingMilestones by remember { mutableStateOf(requestedScreen == "milestones") }
    val showingWhatsNewState = remember { mutableStateOf(false) }
    var showingWhatsNew by showingWhatsNewState
    // The recurring screen opens from Settings or from the "recurring" launch screen.
    var showingRecurring by remember { mutableStateOf(requestedScreen == "recurring") }
    // A diff opened from the History tab shows its detail in place of the tab.
    var openDiffId by remember { mutableStateOf<String?>(null) }
    // Tab 3 is Settings, matching the indices used by TabBar and the tab switch below.
    LaunchedEffect(traySyncRequested) {
        if (traySyncRequested) {
            // Reveal the Settings tab when sync is available, otherwise the unlock sheet.
            if (appModel.capabilities.allowsCrossDeviceSync) {
                onSelectedTabChange(3)
            } else {
                openUnlock(UpgradeReason.SYNC)
            }
            // Cleared after either branch, so one tray click is handled once.
            onTraySyncHandled()
        }
    }
    // Same pattern as the sync request: open the report form, then clear the flag.
    LaunchedEffect(trayReportRequested) {
        if (trayReportRequested) {
            showingReport = true
            onTrayReportHandled()
        }
    }
    // Same pattern, for the feature-request form.
    LaunchedEffect(trayFeatureRequested) {
        if (trayFeatureRequested) {
            showingFeatureRequest = true
            onTrayFeatureHandled()
        }
    }
    // Holds the last version whose notes were seen and whether the notes popup is turned off.
    val whatsNewStore = remember { WhatsNewPreferenceStore() }
    // Because of the ||, takeShowOnLaunch is called only when requestedScreen is null.
    val showingWalkthroughState = remember {
        mutableStateOf(
            requestedScreen == "walkthrough"
                || (requestedScreen == null && WalkthroughPreference.takeShowOnLaunch()),
        )
    }
    var showingWalkthrough by showingWalkthroughState
    // Non-null while a release's notes are showing as a popup.
    val whatsNewPopupState = remember { mutableStateOf<WhatsNewRelease?>(null) }
    var whatsNewPopup by whatsNewPopupState
    // The tray's other items, a second launch and a feedback link; the walkthrough is the
    // welcome guide, and the feedback screen opens over everything.
    val feedbackStore = remember { FeedbackPromptStore() }
    // Null means the feedback screen is closed; a value opens it with the tab it came from and
    // whether the prompt opened it.
    val feedbackOpen = remember { mutableStateOf<FeedbackOpen?>(null) }
    // Maps the tab index to a name. Index 2 gives "history", and any index outside 0 to 3, such as
    // 7, gives "settings", as the tab switch's else branch does.
    val currentTabName = listOf("home", "goals", "history", "settings").getOrElse(selectedTab) { "settings" }
    val feedbackPushTitle = stringResource(Res.string.feedback_title)
    val feedbackPushBody = stringResource(Res.string.feedback_intro_ask)
    // Keyed on the tray only. The loop gets the tab name and strings as they were when the effect
    // started.
    LaunchedEffect(trayState) {
        val pushScheduler = DesktopPushScheduler(DesktopPush.platformScheduler(), feedbackStore)
        feedbackPushLoop(pushScheduler, feedbackPushTitle, feedbackPushBody, feedbackStore, appModel, currentTabName, trayState)
    }
    // Each new request runs the handler. Its clearing callback nulls the state, which starts the
    // effect once more with null. The state holders are passed so the handler can open the unlock
    // sheet, the plan sheet, What's New, the walkthrough or feedback.
    LaunchedEffect(trayRequest.value) {
        handleTrayRequest(trayRequest.value, appModel, showingWalkthrough, onSelectedTabChange, currentTabName,
            feedbackStore, { trayRequest.value = null }, unlockReason, showingUnlockState, showingPlanSpendState,
            showingWhatsNewState, showingWalkthroughState, feedbackOpen)
    }

    // What's new: shown once per version. Under the walkthrough, or on a fresh install with
    // no decisions yet, the newest version is only marked seen.
    LaunchedEffect(Unit) {
        // With no releases listed for the language there is nothing to show.
        val newest = WhatsNew.releases(currentLanguage.effectiveTag()).firstOrNull() ?: return@LaunchedEffect
        if (whatsNewStore.disabled) return@LaunchedEffect
        // The first matching case wins. A fresh install with no decisions and no version seen only
        // records the newest version. A user who last saw "1.2" when "1.3" is newest gets the
        // popup. The "whatsnew" screen shows it even when already seen.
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
                // The "crash" launch screen asks about a fixed sample crash.
                Crash("java.lang.IllegalStateException", "Made up for testing",
                    "com.telvovia.desktop.Example.run(Example.kt:1)")
            } else {
                // A pending crash is offered only when reports are not set to be sent always.
                ProblemReporting.crashReports().let { reports ->
                    reports.pending()?.takeUnless { reports.alwaysSend }
                }
            },
        )
    }
    // The feedback prompt may open on its own once per launch, never over another sheet or ask.
    val crashPromptThisSession = remember { askingAboutCrash.value != null }
    // Passed to the feedback check, which is the only code here that reads it.
    val noOfferShowing = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Gets the holders of every sheet and ask, so it can tell whether something else is open
        // before opening feedback.
        checkFeedbackPopup(appModel, feedbackStore, selectedTab, crashPromptThisSession, currentTabName,
            showingWalkthroughState, showingAddDecisionState, showingUnlockState, noOfferShowing,
            whatsNewPopupState, answeringPlanState, askingAboutCrash, feedbackOpen)
    }
    // Stays Disabled, which shows no banner state for an update, until the first check returns.
    val updateState = remember { mutableStateOf<UpdateCheckResult>(UpdateCheckResult.Disabled) }
    // Null until an install starts. A non-null status also keeps the update prompt hidden.
    val installStatus = remember { mutableStateOf<String?>(null) }
    val downloadingTemplate = stringResource(Res.string.update_downloading)
    val updateFailedText = stringResource(Res.string.update_failed)
    val updateUnsupportedText = stringResource(Res.string.update_unsupported)
    LaunchedEffect(Unit) {
        // No update checks when launched onto a specific screen.
        if (requestedScreen != null) return@LaunchedEffect
        // Checks against the running app's version.
        val checker = defaultUpdateChecker(APP_VERSION)
        while (true) {
            // If the state holds an available update and this check fails, the state keeps the
            // update. Any other result, including a failure when no update was known, replaces the
            // state.
            val next = checker.checkForUpdate()
            // A failed check must not turn "new version ready" into "check failed".
            if (next !is UpdateCheckResult.Failed ||
                updateState.value !is UpdateCheckResult.UpdateAvailable) {
                updateState.value = next
            }
            // Disabled ends the loop for good; every other result waits UPDATE_RECHECK_MILLIS,
            // which is 6 × 60 × 60 × 1000 = 21,600,000 ms.
            if (next is UpdateCheckResult.Disabled) break
            // Checks again every six hours.
            delay(UPDATE_RECHECK_MILLIS)
        }
    }
    // Ties the localized texts and the shared status holder to each install started from the
    // prompt or the banner.
    val startInstall: (UpdateCheckResult.UpdateAvailable) -> Unit = { available ->
        startUpdateInstall(downloadingTemplate, installStatus, updateUnsupportedText, updateFailedText, available)
    }
    // Null unless the latest kept result is an available update.
    val updateAvailable = updateState.value as? UpdateCheckResult.UpdateAvailable
    // The version whose prompt was dismissed, in memory only.
    val updatePromptDismissedFor = remember { mutableStateOf<String?>(null) }
    val updateTitleTemplate = stringResource(Res.string.update_prompt_title)
    val updateNotificationBody = stringResource(Res.string.update_notification_body)
    // Keyed on the version, so each newly found version raises one notification per session;
    // visibility is read when the effect starts.
    LaunchedEffect(updateAvailable?.version) {
        showUpdateNotification(updateAvailable, windowVisible, trayState, updateTitleTemplate, updateNotificationBody)
    }
    // The prompt returns for a newer version. If "2.1" was dismissed and a check finds "2.2", the
    // prompt shows again.
    if (updateAvailable != null &&
        installStatus.value == null &&
        updatePromptDismissedFor.value != updateAvailable.version
    ) {
        // Every way out records the version. Install also starts the download, whose non-null
        // status then keeps the prompt hidden.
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
    // A global flag. Every way out of this dialog clears it.
    if (RatingAsk.showing) {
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
    // The same form serves a manual report and a pending crash, with the crash pre-filled when
    // there is one.
    if (showingReport || askingAboutCrash.value != null) {
        // Closing resets both triggers, so the overlay goes away whichever one opened it.
        val close = {
            // Answering a pending crash clears it so it is not asked about again.
            if (askingAboutCrash.value != null) ProblemReporting.crashReports().clear()
            showingReport = false; askingAboutCrash.value = null
        }
        ModalOverlay(close) {
            crashReportForm(close, askingAboutCrash)
        }
    }
    // While a value is set, the feedback screen opens over everything composed before it.
    feedbackOpen.value?.let { open ->
        val close = { feedbackOpen.value = null }
        ModalOverlay(close) {
            FeedbackScreen(open.before, open.fromPrompt, feedbackStore, close)
        }
    }
    // The feature-request form, opened from the tray or from Settings.
    if (showingFeatureRequest) {
        val close = { showingFeatureRequest = false }
        ModalOverlay(close) {
            featureRequestForm(close)
        }
    }
    // Shows one join or sign-in request at a time. Allow and Block run in syncScope so they finish
    // even after the dialog leaves composition; dismissing only informs SyncApprovals.
    SyncApprovals.current?.let { request ->
        KeyApprovalDialog(
            request,
            onAllow = { syncScope.launch { syncRound(syncCoordinator, request, appModel, syncScope) } },
            onBlock = { syncScope.launch { blockRequest(syncCoordinator, request) } },
            onDismiss = { SyncApprovals.dismissed() },
        )
    }
    // Has only a confirm button; it and outside dismissal both hide the notice.
    if (showLapseNotice) {
        AlertDialog(
            onDismissRequest = { showLapseNotice = false },
            confirmButton = {
                lapseNoticeButton(showLapseNoticeState)
            },
            title = { Text(stringResource(Res.string.entitlement_lapsed_title)) },
            text = { Text(stringResource(Res.string.entitlement_lapsed_message)) },
            containerColor = Theme.background,
        )
    }

    // From here, the first full-screen state that is set is shown and AppRoot returns. The order
    // is walkthrough, unlock, add, answer, edit, plan spend, recurring, milestones. The dialogs
    // above stay composed, but the main column and What's New overlays do not.
    if (showingWalkthrough) {
        // If the walkthrough ends by asking for the offer, the unlock flag is set as it closes, so
        // the unlock sheet shows on the next composition.
        Walkthrough(appModel) { openUnlock: Boolean ->
            showingWalkthrough = false
            if (openUnlock) showingUnlock = true
        }
        return
    }
    if (showingUnlock) {
        // On success the sheet closes first and then the entitlement is set; failures while
        // setting it are ignored.
        UnlockScreen(
            license,
            account,
            {
                closeUnlock()
                runCatching { appModel.setEntitlementFromServer(true) }
            },
            closeUnlock,
            reason = unlockReason.value,
        )
        return
    }
    if (showingAddDecision) {
        // Asking for an unlock closes the sheet before opening the offer with the reason the sheet
        // gives.
        AddDecisionScreen(appModel, onUnlock = { showingAddDecision = false; openUnlock(it) }, onDismiss = { showingAddDecision = false }, screenshotReward = requestedScreen == "reward")
        return
    }
    // The same sheet, answering a due plan. Editing clears the plan being answered and sets the
    // plan being edited, so the editor checked next takes over.
    answeringPlan?.let { plan ->
        AddDecisionScreen(appModel, onUnlock = { answeringPlan = null; openUnlock(it) }, onDismiss = { answeringPlan = null }, plan = plan,
            onEditPlan = { answeringPlan = null; editingPlan = plan })
        return
    }
    // The editor ends either by returning to the main screen or by opening the offer with the
    // reason it gives.
    editingPlan?.let { plan ->
        PlanEditScreen(appModel, plan, onDone = { editingPlan = null }, onLocked = { editingPlan = null; openUnlock(it) })
        return
    }
    if (showingPlanSpend) {
        // Past the free tier's plan limit, and on a locked option, the sheet gives way to the offer.
        val toUnlock = { reason: UpgradeReason -> showingPlanSpend = false; openUnlock(reason) }
        // Running out of plans opens the planning offer, and a locked option opens the offer with
        // its own reason.
        PlanSpendScreen(appModel, onDismiss = { showingPlanSpend = false }, onNeedUpgrade = { toUnlock(UpgradeReason.PLANNING) }, onLocked = toUnlock)
        return
    }
    // Asking to unlock closes the screen and opens the recurring offer.
    if (showingRecurring) {
        RecurringDiffsScreen(
            appModel,
            onDismiss = { showingRecurring = false },
            onUnlockRequested = { showingRecurring = false; openUnlock(UpgradeReason.RECURRING) },
        )
        return
    }
    // Asking to unlock closes the screen and opens the milestones offer.
    if (showingMilestones) {
        MilestonesScreen(
            appModel,
            onBack = { showingMilestones = false },
            onUnlock = { showingMilestones = false; openUnlock(UpgradeReason.MILESTONES) },
        )
        return
    }

    // The main screen: update banner, tab row, then the selected tab filling the rest.
    Column(Modifier.fillMaxSize()) {
        UpdateBanner(updateState.value, installStatus.value, startInstall)
        // The tab row is centred and capped like the content below it.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            // The cap grows with font scale but never shrinks. At a font scale of 1.3 it is 1.3 ×
            // contentMaxWidth; at 0.85 it stays 1 ×. The scale here is the one set by the
            // text-size preference.
            val maxWidth = contentMaxWidth * (LocalDensity.current.fontScale.coerceAtLeast(1f))
            FlowRow(
                Modifier.widthIn(max = maxWidth).fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                TabBar(selectedTab, onSelectedTabChange, appModel, showingUnlockState)
            }
        }
        // Takes the height left under the banner and the tab row.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The else branch covers index 3 and any other value.
            when (selectedTab) {
                0 -> HomeScreen(
                    appModel = appModel,
                    onAddDecision = { showingAddDecision = true },
                    onLogReward = { showingPlanSpend = true },
                    onAnswerPlan = { selectAnsweringPlan(answeringPlanState, it) },
                )
                // The plain unlock path offers a second goal; other locked actions pass their own
                // reason. The "goaleditor" launch screen opens the editor.
                1 -> GoalsScreen(appModel, onUnlock = { openUnlock(UpgradeReason.SECOND_GOAL) }, onUnlockReason = openUnlock, openEditor = requestedScreen == "goaleditor")
                // While a diff id is set, its detail replaces the history list; closing clears the
                // id and the list returns.
                2 -> openDiffId?.let { DiffDetailHost(appModel, it, onClose = { openDiffId = null }, onUnlock = openUnlock) }
                    ?: HistoryScreen(appModel, onUnlock = { openUnlock(UpgradeReason.EXPORT) }, onOpenDiff = { openDiffId = it },
                        onOlderWeek = { openUnlock(UpgradeReason.OLDER_WEEK) })
                else -> SettingsScreen(
                    appModel = appModel,
                    lockGate = lockGate,
                    onOpenPaywall = { showingUnlock = true },
                    syncCoordinator = syncCoordinator,
                    account = account,
                    onAccountChanged = {
                        syncScope.launch { refreshLicense(appModel, license, account) }
                    },
                    scrollBottom = requestedScreen == "settings-bottom",
                    onOpenWhatsNew = { showingWhatsNew = true }, onOpenWelcomeGuide = { showingWalkthrough = true },
                    widgetShowing = widgetShowing, onWidgetShowingChange = onWidgetShowingChange,
                    currentLanguage = currentLanguage, onLanguageChange = onLanguageChange,
                    onReportProblem = { showingReport = true }, onRequestFeature = { showingFeatureRequest = true },
                    onOpenRecurring = { showingRecurring = true },
                    onSendFeedback = { feedbackOpen.value = FeedbackOpen(currentTabName, fromPrompt = false) },
                )
            }
        }
    }

    // Composed after the main column, so it draws over the tabs.
    if (showingWhatsNew) {
        val close = { showingWhatsNew = false }
        ModalOverlay(close) {
            whatsNewContent(currentLanguage, close)
        }
    }

    // Dismissing from outside also marks the release as seen, like the popup's own buttons.
    whatsNewPopup?.let { release ->
        ModalOverlay({ dismissWhatsNew(whatsNewStore, release, whatsNewPopupState) }) {
            whatsNewDialog(release, whatsNewStore, whatsNewPopupState)
        }
    }
}

/**
 * A pill-shaped tab; the 999 dp radius rounds the ends fully. softWrap off and one line keep
 * labels from breaking in the flow row.
 */
@Composable private fun TabButton(label: String, selected: Boolean, onClick: () -> Unit) {
    val fg = if (selected) Theme.accent else Theme.inkSoft
    val weight = if (selected) FontWeight.SemiBold else FontWeight.Normal
    val bg = if (selected) Theme.surface else Color.Transparent
    Text(
        label,
        color = fg,
        fontWeight = weight,
        fontSize = 14.sp,
        softWrap = false,
        maxLines = 1,
        modifier = Modifier.clip(RoundedCornerShape(999.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    )
}

/**
 * Updates the shown state first, then saves the choice through the widget store.
 */
internal fun onWidgetShowingChanged(
    widgetStore: DesktopWidgetStore,
    widgetShowing: MutableState<Boolean>,
    showing: Boolean,
) {
    widgetShowing.widgetShowing = showing
    widgetStore.setShowing(showing)
}

/**
 * Applies a language choice in four steps: the JVM default locale, the money formatting locale,
 * the in-memory preference, then the saved preference. Both locales are worked out from the system
 * locale, so SYSTEM can follow it.
 */
private fun onLanguageChosen(
    systemLocale: Locale,
    languageStore: LanguagePreferenceStore,
    languagePreference: MutableState<LanguagePreference>,
    chosen: LanguagePreference,
) {
    // The default locale is also what startUpdateInstall uses when it formats the download status.
    Locale.setDefault(chosen.localeFor(systemLocale))
    MoneyFormatting.locale = chosen.moneyLocaleFor(systemLocale)
    languagePreference.languagePreference = chosen
    languageStore.save(chosen)
}

/**
 * The window is shown and raised before the flag is set, and AppRoot's effect then opens Settings
 * or the unlock sheet.
 */
internal fun onTraySyncRequested(
    traySyncRequested: MutableState<Boolean>,
    mainWindowVisible: MutableState<Boolean>,
    raiseRequests: MutableState<Int>,
) {
    showMainWindow(mainWindowVisible, raiseRequests)
    traySyncRequested.traySyncRequested = true
}

/**
 * Raises the window, then flags the report form for AppRoot to open.
 */
internal fun onTrayReportRequested(
    trayReportRequested: MutableState<Boolean>,
    mainWindowVisible: MutableState<Boolean>,
    raiseRequests: MutableState<Int>,
) {
    showMainWindow(mainWindowVisible, raiseRequests)
    trayReportRequested.trayReportRequested = true
}

/**
 * Raises the window, then flags the feature form for AppRoot to open.
 */
internal fun onTrayFeatureRequested(
    trayFeatureRequested: MutableState<Boolean>,
    mainWindowVisible: MutableState<Boolean>,
    raiseRequests: MutableState<Int>,
) {
    showMainWindow(mainWindowVisible, raiseRequests)
    trayFeatureRequested.trayFeatureRequested = true
}

// While the desktop widget is showing, closing the main window only hides it.
private fun onCloseRequested(
    applicationScope: ApplicationScope,
    widgetShowing: MutableState<Boolean>,
    mainWindowVisible: MutableState<Boolean>,
) {
    // When the widget is not showing, closing the window ends the application.
    if (widgetShowing.widgetShowing) {
        mainWindowVisible.mainWindowVisible = false
    } else {
        applicationScope.exitApplication()
    }
}

// Provides a density whose font scale follows the text-size preference, so the text inside
// AppRoot scales with it while the platform density itself is kept.
@Composable private fun appWithLocalDensity(
    appModel: AppModel,
    textSizePreference: MutableState<TextSizePreference>,
    windowState: WindowState,
    trayState: TrayState,
    mainWindowVisible: MutableState<Boolean>,
    widgetShowing: MutableState<Boolean>,
    logADiffRequested: MutableState<Boolean>,
    trayReportRequested: MutableState<Boolean>,
    traySyncRequested: MutableState<Boolean>,
    trayFeatureRequested: MutableState<Boolean>,
    selectedTab: MutableState<Int>,
    languagePreference: MutableState<LanguagePreference>,
    onLanguageChange: (LanguagePreference) -> Unit,
    setWidgetShowing: (Boolean) -> Unit,
    trayRequest: MutableState<TrayRequest?>,
) {
    // The display density is kept and only the font scale is replaced, so text grows or shrinks
    // while layout units stay true.
    val systemDensity = LocalDensity.current
    CompositionLocalProvider(
        LocalDensity provides Density(
            density = systemDensity.density,
            fontScale = textSizePreference.value.fontScaleFor(systemDensity.fontScale),
        ),
    ) {
        // Each request flag's handled callback resets that state to false, so the effects in
        // AppRoot handle every request once.
        AppRoot(appModel, windowState, trayState,
            mainWindowVisible.mainWindowVisible,
            widgetShowing.widgetShowing, setWidgetShowing,
            logADiffRequested.logADiffRequested, { logADiffRequested.logADiffRequested = false },
            trayReportRequested.trayReportRequested, { trayReportRequested.trayReportRequested = false },
            traySyncRequested.traySyncRequested, { traySyncRequested.traySyncRequested = false },
            trayFeatureRequested.trayFeatureRequested, { trayFeatureRequested.trayFeatureRequested = false },
            selectedTab.selectedTab, { selectedTab.selectedTab = it },
            languagePreference.languagePreference, onLanguageChange, trayRequest)
    }
}

/**
 * Composes the main window: its close handling, the effects that bring it to the front, and
 * its themed content. The "telvovia.appearance" system property, when set, overrides the
 * system's dark theme setting.
 */
@Composable
internal fun ApplicationScope.mainWindow(
    windowState: WindowState,
    mainWindowVisible: MutableState<Boolean>,
    widgetShowing: MutableState<Boolean>,
    raiseRequests: MutableState<Int>,
    textSizePreference: MutableState<TextSizePreference>,
    appModel: AppModel,
    trayState: TrayState,
    onWidgetShowingChange: (Boolean) -> Unit,
    onLanguageChange: (LanguagePreference) -> Unit,
    logADiffRequested: MutableState<Boolean>,
    trayReportRequested: MutableState<Boolean>,
    traySyncRequested: MutableState<Boolean>,
    trayFeatureRequested: MutableState<Boolean>,
    selectedTab: MutableState<Int>,
    languagePreference: MutableState<LanguagePreference>,
    trayRequest: MutableState<TrayRequest?>,
) {
    // Read here, so a change to visibility recomposes the Window with the new value.
    val windowVisible = mainWindowVisible.mainWindowVisible
    val title = stringResource(Res.string.window_title)
    val painter = painterResource("icon-window.png")
    // Built once per application scope and kept across recompositions.
    val onCloseRequest = remember(this) { { onCloseRequested(this, widgetShowing, mainWindowVisible) } }
    Window(
        onCloseRequest = onCloseRequest,
        state = windowState,
        visible = windowVisible,
        title = title,
        icon = painter,
        undecorated = false,
        transparent = false
    ) {
        // Remembered per window scope; with a Unit key the effect runs once when the window opens.
        val initialEffect = remember(this) { initialWindowEffect(this) }
        LaunchedEffect(Unit, initialEffect)
        // Reading the counter makes this composition follow it. Keying the effect on the count
        // restarts the raise for each increment.
        val raiseCount = raiseRequests.raiseRequests
        val raiseEffect = remember(this) { raiseWindowEffect(this, raiseRequests) }
        LaunchedEffect(raiseCount, raiseEffect)
        // A value of "dark" forces dark, any other set value forces light, and no value follows
        // the system.
        val dark = System.getProperty("telvovia.appearance")?.let { it == "dark" } ?: isSystemInDarkTheme()
        TelvoViaTheme(dark) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = Theme.background
            ) {
                appWithLocalDensity(
                    appModel,
                    textSizePreference,
                    windowState,
                    trayState,
                    mainWindowVisible,
                    widgetShowing,
                    logADiffRequested,
                    trayReportRequested,
                    traySyncRequested,
                    trayFeatureRequested,
                    selectedTab,
                    languagePreference,
                    onLanguageChange,
                    onWidgetShowingChange,
                    trayRequest,
                )
            }
        }
    }
}

/** The effect run once when the main window opens: it keeps the window from shrinking too far. */
private fun initialWindowEffect(window: FrameWindowScope): suspend CoroutineScope.() -> Unit = {
    window.setMinimumWindowSize()
}

/** The effect that brings the main window up and to the front for each raise request. */
private fun raiseWindowEffect(window: FrameWindowScope, raiseRequests: MutableState<Int>): suspend CoroutineScope.() -> Unit = {
    window.raiseWindow(raiseRequests)
}

/**
 * These properties only read and write the state's value; the names tell each call site which flag
 * it holds.
 */
internal var MutableState<Boolean>.widgetShowing: Boolean
    get() = value
    set(value) {
        this.value = value
    }

// The main window's visibility and its raise-to-front request counter.
internal var MutableState<Boolean>.mainWindowVisible: Boolean
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Only showMainWindow changes the counter.
 */
private var MutableState<Int>.raiseRequests: Int
    get() = value
    set(value) {
        this.value = value
    }

/**
 * A counter, not a flag, so a request made while the window is already visible still changes the
 * key. Going from 3 to 4 restarts the raise effect.
 */
internal fun showMainWindow(
    mainWindowVisible: MutableState<Boolean>,
    raiseRequests: MutableState<Int>,
) {
    mainWindowVisible.mainWindowVisible = true
    raiseRequests.raiseRequests = raiseRequests.raiseRequests + 1
}

/** Goes where a quick key leads: the log-a-diff sheet, the goals tab or this week's tab. */
internal fun goTo(logADiffRequested: MutableState<Boolean>, selectedTab: MutableState<Int>, key: QuickKey) {
    // Tab 1 is Goals and tab 0 is This Week; logging a diff goes through the same flag the tray
    // uses.
    when (key) {
        QuickKey.LOG_A_DIFF -> logADiffRequested.logADiffRequested = true
        QuickKey.MY_GOALS -> selectedTab.selectedTab = 1
        QuickKey.THIS_WEEK -> selectedTab.selectedTab = 0
    }
}

// Pending requests for the main window to act on.
internal var MutableState<Boolean>.logADiffRequested: Boolean
    get() = value
    set(value) {
        this.value = value
    }

internal var MutableState<Boolean>.trayReportRequested: Boolean
    get() = value
    set(value) {
        this.value = value
    }

internal var MutableState<Boolean>.trayFeatureRequested: Boolean
    get() = value
    set(value) {
        this.value = value
    }

internal var MutableState<Boolean>.traySyncRequested: Boolean
    get() = value
    set(value) {
        this.value = value
    }

/**
 * A read-only view of a Boolean state.
 */
internal val MutableState<Boolean>.askedByUrl: Boolean
    get() = value

/**
 * Named access to the language choice held in the state.
 */
internal var MutableState<LanguagePreference>.languagePreference: LanguagePreference
    get() = value
    set(preference) {
        value = preference
    }

// The index of the selected tab.
internal var MutableState<Int>.selectedTab: Int
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Renders the tray context menu entries.
 */
@Composable
internal fun trayMenuContent(trayMenuItems: List<TrayMenuEntry>, tray: MenuScope) {
    // Entries are added in list order, so separators fall where the list puts them.
    trayMenuItems.forEach { entry ->
        when (entry) {
            is TrayMenuEntry.Action -> tray.Item(entry.label, onClick = entry.onClick)
            TrayMenuEntry.Separator -> tray.Separator()
        }
    }
}

/** Default tab-change callback that does nothing. */
private fun ignoreTabChange(i: Int) = Unit

/** Default language-change callback that does nothing. */
private fun ignoreLanguageChange(language: LanguagePreference) = Unit

/**
 * Shows a plain system notification through the tray. The tray state hands a notification only to a
 * receiver already waiting, so this gives the tray a moment to take it before the next is sent.
 */
internal suspend fun sendTrayNotification(trayState: TrayState, title: String, message: String) {
    // The notification carries no icon type.
    trayState.sendNotification(Notification(title, message, Notification.Type.None))
    delay(500)
}

/**
 * Shows the download status for the offered version and starts the installation, replacing the
 * status with a localized message if the installation is unsupported or fails.
 */
private fun startUpdateInstall(
    downloadingTemplate: String,
    installStatus: MutableState<String?>,
    updateUnsupportedText: String,
    updateFailedText: String,
    available: UpdateCheckResult.UpdateAvailable,
) {
    // The version is the only argument given to the downloading template.
    installStatus.value = String.format(Locale.getDefault(), downloadingTemplate, available.version)
    // The callback replaces the status text, so the banner and prompt keep seeing an install in
    // progress.
    installUpdate(available) { status ->
        installStatus.value = when (status) {
            UpdateInstallStatus.Unsupported -> updateUnsupportedText
            is UpdateInstallStatus.Failed -> {
                System.err.println("Keep the Diff update failed: ${status.reason}")
                // The technical reason goes to stderr; the user sees the localized message.
                updateFailedText
            }
        }
    }
}

/** Remembers that the prompt for this update version was dismissed. */
private fun dismissUpdatePrompt(
    updateAvailable: UpdateCheckResult.UpdateAvailable,
    updatePromptDismissedFor: MutableState<String?>,
) {
    // Only in memory; a new launch shows the prompt again for the same version.
    updatePromptDismissedFor.value = updateAvailable.version
}

/** Dismisses the update prompt for this version and starts installing it. */
private fun installFromUpdatePrompt(
    updateAvailable: UpdateCheckResult.UpdateAvailable,
    startInstall: (UpdateCheckResult.UpdateAvailable) -> Unit,
    updatePromptDismissedFor: MutableState<String?>,
) {
    // The prompt is hidden before the install starts.
    updatePromptDismissedFor.value = updateAvailable.version
    startInstall(updateAvailable)
}

/** Closes the walkthrough and, if requested, opens the unlock dialog. */
private fun closeWalkthrough(
    showingWalkthrough: MutableState<Boolean>,
    showingUnlock: MutableState<Boolean>,
    showPremium: Boolean,
) {
    // The walkthrough always closes; the unlock sheet opens only when showPremium is true.
    showingWalkthrough.value = false
    if (showPremium) {
        setShowingUnlock(showingUnlock, true)
    }
}

/** Main tab buttons, followed by a Premium button while the app is not unlocked. */
@Composable
private fun FlowRowScope.TabBar(
    selectedTab: Int,
    onSelectedTabChange: (Int) -> Unit,
    appModel: AppModel,
    showingUnlock: MutableState<Boolean>,
) {
    // Each click lambda is rebuilt only when the tab callback changes; indices 0 to 3 match
    // AppRoot's tab switch.
    TabButton(stringResource(Res.string.tab_this_week), selectedTab == 0, remember(onSelectedTabChange) { { onSelectedTabChange(0) } })
    TabButton(stringResource(Res.string.tab_goals), selectedTab == 1, remember(onSelectedTabChange) { { onSelectedTabChange(1) } })
    TabButton(stringResource(Res.string.tab_history), selectedTab == 2, remember(onSelectedTabChange) { { onSelectedTabChange(2) } })
    TabButton(stringResource(Res.string.tab_settings), selectedTab == 3, remember(onSelectedTabChange) { { onSelectedTabChange(3) } })
    // The weighted spacer pushes the Premium button to the end of its row.
    Spacer(Modifier.weight(1f))
    // Shown only while premium is off. It sets the unlock flag without a reason, so the current
    // reason is kept.
    if (!appModel.isPremium) {
        TabButton(stringResource(Res.string.premium_word), false, remember { { showingUnlock.value = true } })
    }
}

/** Sets the plan that is being answered. */
private fun selectAnsweringPlan(answeringPlan: MutableState<Plan?>, plan: Plan) {
    // A non-null plan makes AppRoot show the answer sheet in place of the tabs.
    answeringPlan.value = plan
}

/**
 * Shows the notes for a release. Both actions close the popup and mark the release as seen;
 * the second one also turns these popups off.
 */
@Composable
private fun whatsNewDialog(
    release: WhatsNewRelease,
    whatsNewStore: WhatsNewPreferenceStore,
    whatsNewPopup: MutableState<WhatsNewRelease?>,
) = WhatsNewDialog(
    release,
    remember(whatsNewStore, release) {
        {
            // Closes the popup and records the version, so the same release is not shown again.
            whatsNewPopup.value = null
            whatsNewStore.lastSeenVersion = release.version
        }
    },
    remember(whatsNewStore, release) {
        {
            // Also turns popups off, and the launch effect in AppRoot then returns before checking
            // versions.
            whatsNewPopup.value = null
            whatsNewStore.lastSeenVersion = release.version
            whatsNewStore.disabled = true
        }
    },
)

/** Closes the release-notes popup and marks the release as seen. */
private fun dismissWhatsNew(
    whatsNewStore: WhatsNewPreferenceStore,
    release: WhatsNewRelease,
    whatsNewPopup: MutableState<WhatsNewRelease?>,
) {
    // Same result as the popup's first action, used when the overlay is dismissed from outside.
    whatsNewPopup.value = null
    whatsNewStore.lastSeenVersion = release.version
}

/**
 * Reads the unlock sheet flag.
 */
private fun getShowingUnlock(showingUnlock: MutableState<Boolean>): Boolean = showingUnlock.value

/**
 * Writes the unlock sheet flag, as closeWalkthrough does.
 */
private fun setShowingUnlock(showingUnlock: MutableState<Boolean>, value: Boolean) {
    showingUnlock.value = value
}

/**
 * Reads the lapse notice flag.
 */
private fun getShowLapseNotice(showLapseNotice: MutableState<Boolean>): Boolean = showLapseNotice.value

/**
 * Writes the lapse notice flag.
 */
private fun setShowLapseNotice(showLapseNotice: MutableState<Boolean>, value: Boolean) {
    showLapseNotice.value = value
}

/**
 * An accent-coloured install button that hides the prompt for this version and then starts the
 * install.
 */
@Composable
private fun updateInstallButton(
    updateAvailable: UpdateCheckResult.UpdateAvailable,
    startInstall: (UpdateCheckResult.UpdateAvailable) -> Unit,
    updatePromptDismissedFor: MutableState<String?>,
) {
    // The click lambda is rebuilt only when the offered update or the install function changes.
    Button(
        onClick = remember(updateAvailable, startInstall) {
            {
                installFromUpdatePrompt(updateAvailable, startInstall, updatePromptDismissedFor)
            }
        },
        colors = ButtonDefaults.buttonColors(
            containerColor = Theme.accent,
            contentColor = Theme.onAccent,
        ),
        content = { Text(stringResource(Res.string.update_prompt_install)) },
    )
}

/**
 * A later button that only records the dismissed version.
 */
@Composable
private fun updateLaterButton(
    updateAvailable: UpdateCheckResult.UpdateAvailable,
    updatePromptDismissedFor: MutableState<String?>,
) {
    TextButton(
        onClick = remember(updateAvailable) {
            {
                dismissUpdatePrompt(updateAvailable, updatePromptDismissedFor)
            }
        },
        content = { Text(stringResource(Res.string.update_prompt_later)) },
    )
}

/**
 * The title template gets the version as its argument.
 */
@Composable
private fun updateTitleText(updateAvailable: UpdateCheckResult.UpdateAvailable) {
    Text(stringResource(Res.string.update_prompt_title, updateAvailable.version))
}

/**
 * Closes first, then opens the review page in the browser.
 */
@Composable
private fun reviewAppButton(close: () -> Unit) {
    Button(
        // Failures to open the browser are ignored.
        onClick = remember { { close(); runCatching { Desktop.getDesktop().browse(URI(WebsiteLink.review())) } } },
        colors = ButtonDefaults.buttonColors(containerColor = Theme.accent, contentColor = Theme.onAccent),
        content = { Text(stringResource(Res.string.review_prompt_open)) }
    )
}

/**
 * A text button that only calls close.
 */
@Composable
private fun closeButton(close: () -> Unit) {
    TextButton(onClick = close, content = { Text(stringResource(Res.string.review_prompt_not_now)) })
}

/** The crash the problem-report form asks about. */
private fun askingAboutCrashValue(askingAboutCrash: MutableState<Crash?>): Crash? =
    askingAboutCrash.value

/** The What's New content, drawn from [WhatsNew] in the user's effective language. */
@Composable
private fun whatsNewContent(currentLanguage: LanguagePreference, close: () -> Unit) {
    // The release list is looked up in the effective language each time this composes.
    WhatsNewScreen(WhatsNew.releases(currentLanguage.effectiveTag()), close)
}

/** Opens the report builder pre-filled with the crash being asked about. */
@Composable
private fun crashReportForm(close: () -> Unit, askingAboutCrash: MutableState<Crash?>) {
    // A null crash gives the plain problem-report form.
    ProblemReportForm(askingAboutCrashValue(askingAboutCrash), close)
}

/** A feature request — the same builder, opened from nothing and fixed to the
 *  feature type. */
@Composable
private fun featureRequestForm(close: () -> Unit) {
    // No crash is passed, and the kind is fixed to FEATURE.
    ProblemReportForm(null, close, ProblemReport.Kind.FEATURE)
}

/** Sets whether the lapse notice is shown. */
private fun setLapseNoticeShown(showLapseNotice: MutableState<Boolean>, value: Boolean) {
    // Shared by the lapse notice button.
    showLapseNotice.value = value
}

/** The dismiss button; hides the lapse notice. */
@Composable
private fun lapseNoticeButton(showLapseNotice: MutableState<Boolean>) {
    // Hides the notice; the accent colour and medium weight set it apart as the dialog's only
    // action.
    TextButton(onClick = { setLapseNoticeShown(showLapseNotice, false) }) {
        Text(
            stringResource(Res.string.lapse_notice_ok),
            color = Theme.accent,
            fontWeight = FontWeight.Medium,
        )
    }
}
