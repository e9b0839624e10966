package com.telvovia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.TrayState
import androidx.compose.ui.window.WindowState
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.DesktopWidgetStore
import com.telvovia.desktop.support.LanguagePreference
import com.telvovia.desktop.support.LanguagePreferenceStore
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.TextSizePreference
import java.util.Locale

@Composable private fun TabButton(label: String, selected: Boolean, onClick: () -> Unit) {
    val fg = if (selected) Theme.accent else Theme.inkSoft
    val weight = if (selected) FontWeight.SemiBold else FontWeight.Normal
    val bg = if (selected) Theme.surface else Color.Transparent
    // Clip comes before background and clickable so both follow the pill shape. Padding comes
    // after clickable so the whole padded area takes clicks.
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

private fun onWidgetShowingChanged(
    widgetStore: DesktopWidgetStore,
    widgetShowing: MutableState<Boolean>,
    showing: Boolean,
) {
    // In-memory state changes first so the UI reacts, then the choice is persisted.
    updateWidgetShowing(widgetShowing, showing)
    widgetStore.setShowing(showing)
}

private fun onLanguageChosen(
    systemLocale: Locale,
    languageStore: LanguagePreferenceStore,
    languagePreference: MutableState<LanguagePreference>,
    chosen: LanguagePreference,
) {
    // The default locale and the money locale are set before the preference state changes, so
    // anything recomposed on the new preference reads the new locales. Money formatting gets its
    // own locale, which may differ from the display locale.
    Locale.setDefault(chosen.localeFor(systemLocale))
    MoneyFormatting.locale = chosen.moneyLocaleFor(systemLocale)
    updateLanguagePreference(languagePreference, chosen)
    languageStore.save(chosen)
}

private fun onTraySyncRequested(
    traySyncRequested: MutableState<Boolean>,
    mainWindowVisible: MutableState<Boolean>,
    raiseRequests: MutableState<Int>,
) {
    // The window is shown and raised before the flag is set, so the request lands in a visible
    // window. The flag stays true until AppRoot calls its clear callback.
    showMainWindow(mainWindowVisible, raiseRequests)
    updateTraySyncRequested(traySyncRequested, true)
}

private fun onTrayReportRequested(
    trayReportRequested: MutableState<Boolean>,
    mainWindowVisible: MutableState<Boolean>,
    raiseRequests: MutableState<Int>,
) {
    showMainWindow(mainWindowVisible, raiseRequests)
    updateTrayReportRequested(trayReportRequested, true)
}

private fun onTrayFeatureRequested(
    trayFeatureRequested: MutableState<Boolean>,
    mainWindowVisible: MutableState<Boolean>,
    raiseRequests: MutableState<Int>,
) {
    showMainWindow(mainWindowVisible, raiseRequests)
    updateTrayFeatureRequested(trayFeatureRequested, true)
}

// While the desktop widget is showing, closing the main window only hides it.
private fun onCloseRequested(
    applicationScope: ApplicationScope,
    widgetShowing: MutableState<Boolean>,
    mainWindowVisible: MutableState<Boolean>,
) {
    if (isWidgetShowing(widgetShowing)) {
        updateMainWindowVisible(mainWindowVisible, false)
    } else {
        // Exiting closes every window, tray included, not just this one.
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
) {
    // This is read outside the provider below, so it holds the platform density, not the
    // overridden one.
    val systemDensity = LocalDensity.current
    CompositionLocalProvider(
        LocalDensity provides Density(
            density = systemDensity.density,
            fontScale = textSizePreference.value.fontScaleFor(systemDensity.fontScale),
        ),
    ) {
        // Each tray or log request goes in with a callback that resets it to false, so each
        // request is handled once rather than on every recomposition.
        AppRoot(appModel, windowState, trayState,
            isMainWindowVisible(mainWindowVisible),
            isWidgetShowing(widgetShowing), setWidgetShowing,
            isLogADiffRequested(logADiffRequested), { updateLogADiffRequested(logADiffRequested, false) },
            isTrayReportRequested(trayReportRequested), { updateTrayReportRequested(trayReportRequested, false) },
            isTraySyncRequested(traySyncRequested), { updateTraySyncRequested(traySyncRequested, false) },
            isTrayFeatureRequested(trayFeatureRequested), { updateTrayFeatureRequested(trayFeatureRequested, false) },
            currentTab(selectedTab), { updateSelectedTab(selectedTab, it) },
            currentLanguagePreference(languagePreference), onLanguageChange)
    }
}
