/*
 * Wires up the desktop app's window layer: small read and write helpers over Compose MutableState
 * values, the tray menu rendering and the main window. Callers hand the same state objects to
 * every helper, so a write made by showMainWindow or handleQuickKey is seen wherever that state is
 * read during composition. The main window takes its visibility from the shared flag and passes
 * everything else on to appWindowContent. Tray menu entries become menu items in list order.
 */
package com.telvovia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.MenuScope
import androidx.compose.ui.window.TrayState
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.window_title
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.LanguagePreference
import com.telvovia.desktop.support.QuickKey
import com.telvovia.desktop.support.TrayMenuEntry
import com.telvovia.desktop.support.TrayRequest
import org.jetbrains.compose.resources.stringResource

/**
 * These one-line accessors only get or set .value, but reading one during composition still
 * subscribes the caller to later changes of that state.
 */
private fun readWidgetShowing(widgetShowing: MutableState<Boolean>): Boolean = widgetShowing.value

private fun writeWidgetShowing(widgetShowing: MutableState<Boolean>, value: Boolean) {
    widgetShowing.value = value
}

private fun readMainWindowVisible(mainWindowVisible: MutableState<Boolean>): Boolean = mainWindowVisible.value

private fun writeMainWindowVisible(mainWindowVisible: MutableState<Boolean>, value: Boolean) {
    mainWindowVisible.value = value
}

internal fun readRaiseRequests(raiseRequests: MutableState<Int>): Int = raiseRequests.value

private fun writeRaiseRequests(raiseRequests: MutableState<Int>, value: Int) {
    raiseRequests.value = value
}

/**
 * Shows the main window and asks for it to be raised. The counter is incremented rather than set,
 * so every call changes its value (3 becomes 4) even when the window was already visible.
 */
internal fun showMainWindow(
    mainWindowVisible: MutableState<Boolean>,
    raiseRequests: MutableState<Int>,
) {
    writeMainWindowVisible(mainWindowVisible, true)
    writeRaiseRequests(raiseRequests, readRaiseRequests(raiseRequests) + 1)
}

private fun readLogADiffRequested(logADiffRequested: MutableState<Boolean>): Boolean = logADiffRequested.value

private fun writeLogADiffRequested(logADiffRequested: MutableState<Boolean>, value: Boolean) {
    logADiffRequested.value = value
}

private fun readTrayRequest(trayRequest: MutableState<TrayRequest>): TrayRequest = trayRequest.value

private fun writeTrayRequest(trayRequest: MutableState<TrayRequest>, request: TrayRequest) {
    trayRequest.value = request
}

private fun readLanguagePreference(languagePreference: MutableState<LanguagePreference>): LanguagePreference =
    languagePreference.value

private fun writeLanguagePreference(
    languagePreference: MutableState<LanguagePreference>,
    preference: LanguagePreference,
) {
    languagePreference.value = preference
}

private fun readSelectedTab(selectedTab: MutableState<Int>): Int = selectedTab.value

private fun writeSelectedTab(selectedTab: MutableState<Int>, value: Int) {
    selectedTab.value = value
}

/** Carries out a quick-access shortcut. */
internal fun handleQuickKey(
    logADiffRequested: MutableState<Boolean>,
    selectedTab: MutableState<Int>,
    quick: QuickKey,
) {
    // THIS_WEEK selects tab 0 and MY_GOALS selects tab 1. LOG_A_DIFF leaves the tab alone and only
    // raises the request flag, so LOG_A_DIFF followed by MY_GOALS ends with the flag true and tab
    // 1 selected.
    when (quick) {
        QuickKey.LOG_A_DIFF -> writeLogADiffRequested(logADiffRequested, true)

        QuickKey.THIS_WEEK -> writeSelectedTab(selectedTab, 0)

        QuickKey.MY_GOALS -> writeSelectedTab(selectedTab, 1)
    }
}

internal fun readAskedByUrl(askedByUrl: MutableState<QuickKey?>): QuickKey? = askedByUrl.value

@Composable
private fun MenuScope.TrayMenuItems(trayMenuItems: List<TrayMenuEntry>) {
    // Each Action entry shows its label and runs its own onClick, and each Separator entry draws a
    // divider.
    trayMenuItems.forEach { entry ->
        when (entry) {
            is TrayMenuEntry.Action ->
                Item(text = entry.label, onClick = entry.onClick)

            TrayMenuEntry.Separator -> Separator()
        }
    }
}

/** The main app window, shown or hidden by the main-window-visible flag. */
@Composable
private fun ApplicationScope.AppWindow(
    windowState: WindowState,
    mainWindowVisible: MutableState<Boolean>,
    widgetShowing: MutableState<Boolean>,
    raiseRequests: MutableState<Int>,
    textSizePreference: MutableState<TextSizePreference>,
    appModel: AppModel,
    trayState: TrayState,
    setWidgetShowing: (Boolean) -> Unit,
    onLanguageChange: (LanguagePreference) -> Unit,
    writeSnapshots: (AppModel) -> Unit,
    logADiffRequested: MutableState<Boolean>,
    trayRequest: MutableState<TrayRequest>,
    selectedTab: MutableState<Int>,
    languagePreference: MutableState<LanguagePreference>,
) {
    // Reading the flag during composition means any change to it recomposes this Window with the
    // new visibility.
    val visibleState = readMainWindowVisible(mainWindowVisible)
    // The close handler is remembered with this ApplicationScope as its key, so the same lambda is
    // reused across recompositions. Closing goes through onMainWindowClose with the widget and
    // visibility flags instead of ending the application here.
    Window(
        onCloseRequest = remember(this) { { onMainWindowClose(this, widgetShowing, mainWindowVisible) } },
        state = windowState,
        visible = visibleState,
        title = stringResource(Res.string.window_title),
        icon = painterResource("icon-window.png"),
    ) {
        // Shared state and callbacks pass through unchanged, along with this FrameWindowScope, so
        // the content reads and writes the same state objects the caller supplied.
        appWindowContent(
            raiseRequests = raiseRequests,
            textSizePreference = textSizePreference,
            appModel = appModel,
            windowState = windowState,
            trayState = trayState,
            setWidgetShowing = setWidgetShowing,
            onLanguageChange = onLanguageChange,
            writeSnapshots = writeSnapshots,
            mainWindowVisible = mainWindowVisible,
            widgetShowing = widgetShowing,
            logADiffRequested = logADiffRequested,
            trayRequest = trayRequest,
            selectedTab = selectedTab,
            languagePreference = languagePreference,
            frameWindowScope = this,
        )
    }
}
