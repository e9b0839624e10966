/*
 * Starts the desktop application. It builds one shared AppModel from on-disk storage, and that
 * model rewrites the snapshot files each time it changes. Tray actions, launch arguments and URL
 * quick keys do not drive windows directly: they only change Compose state (a visibility flag, a
 * raise counter, a pending tray request, the selected tab), and MainWindow reacts to that state.
 * The chosen language sets the JVM default locale and the money locale, and a key on it rebuilds
 * the main window and widget subtree when it changes. The widget window exists only while
 * widgetShowing is true, and that flag is kept in step with DesktopWidgetStore.
 */
package com.telvovia.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.lock_settings_toggle
import com.telvovia.desktop.generated.resources.settings_language_title
import com.telvovia.desktop.generated.resources.settings_welcome_guide
import com.telvovia.desktop.generated.resources.settings_whats_new_title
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
import com.telvovia.desktop.generated.resources.tray_visit_website
import com.telvovia.desktop.generated.resources.voice_goal
import com.telvovia.desktop.generated.resources.voice_this_week
import com.telvovia.desktop.generated.resources.widget_log_first_diff
import com.telvovia.desktop.generated.resources.window_title
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.AppStorageDirectory
import com.telvovia.desktop.support.CurrencyPreferenceStore
import com.telvovia.desktop.support.DesktopWidgetStore
import com.telvovia.desktop.support.LanguagePreference
import com.telvovia.desktop.support.LanguagePreferenceStore
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.PersistenceStore
import com.telvovia.desktop.support.QuickKey
import com.telvovia.desktop.support.TextSizePreference
import com.telvovia.desktop.support.TextSizePreferenceStore
import com.telvovia.desktop.support.TrayMenu
import com.telvovia.desktop.support.TrayMenuLabels
import com.telvovia.desktop.support.VoiceLines
import com.telvovia.desktop.support.WebsiteLink
import com.telvovia.desktop.widget.DesktopWidgetWindow
import org.jetbrains.compose.resources.stringResource
import java.awt.Desktop
import java.net.URI
import java.util.Locale

/**
 * Global state that can be set outside composition. The LaunchedEffect in app reacts only when the
 * value actually changes, so setting the same key twice in a row does nothing the second time.
 */
internal val quickKeyFromUrl = mutableStateOf(QuickKey.NONE)

/**
 * Has no default: reading it outside the provider in app throws. It carries the MutableState
 * itself, so descendants can both read and change the text size.
 */
internal val LocalTextSizePreference: ProvidableCompositionLocal<MutableState<TextSizePreference>> =
    staticCompositionLocalOf {
        error("No TextSizePreference state provided")
    }

// The screen named by a --screen= launch argument, if any.
private var requestedScreen: String? = null

fun app(args: Array<String>) = application {
    // Takes the first argument with the prefix, for example "--screen=history" becomes "history".
    // With no such argument this is null, and the tab and widget choices below fall back to their
    // defaults.
    requestedScreen = args.firstOrNull { it.startsWith("--screen=") }?.removePrefix("--screen=")
    val widgetLogFirstDiffText = stringResource(Res.string.widget_log_first_diff)
    val voiceLines = VoiceLines(
        logged = stringResource(Res.string.voice_this_week),
        goal = stringResource(Res.string.voice_goal),
    )
    // Kept across recompositions and rebuilt only when the localized texts or the VoiceLines value
    // change, so the snapshots use the current wording.
    val writeSnapshots = remember(widgetLogFirstDiffText, voiceLines) {
        { model: AppModel ->
            writeGoalVoice(model, widgetLogFirstDiffText, voiceLines)
            writeWidgetState(model)
        }
    }
    // Created once per application. The lateinit lets the change callback refer to the model that
    // is still being constructed.
    val model = remember {
        lateinit var created: AppModel
        // The model writes fresh snapshots every time it changes.
        created = AppModel(PersistenceStore(AppStorageDirectory.resolve())) { writeSnapshots(created) }
        // A failure while filling in recurring entries must not stop the app from starting.
        runCatching { created.materialiseRecurring() }
        // Writes once at startup, so the snapshot files exist before any change happens.
        writeSnapshots(created)
        created
    }
    val widgetStore = remember { DesktopWidgetStore() }
    // The flag starts true if the store says the widget was showing or if the launch asked for
    // "widget". The launch argument alone does not write to the store.
    var widgetShowing by remember { mutableStateOf(widgetStore.isShowing || requestedScreen == "widget") }
    // Each change goes through here, so the stored flag and the Compose state never drift apart.
    val setWidgetShowing = remember(widgetStore) {
        { showing: Boolean ->
            widgetStore.isShowing = showing
            widgetShowing = showing
        }
    }
    var mainWindowVisible by remember { mutableStateOf(true) }
    // A counter rather than a boolean, so every request is a new value. MainWindow can then react
    // even when the window is already visible.
    var raiseRequests by remember { mutableStateOf(0) }
    var logADiffRequested by remember { mutableStateOf(false) }
    // The pending tray action for MainWindow to handle. Null means there is nothing pending.
    var trayRequest by remember { mutableStateOf<TrayRequest?>(null) }
    // Runs on every recomposition of this body, each time with a fresh store instance.
    CurrencyPreferenceStore().apply()
    val languageStore = remember { LanguagePreferenceStore() }
    val systemLocale = remember { Locale.getDefault() }
    val languagePreference = remember { mutableStateOf(languageStore.load()) }
    val preference by languagePreference
    // Applied during composition, before MainWindow and the widget are composed, so they format
    // with the chosen locale.
    Locale.setDefault(preference.localeFor(systemLocale))
    MoneyFormatting.setLocale(preference.moneyLocaleFor(systemLocale))
    // Saves the choice first, then updates the state that triggers recomposition. It also sets
    // both locales directly, so code that runs before the recomposition already sees the new
    // locale.
    val onLanguageChange = remember(languageStore) {
        { language: LanguagePreference ->
            languageStore.save(language)
            languagePreference.value = language
            val now = language.localeFor(systemLocale)
            Locale.setDefault(
                now
            )
            MoneyFormatting.setLocale(language.moneyLocaleFor(systemLocale))
        }
    }
    // Maps the launch screen to a tab index. For example, "goaleditor" and "goals" give 1,
    // "settings-bottom" gives 3, and anything else or no argument gives 0.
    val selectedTab = remember {
        mutableStateOf(
            when (requestedScreen) {
                "goaleditor" -> 1
                "goals" -> 1
                "history" -> 2
                "settings", "settings-bottom" -> 3
                else -> 0
            }
        )
    }
    val askedByUrl by quickKeyFromUrl
    // Q_NEW_DIFF opens the log flow and raises the window. Q_GOALS and Q_HISTORY switch tab and
    // clear the log flag but only make the window visible, without incrementing the raise counter.
    // Any other value, including NONE, does nothing.
    LaunchedEffect(askedByUrl) {
        when (askedByUrl) {
            QuickKey.Q_NEW_DIFF -> { logADiffRequested = true; mainWindowVisible = true; raiseRequests += 1 }
            QuickKey.Q_GOALS -> { mainWindowVisible = true; selectedTab.value = 1; logADiffRequested = false }
            QuickKey.Q_HISTORY -> { mainWindowVisible = true; selectedTab.value = 2; logADiffRequested = false }
            else -> {}
        }
    }
    val windowState = rememberWindowState(width = 1440.dp, height = 900.dp)
    val trayState = rememberTrayState()
    val shareMessage = stringResource(Res.string.share_message)
    val shareCopied = stringResource(Res.string.tray_share_copied)
    val windowTitle = stringResource(Res.string.window_title)
    val trayMenuLabels = TrayMenuLabels(
        logADiff = stringResource(Res.string.tray_log_a_diff),
        openApp = stringResource(Res.string.tray_open_app),
        hideWidget = stringResource(Res.string.tray_hide_widget),
        showWidget = stringResource(Res.string.tray_show_widget),
        sync = stringResource(Res.string.tray_sync),
        rate = stringResource(Res.string.tray_rate),
        share = stringResource(Res.string.tray_share),
        lockSettings = stringResource(Res.string.lock_settings_toggle),
        whatsNew = stringResource(Res.string.settings_whats_new_title),
        visitWebsite = stringResource(Res.string.tray_visit_website),
        language = stringResource(Res.string.settings_language_title),
        welcomeGuide = stringResource(Res.string.settings_welcome_guide),
        reportABug = stringResource(Res.string.tray_report_a_bug),
        requestAFeature = stringResource(Res.string.tray_request_a_feature),
        quit = stringResource(Res.string.tray_quit),
    )
    val menu = TrayMenu
    val showingWidget = widgetShowing
    // Remembered against the application scope, so the menu gets a stable reference to
    // exitApplication.
    val onQuit = remember(this) { this::exitApplication }
    val onLogADiff = remember {
        {
            logADiffRequested = true
            mainWindowVisible = true
            raiseRequests += 1
        }
    }
    val onShowMain = remember {
        {
            mainWindowVisible = true
            raiseRequests += 1
        }
    }

    // widgetShowing is a delegated local, so the lambda reads the current value each time it runs
    // rather than the value it saw when created.
    val onToggleWidget = remember(setWidgetShowing) {
        { setWidgetShowing(!widgetShowing) }
    }

    // Every tray request handler follows the same pattern: record the request, make the main
    // window visible, and bump the raise counter.
    val onTrayRequest = remember {
        {
            trayRequest =
                TrayRequest.Sync
            mainWindowVisible = true
            raiseRequests += 1
        }
    }

    // Opens the store review page in the browser; failures are ignored.
    val onReview = remember<() -> Unit>(this) {
        {
            // If browsing is unsupported or fails, runCatching swallows the error and nothing
            // happens.
            runCatching { Desktop.getDesktop().browse(URI(WebsiteLink.review())) }
        }
    }

    // Copies the text and confirms with a tray notification. It leaves the main window as it is.
    val onShare = remember(shareMessage, trayState, windowTitle, shareCopied) {
        {
            WebsiteLink.copyShareText(shareMessage)
            trayState.sendNotification(Notification(windowTitle, shareCopied))
        }
    }
    val onTrayRequest2 = remember {
        {
            trayRequest = TrayRequest.LockSettings
            mainWindowVisible = true
            raiseRequests += 1
        }
    }
    val onTrayRequest3 = remember {
        {
            trayRequest = TrayRequest.WhatsNew
            mainWindowVisible = true
            raiseRequests += 1
        }
    }
    val onVisit = remember<() -> Unit>(this) {
        {
            // Opens the website link built with the "tray" argument. Failures are ignored, as for
            // the review link.
            runCatching { Desktop.getDesktop().browse(URI(WebsiteLink.visit("tray"))) }
        }
    }
    val onTrayRequest4 = remember {
        {
            trayRequest = TrayRequest.Language
            mainWindowVisible = true
            raiseRequests += 1
        }
    }
    val onTrayRequest5 = remember {
        {
            trayRequest = TrayRequest.WelcomeGuide
            mainWindowVisible = true
            raiseRequests += 1
        }
    }
    val onTrayRequest6 = remember {
        {
            trayRequest = TrayRequest.ReportABug
            mainWindowVisible = true
            raiseRequests += 1
        }
    }
    val onTrayRequest7 = remember {
        {
            trayRequest = TrayRequest.RequestAFeature
            mainWindowVisible = true
            raiseRequests += 1
        }
    }
    // The handlers are passed by position, and most share the type () -> Unit. Swapping two of
    // them still compiles but wires the wrong action to a menu entry, so this order must match the
    // parameters of TrayMenu.items.
    val trayMenuItems = menu.items(
        trayMenuLabels,
        showingWidget,
        onLogADiff,
        onShowMain,
        onToggleWidget,
        onTrayRequest,
        onReview,
        onShare,
        onTrayRequest2,
        onTrayRequest3,
        onVisit,
        onTrayRequest4,
        onTrayRequest5,
        onTrayRequest6,
        onTrayRequest7,
        onQuit,
    )
    // The icon is loaded from the classpath resource "icon-window.png". The menu is rebuilt from
    // trayMenuItems on each composition.
    Tray(
        icon = painterResource("icon-window.png"),
        state = trayState,
        tooltip = stringResource(Res.string.window_title),
        menu = {
            TrayMenuContent(trayMenuItems)
        }
    )
    // Loaded once and shared through LocalTextSizePreference. Because it sits outside the key
    // below, it survives a language change.
    val textSizePreference = remember { mutableStateOf(TextSizePreferenceStore().load()) }
    // When the language changes, everything inside is disposed and composed again, so remembered
    // state inside MainWindow and the widget resets and strings reload. State remembered above,
    // such as the model, window state and selected tab, is kept.
    key(preference) {
        CompositionLocalProvider(
            LocalTextSizePreference provides textSizePreference,
            LocalLayoutDirection provides if (preference.isRtlFor(systemLocale)) LayoutDirection.Rtl else LayoutDirection.Ltr
        ) {
            MainWindow(
                applicationScope = this@application,
                windowState = windowState,
                mainWindowVisible = mainWindowVisible,
                widgetShowing = widgetShowing,
                raiseRequests = raiseRequests,
                textSizePreference = textSizePreference,
                state = model,
                trayState = trayState,
                setWidgetShowing = setWidgetShowing,
                onLanguageChange = onLanguageChange,
                writeSnapshots = writeSnapshots,
                logADiffRequested = logADiffRequested,
                trayRequest = trayRequest,
                selectedTab = selectedTab,
                languagePreference = languagePreference
            )
        }
        // The widget window is composed only while the flag is true. Setting the flag false
        // disposes the window.
        if (widgetShowing) {
            val onWidgetOpen = remember {
                {
                    // Asks the main window to open the log-a-diff flow, and brings it to the front.
                    logADiffRequested = true
                    mainWindowVisible = true
                    raiseRequests += 1
                }
            }
            // Closing the widget goes through setWidgetShowing, so the hidden state is also saved
            // in the store.
            val onWidgetClose = remember(setWidgetShowing) {
                { setWidgetShowing(false) }
            }
            DesktopWidgetWindow(
                applicationScope = this@application,
                state = model,
                store = widgetStore,
                onOpenRequest = onWidgetOpen,
                onClose = onWidgetClose
            )
        }
    }
}
