package com.telvovia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.telvovia.desktop.generated.resources.widget_log_first_diff
import com.telvovia.desktop.generated.resources.window_title
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.AppStorageDirectory
import com.telvovia.desktop.support.CurrencyPreferenceStore
import com.telvovia.desktop.support.DesktopWidgetStore
import com.telvovia.desktop.support.LanguagePreference
import com.telvovia.desktop.support.LanguagePreferenceStore
import com.telvovia.desktop.support.MacGroupContainer
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.PersistenceStore
import com.telvovia.desktop.support.TextSizePreferenceStore
import com.telvovia.desktop.support.TrayMenu
import com.telvovia.desktop.support.TrayMenuLabels
import com.telvovia.desktop.support.WebsiteLink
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
    val firstLaunchArgument = "--screen="
    // Runs on every recomposition. For "--screen=history" this gives "history"; with no such
    // argument it is null.
    requestedScreen = args.firstOrNull { it.startsWith(firstLaunchArgument) }?.removePrefix(firstLaunchArgument)
    val widgetNoDataText = stringResource(Res.string.widget_log_first_diff)
    val appModel = remember {
        // The save callback refers to `model` before it is assigned; lateinit lets the lambda be
        // built first and read the finished instance when it runs.
        lateinit var model: AppModel
        model = AppModel(
            PersistenceStore(AppStorageDirectory.resolve()),
            {
                MacGroupContainer.mirror()
                writeWidgetSnapshot(model, emptyText = widgetNoDataText)
            },
        )
        // A failure while materialising recurring entries does not stop the app from opening.
        runCatching { model.materialiseRecurring() }
        // Mirroring and writing the widget snapshot once at startup means the widget sees current
        // data, including materialised recurring entries, even if nothing is saved this session.
        MacGroupContainer.mirror()
        writeWidgetSnapshot(model, emptyText = widgetNoDataText)
        model
    }
    val widgetStore = remember { DesktopWidgetStore() }
    val widgetShowing = remember {
        // The widget starts visible if it was left showing or if the app was launched with
        // "--screen=widget".
        mutableStateOf(widgetStore.isShowing() || requestedScreen == "widget")
    }
    val setWidgetShowing = remember(widgetStore) {
        { showing: Boolean -> setWidgetShowingFrom(widgetStore, widgetShowing, showing) }
    }
    val mainWindowVisible = remember { mutableStateOf(true) }
    val mainWindowRaiseRequests = remember { mutableStateOf(0) }
    val logADiffRequested = remember { mutableStateOf(false) }
    val trayReportRequested = remember { mutableStateOf(false) }
    val traySyncRequested = remember { mutableStateOf(false) }
    val trayFeatureRequested = remember { mutableStateOf(false) }
    // Keyed on the flag so the effect reruns when it changes; the inner check ignores the change
    // back to false.
    LaunchedEffect(isAskedByUrl(logADiffFromUrl)) {
        if (isAskedByUrl(logADiffFromUrl)) {
            requestLogADiff(logADiffRequested, true)
            setMainWindowVisible(mainWindowVisible, true)
        }
    }
    CurrencyPreferenceStore().apply()
    val languageStore = remember { LanguagePreferenceStore() }
    // Captured once, before the Locale.setDefault calls below replace the default, so it keeps the
    // language the system started with and not the user's override.
    val systemLocale = remember { Locale.getDefault() }
    val languagePreference = remember {
        mutableStateOf(languageStore.load())
    }
    // Set during composition, so the locale is in place before the windows below read strings or
    // format money.
    Locale.setDefault(currentLanguagePreference(languagePreference).localeFor(systemLocale))
    MoneyFormatting.locale = currentLanguagePreference(languagePreference).moneyLocaleFor(systemLocale)
    val applyLanguageChange = remember(languageStore) {
        { changed: LanguagePreference ->
            languageStore.save(changed)
            // The preference is saved before the state changes, so the recomposition it triggers
            // already matches what is stored.
            languagePreference.value = changed
            val locale = changed.localeFor(systemLocale)
            Locale.setDefault(locale)
            MoneyFormatting.locale = changed.moneyLocaleFor(systemLocale)
        }
    }
    // Tab indices: 0 is the default, 1 goals, 2 history, 3 settings.
    val selectedTab = remember {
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
        stringResource(Res.string.tray_log_a_diff),
        stringResource(Res.string.tray_open_app),
        stringResource(Res.string.tray_hide_widget),
        stringResource(Res.string.tray_show_widget),
        stringResource(Res.string.tray_sync),
        stringResource(Res.string.tray_rate),
        stringResource(Res.string.tray_share),
        stringResource(Res.string.tray_visit_website),
        stringResource(Res.string.tray_report_a_bug),
        stringResource(Res.string.tray_request_a_feature),
        stringResource(Res.string.tray_quit),
    )
    val trayMenuItems = TrayMenu.items(
        trayMenuLabels,
        isWidgetShowing(widgetShowing),
        {
            // The main window is shown before the request is raised, so the log form opens in a
            // visible window.
            showMainWindow(mainWindowVisible, mainWindowRaiseRequests)
            requestLogADiff(logADiffRequested, true)
        },
        { showMainWindow(mainWindowVisible, mainWindowRaiseRequests) },
        { setWidgetShowing(!isWidgetShowing(widgetShowing)) },
        { requestTraySync(traySyncRequested, mainWindowVisible, mainWindowRaiseRequests) },
        { runCatching { Desktop.getDesktop().browse(URI(WebsiteLink.review())) } },
        {
            WebsiteLink.copyShareText(shareText)
            trayState.sendNotification(Notification(windowTitle, shareCopied))
        },
        { runCatching { Desktop.getDesktop().browse(URI(WebsiteLink.visit("tray"))) } },
        { requestTrayReport(trayReportRequested, mainWindowVisible, mainWindowRaiseRequests) },
        { requestTrayFeature(trayFeatureRequested, mainWindowVisible, mainWindowRaiseRequests) },
        application::exitApplication,
    )
    // The tray sits outside the language key below, so it survives a language change; its labels
    // update through normal recomposition.
    application.Tray(
        icon = painterResource("icon-window.png"),
        state = trayState,
        tooltip = stringResource(Res.string.window_title),
        menu = { trayMenuContent(trayMenuItems, this) },
    )

    val textSizePreference = remember { mutableStateOf(TextSizePreferenceStore().load()) }
    // The windows below are recreated whenever the language changes.
    key(currentLanguagePreference(languagePreference)) {
        CompositionLocalProvider(
            LocalTextSizePreference provides textSizePreference,
            LocalLayoutDirection provides if (currentLanguagePreference(languagePreference).isRtlFor(systemLocale)) {
                LayoutDirection.Rtl
            } else {
                LayoutDirection.Ltr
            },
        ) {
            appWindowContent(
                application = application,
                windowState = windowState,
                mainWindowVisible = mainWindowVisible,
                widgetShowing = widgetShowing,
                mainWindowRaiseRequests = mainWindowRaiseRequests,
                textSizePreference = textSizePreference,
                appModel = appModel,
                trayState = trayState,
                setWidgetShowing = setWidgetShowing,
                applyLanguageChange = applyLanguageChange,
                logADiffRequested = logADiffRequested,
                trayReportRequested = trayReportRequested,
                traySyncRequested = traySyncRequested,
                trayFeatureRequested = trayFeatureRequested,
                selectedTab = selectedTab,
                languagePreference = languagePreference,
            )
        }

        // The widget window is inside the key too, so it is also rebuilt in the new language and
        // direction.
        if (isWidgetShowing(widgetShowing)) {
            DesktopWidgetWindow(
                application = application,
                appModel = appModel,
                widgetStore = widgetStore,
                onLogADiff = {
                    requestLogADiff(logADiffRequested, true)
                    setMainWindowVisible(mainWindowVisible, true)
                },
                onClose = { setWidgetShowing(false) },
            )
        }
    }
}
