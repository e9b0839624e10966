/*
 * Builds the desktop app's root composable. It reads a start screen from the launch arguments and
 * applies the currency and language settings. It creates one AppModel, whose change callback
 * mirrors data and rewrites the widget snapshot. Window, widget and tray request flags are held as
 * remembered state. The tray menu, the jump list and the effects keyed on URL and second-launch
 * signals mostly set these flags and bring up the main window, and the main window and the
 * optional widget window read them. A language change updates the default and money locales, and
 * the key block then rebuilds both windows under the new layout direction.
 */
package com.telvovia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.home_plan_a_spend
import com.telvovia.desktop.generated.resources.lock_settings_title
import com.telvovia.desktop.generated.resources.quick_key_my_goals
import com.telvovia.desktop.generated.resources.settings_language_title
import com.telvovia.desktop.generated.resources.settings_welcome_guide
import com.telvovia.desktop.generated.resources.share_message
import com.telvovia.desktop.generated.resources.tray_hide_widget
import com.telvovia.desktop.generated.resources.tray_log_a_diff
import com.telvovia.desktop.generated.resources.tray_open_app
import com.telvovia.desktop.generated.resources.tray_quit
import com.telvovia.desktop.generated.resources.tray_rate
import com.telvovia.desktop.generated.resources.tray_report_a_bug
import com.telvovia.desktop.generated.resources.tray_request_a_feature
import com.telvovia.desktop.generated.resources.tray_share
import com.telvovia.desktop.generated.resources.tray_share_copied
import com.telvovia.desktop.generated.resources.tray_show_widget
import com.telvovia.desktop.generated.resources.tray_sync
import com.telvovia.desktop.generated.resources.tray_upgrade_to_plus
import com.telvovia.desktop.generated.resources.tray_visit_website
import com.telvovia.desktop.generated.resources.whats_new_title
import com.telvovia.desktop.generated.resources.widget_log_first_diff
import com.telvovia.desktop.generated.resources.window_title
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.AppStorageDirectory
import com.telvovia.desktop.support.CurrencyPreferenceStore
import com.telvovia.desktop.support.DesktopWidgetStore
import com.telvovia.desktop.support.LanguagePreference
import com.telvovia.desktop.support.LanguagePreferenceStore
import com.telvovia.desktop.support.MacGroupContainer
import com.telvovia.desktop.support.MenuBarIconState
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.PersistenceStore
import com.telvovia.desktop.support.TextSizePreferenceStore
import com.telvovia.desktop.support.TrayMenu
import com.telvovia.desktop.support.TrayMenuLabels
import com.telvovia.desktop.support.TrayRequest
import com.telvovia.desktop.support.WebsiteLink
import com.telvovia.desktop.support.WidgetSnapshotWords
import com.telvovia.desktop.support.WindowsJumpList
import com.telvovia.desktop.support.writeWidgetSnapshot
import com.telvovia.desktop.widget.DesktopWidgetWindow
import java.awt.Desktop
import java.net.URI
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun appContent(
    args: Array<String>,
    application: ApplicationScope,
) {
    val screenArgumentPrefix = "--screen="
    // Runs on every recomposition and takes the first argument with the prefix, so
    // "--screen=history" gives "history" and no match gives null. The remember blocks below read
    // it only on first composition.
    requestedScreen = args.firstOrNull { it.startsWith(screenArgumentPrefix) }?.removePrefix(screenArgumentPrefix)
    // Currency and language are applied first, so the widget snapshot written at start uses them.
    CurrencyPreferenceStore().apply()
    val languageStore = remember { LanguagePreferenceStore() }
    // Captured before the first Locale.setDefault below, so localeFor and moneyLocaleFor always
    // receive the original system locale rather than one this code set.
    val systemLocale = remember { Locale.getDefault() }
    val languagePreference = remember {
        mutableStateOf(languageStore.load())
    }
    // Runs on every recomposition, so the default locale and money locale follow whatever
    // preference the state holds now, not only the stored one.
    Locale.setDefault(languagePreference.languagePreference.localeFor(systemLocale))
    MoneyFormatting.locale = languagePreference.languagePreference.moneyLocaleFor(systemLocale)
    val widgetNoDataText = stringResource(Res.string.widget_log_first_diff)
    // The model's callback is created once, so it reads the text through this state to pick up the
    // translation after a language change.
    val currentWidgetNoDataText = rememberUpdatedState(widgetNoDataText)
    val appModel = remember {
        // lateinit lets the change callback refer to the model it is passed to. The callback only
        // dereferences it after the assignment completes.
        lateinit var model: AppModel
        model = AppModel(
            PersistenceStore(AppStorageDirectory.resolve()),
            {
                MacGroupContainer.mirror()
                writeWidgetSnapshot(model, words = WidgetSnapshotWords(logFirstDiff = currentWidgetNoDataText.value))
            },
        )
        // A failure while materialising recurring entries does not stop the app from opening.
        runCatching { model.materialiseRecurring() }
        MacGroupContainer.mirror()
        // This first snapshot runs once inside remember, so it uses the text from the first
        // composition directly.
        writeWidgetSnapshot(model, words = WidgetSnapshotWords(logFirstDiff = widgetNoDataText))
        model
    }
    val widgetStore = remember { DesktopWidgetStore() }
    val widgetShowing = remember {
        // The widget starts visible if the store says it was showing or the launch asked for the
        // "widget" screen.
        mutableStateOf(widgetStore.isShowing() || requestedScreen == "widget")
    }
    // Remembered per store so the same lambda instance reaches the main window and the widget
    // across recompositions.
    val setWidgetShowing = remember(widgetStore) {
        { showing: Boolean -> onWidgetShowingChanged(widgetStore, widgetShowing, showing) }
    }
    val mainWindowVisible = remember { mutableStateOf(true) }
    // An integer state handed to showMainWindow and to the main window, separate from visibility.
    val mainWindowRaiseRequests = remember { mutableStateOf(0) }
    val logADiffRequested = remember { mutableStateOf(false) }
    val trayReportRequested = remember { mutableStateOf(false) }
    val traySyncRequested = remember { mutableStateOf(false) }
    val trayFeatureRequested = remember { mutableStateOf(false) }
    val trayRequest = remember { mutableStateOf<TrayRequest?>(null) }
    // The window is shown and raised before the request is set, so it is handled in view.
    val askFromTray = { request: TrayRequest ->
        showMainWindow(mainWindowVisible, mainWindowRaiseRequests)
        trayRequest.value = request
    }
    // Keyed on the flag so the effect reruns when it changes; the check clears the flag, so the
    // next link sets it again, and ignores the change back to false.
    LaunchedEffect(logADiffFromUrl.askedByUrl) {
        checkAskedByUrl(logADiffFromUrl, logADiffRequested, mainWindowVisible)
    }
    // Saves first, then updates the state. The state change recomposes this function and
    // retriggers the key block below.
    val applyLanguageChange = remember(languageStore) {
        { changed: LanguagePreference ->
            languageStore.save(changed)
            languagePreference.value = changed
            val locale = changed.localeFor(systemLocale)
            Locale.setDefault(locale)
            MoneyFormatting.locale = changed.moneyLocaleFor(systemLocale)
        }
    }
    val selectedTab = remember {
        // Maps the requested screen to a tab index: "goals" or "goaleditor" gives 1, "history"
        // gives 2, "settings" or "settings-bottom" gives 3, and anything else, including null,
        // gives 0. It is read once, so later arguments do not move the tab.
        mutableStateOf(
            when (requestedScreen) {
                "goals", "goaleditor" -> 1
                "history" -> 2
                "settings", "settings-bottom" -> 3
                else -> 0
            },
        )
    }
    val windowState = rememberWindowState(width = 1440.dp, height = 900.dp)
    val trayState = rememberTrayState()
    val shareText = stringResource(Res.string.share_message)
    val shareCopied = stringResource(Res.string.tray_share_copied)
    val windowTitle = stringResource(Res.string.window_title)
    val trayMenuLabels = TrayMenuLabels(
        stringResource(Res.string.tray_upgrade_to_plus),
        stringResource(Res.string.tray_log_a_diff),
        stringResource(Res.string.tray_open_app),
        stringResource(Res.string.tray_hide_widget),
        stringResource(Res.string.tray_show_widget),
        stringResource(Res.string.tray_sync),
        stringResource(Res.string.tray_rate),
        stringResource(Res.string.tray_share),
        stringResource(Res.string.lock_settings_title),
        stringResource(Res.string.whats_new_title),
        stringResource(Res.string.tray_visit_website),
        stringResource(Res.string.settings_language_title),
        stringResource(Res.string.settings_welcome_guide),
        stringResource(Res.string.tray_report_a_bug),
        stringResource(Res.string.tray_request_a_feature),
        stringResource(Res.string.tray_quit),
    )
    // Rebuilt on each recomposition, so the widget toggle entry and the upgrade entry follow the
    // current widget state and premium flag. The leading arguments are positional and must match
    // the order TrayMenu.items expects.
    val trayMenuItems = TrayMenu.items(
        trayMenuLabels,
        widgetShowing.widgetShowing,
        {
            // The window is shown before the request is set, matching the order askFromTray uses.
            showMainWindow(mainWindowVisible, mainWindowRaiseRequests)
            logADiffRequested.logADiffRequested = true
        },
        { showMainWindow(mainWindowVisible, mainWindowRaiseRequests) },
        { setWidgetShowing(!widgetShowing.widgetShowing) },
        { onTraySyncRequested(traySyncRequested, mainWindowVisible, mainWindowRaiseRequests) },
        { runCatching { Desktop.getDesktop().browse(URI(WebsiteLink.review())) } },
        {
            // The text is copied first, and the notification then reports the copy through the
            // tray.
            WebsiteLink.copyShareText(shareText)
            trayState.sendNotification(Notification(windowTitle, shareCopied))
        },
        onVisitWebsite = { runCatching { Desktop.getDesktop().browse(URI(WebsiteLink.visit("tray"))) } },
        onReportBug = { onTrayReportRequested(trayReportRequested, mainWindowVisible, mainWindowRaiseRequests) },
        onRequestFeature = { onTrayFeatureRequested(trayFeatureRequested, mainWindowVisible, mainWindowRaiseRequests) },
        onQuit = TrayExitAction(application),
        onLock = { askFromTray(TrayRequest.LOCK) },
        onWhatsNew = { askFromTray(TrayRequest.WHATS_NEW) },
        onLanguage = { askFromTray(TrayRequest.LANGUAGE) },
        onWelcomeGuide = { askFromTray(TrayRequest.WELCOME_GUIDE) },
        showUpgrade = !appModel.isPremium,
        onUpgrade = { askFromTray(TrayRequest.UPGRADE) },
    )
    // A second launch, a feedback link and a quick key's link each show the window and act.
    LaunchedEffect(actionFromSecondLaunch.value) {
        // The effect reruns whenever the second-launch value changes. It receives the tab and tray
        // request states so the action can switch screens or open a request.
        handleSecondLaunch(actionFromSecondLaunch, mainWindowVisible, mainWindowRaiseRequests, logADiffRequested, selectedTab, trayRequest)
    }
    LaunchedEffect(feedbackFromUrl.value) { handleFeedbackUrl(feedbackFromUrl, trayRequest, mainWindowVisible, mainWindowRaiseRequests) }
    // Keyed on the link's value, like the feedback effect above, so each new value triggers one
    // handling pass.
    LaunchedEffect(quickKeyFromUrl.value) {
        handleQuickKeyUrl(quickKeyFromUrl, mainWindowVisible, mainWindowRaiseRequests, logADiffRequested, selectedTab)
    }
    // Reruns on every tab change, including the initial tab chosen from the launch argument.
    LaunchedEffect(selectedTab.value) { screenOpened(selectedTab) }
    // The Windows jump list offers the upgrade task only to the free tier.
    val jumpLabels = WindowsJumpList.Labels(
        stringResource(Res.string.tray_upgrade_to_plus),
        stringResource(Res.string.tray_log_a_diff),
        stringResource(Res.string.home_plan_a_spend),
        stringResource(Res.string.quick_key_my_goals),
    )
    // Keyed on the premium flag, so the jump list is rebuilt when the tier changes as well as on
    // first composition.
    LaunchedEffect(appModel.isPremium) { refreshJumpList(appModel, jumpLabels) }
    // The outline icon is used only when the outline setting is on and the model's capabilities
    // allow the menu bar icon choice. Otherwise the window icon is used.
    application.Tray(
        icon = painterResource(
            if (MenuBarIconState.outline && appModel.capabilities.allowsMenuBarIconChoice) "icon-outline.png" else "icon-window.png",
        ),
        state = trayState,
        tooltip = stringResource(Res.string.window_title),
        menu = { trayMenuContent(trayMenuItems, this) },
    )

    // Loaded once and provided as a composition local, so both windows share one state object.
    val textSizePreference = remember { mutableStateOf(TextSizePreferenceStore().load()) }
    // The windows below are recreated whenever the language changes.
    key(languagePreference.languagePreference) {
        // Layout direction is recomputed from the language preference each time the key block
        // rebuilds. A right-to-left language for the system locale gives Rtl, and any other gives
        // Ltr.
        CompositionLocalProvider(
            LocalTextSizePreference provides textSizePreference,
            LocalLayoutDirection provides if (languagePreference.languagePreference.isRtlFor(systemLocale)) {
                LayoutDirection.Rtl
            } else {
                LayoutDirection.Ltr
            },
        ) {
            // The main window gets every shared flag and callback, so requests set by the tray,
            // links or widget reach it through these states.
            application.mainWindow(
                windowState = windowState,
                mainWindowVisible = mainWindowVisible,
                widgetShowing = widgetShowing,
                raiseRequests = mainWindowRaiseRequests,
                textSizePreference = textSizePreference,
                appModel = appModel,
                trayState = trayState,
                onWidgetShowingChange = setWidgetShowing,
                onLanguageChange = applyLanguageChange,
                logADiffRequested = logADiffRequested,
                trayReportRequested = trayReportRequested,
                traySyncRequested = traySyncRequested,
                trayFeatureRequested = trayFeatureRequested,
                selectedTab = selectedTab,
                languagePreference = languagePreference,
                trayRequest = trayRequest,
            )
        }

        // The widget window is only composed while the flag is true, so closing it through
        // setWidgetShowing(false) removes it from the composition.
        if (widgetShowing.widgetShowing) {
            DesktopWidgetWindow(
                application = application,
                appModel = appModel,
                widgetStore = widgetStore,
                onLogADiff = {
                    logADiffRequested.logADiffRequested = true
                    showMainWindow(mainWindowVisible, mainWindowRaiseRequests)
                },
                onClose = { setWidgetShowing(false) },
            )
        }
    }
}
