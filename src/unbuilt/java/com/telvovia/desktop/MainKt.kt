/*
 * Provides the desktop window's small UI pieces and the event handlers that the main window, tray
 * and menu call. Each handler changes Compose MutableState holders passed in by the caller, so the
 * UI that reads those holders recomposes. The tray handlers all follow one pattern: first call
 * showMainWindow with the visibility flag and the raise counter, then set either a TrayRequest
 * value or the log-a-diff flag for the main window to act on. Choosing a language changes the JVM
 * default locale and the money formatting locale before the choice is saved. Changes to widget
 * visibility are kept in the Compose state and in the widget store.
 */
package com.telvovia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.MenuScope
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.DesktopWidgetStore
import com.telvovia.desktop.support.LanguagePreference
import com.telvovia.desktop.support.LanguagePreferenceStore
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.QuickKey
import com.telvovia.desktop.support.TrayRequest
import com.telvovia.desktop.support.VoiceLines
import com.telvovia.desktop.support.writeVoiceSnapshot
import com.telvovia.desktop.support.writeWidgetSnapshot
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

/**
 * The tab label is drawn as a clickable pill. A corner radius of 999.dp rounds both ends fully for
 * any realistic height. Selection changes the background, text colour and weight at once, and
 * disabling wrapping keeps a long label on one line.
 */
@Composable
private fun TabButton(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) Theme.surface else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        color = if (selected) Theme.accent else Theme.inkSoft,
        fontSize = 14.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        softWrap = false,
        maxLines = 1,
    )
}

/** Writes the widget and voice snapshots for the given model. */
private fun writeSnapshots(widgetLogFirstDiffText: String, voiceLines: VoiceLines, model: AppModel) {
    // The widget snapshot takes the log-a-diff text and the voice snapshot takes the voice lines.
    // Both are built from the same model.
    writeWidgetSnapshot(model, logFirstDiffText = widgetLogFirstDiffText)
    writeVoiceSnapshot(model, voiceLines)
}

private fun onWidgetShowingChanged(
    widgetStore: DesktopWidgetStore,
    widgetShowing: MutableState<Boolean>,
    showing: Boolean,
) {
    // The Compose flag changes first, so the UI updates, and then the same value goes to the
    // store. This keeps the in-memory state and the stored state in agreement.
    widgetShowing.value = showing
    widgetStore.setShowing(showing)
}

/** Applies the chosen language to the default locale and money formatting, then stores it. */
private fun onLanguageChosen(
    systemLocale: Locale?,
    languageStore: LanguagePreferenceStore,
    languagePreference: MutableState<LanguagePreference>,
    chosen: LanguagePreference,
) {
    // systemLocale must be non-null: the !! throws NullPointerException otherwise. After that
    // check, the next line can use it without another check. Setting the default locale affects
    // all later locale-sensitive formatting in the JVM.
    Locale.setDefault(chosen.localeFor(systemLocale!!))
    MoneyFormatting.setLocale(chosen.moneyLocaleFor(systemLocale))
    languagePreference.value = chosen
    // Saving happens last, so a failure in the locale steps above stops the choice from being
    // stored.
    languageStore.save(chosen)
}

private fun onTrayLogADiff(
    logADiffRequested: MutableState<Boolean>,
    mainWindowVisible: MutableState<Boolean>,
    raiseRequests: MutableState<Int>,
) {
    // The window is shown before the flag is set, so the request is raised on a visible window.
    showMainWindow(mainWindowVisible, raiseRequests)
    logADiffRequested.value = true
}

private fun onTraySync(
    trayRequest: MutableState<TrayRequest>,
    mainWindowVisible: MutableState<Boolean>,
    raiseRequests: MutableState<Int>,
) {
    // Each tray handler from here on makes the same call to show the window and then sets a single
    // TrayRequest. A second tray action before the first is handled replaces the earlier request
    // value.
    showMainWindow(mainWindowVisible, raiseRequests)
    trayRequest.value = TrayRequest.SYNC
}

private fun onTrayLock(
    trayRequest: MutableState<TrayRequest>,
    mainWindowVisible: MutableState<Boolean>,
    raiseRequests: MutableState<Int>,
) {
    showMainWindow(mainWindowVisible, raiseRequests)
    trayRequest.value = TrayRequest.LOCK
}

private fun onTrayWhatsNew(
    trayRequest: MutableState<TrayRequest>,
    mainWindowVisible: MutableState<Boolean>,
    raiseRequests: MutableState<Int>,
) {
    showMainWindow(mainWindowVisible, raiseRequests)
    trayRequest.value = TrayRequest.WHATS_NEW
}

private fun onTrayLanguage(
    trayRequest: MutableState<TrayRequest>,
    mainWindowVisible: MutableState<Boolean>,
    raiseRequests: MutableState<Int>,
) {
    showMainWindow(mainWindowVisible, raiseRequests)
    trayRequest.value = TrayRequest.LANGUAGE
}

private fun onTrayWelcomeGuide(
    trayRequest: MutableState<TrayRequest>,
    mainWindowVisible: MutableState<Boolean>,
    raiseRequests: MutableState<Int>,
) {
    showMainWindow(mainWindowVisible, raiseRequests)
    trayRequest.value = TrayRequest.WELCOME_GUIDE
}

private fun onTrayReportBug(
    trayRequest: MutableState<TrayRequest>,
    mainWindowVisible: MutableState<Boolean>,
    raiseRequests: MutableState<Int>,
) {
    showMainWindow(mainWindowVisible, raiseRequests)
    trayRequest.value = TrayRequest.REPORT_BUG
}

private fun onTrayRequestFeature(
    trayRequest: MutableState<TrayRequest>,
    mainWindowVisible: MutableState<Boolean>,
    raiseRequests: MutableState<Int>,
) {
    showMainWindow(mainWindowVisible, raiseRequests)
    trayRequest.value = TrayRequest.REQUEST_FEATURE
}

/** While the widget is showing, closing the main window only hides it; otherwise the app exits. */
private fun onMainWindowCloseRequest(
    application: ApplicationScope,
    widgetShowing: MutableState<Boolean>,
    mainWindowVisible: MutableState<Boolean>,
) {
    // Hiding the window keeps the application running, so the widget stays on screen.
    if (widgetShowing.value) {
        mainWindowVisible.value = false
    } else {
        application.exitApplication()
    }
}

/** One menu item per quick key, each with its keyboard shortcut. */
@Composable
private fun MenuScope.quickKeyItems(
    logADiffRequested: MutableState<Boolean>,
    selectedTab: MutableState<Int>,
) {
    // The menu has one item for each QuickKey entry, in declaration order. Keying remember on the
    // entry keeps each click lambda the same across recompositions.
    QuickKey.entries.forEach { quick ->
        Item(
            stringResource(quick.label),
            shortcut = quick.shortcut,
            onClick = remember(quick) { { go(logADiffRequested, selectedTab, quick) } },
        )
    }
}

private fun onTabSelected(selectedTab: MutableState<Int>, tab: Int) {
    // The tab is stored as a plain Int, and this function does not check its range.
    selectedTab.value = tab
}
