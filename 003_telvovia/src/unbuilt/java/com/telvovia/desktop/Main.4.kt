package com.telvovia.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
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
import com.telvovia.desktop.support.TrayMenuEntry
import org.jetbrains.compose.resources.stringResource

/**
 * Composes the main window: its close handling, the effects that bring it to the front, and
 * its themed content. The "telvovia.appearance" system property, when set, overrides the
 * system's dark theme setting.
 */
@Composable
private fun ApplicationScope.mainWindow(
    windowState: WindowState,
    mainWindowVisible: MutableState<Boolean>,
    widgetShowing: MutableState<Boolean>,
    raiseRequests: MutableState<Int>,
    textSizePreference: MutableState<*>,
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
) {
    // Reading the state here recomposes the window when visibility changes.
    val windowVisible = mainWindowVisible.mainWindowVisible
    val title = stringResource(Res.string.window_title)
    val painter = painterResource("icon-window.png")
    // The close handler is built once per ApplicationScope, so recompositions pass Window the same
    // lambda.
    val onCloseRequest = remember(this) { { onWindowCloseRequest(this, widgetShowing, mainWindowVisible) } }
    Window(
        onCloseRequest = onCloseRequest,
        state = windowState,
        visible = windowVisible,
        title = title,
        icon = painter,
        undecorated = false,
        transparent = false
    ) {
        val initialEffect = remember(this) { initialWindowEffect(this) }
        // Keyed on Unit, this runs once when the window enters composition and not again on
        // recomposition.
        LaunchedEffect(Unit, initialEffect)
        // Reading the count during composition makes each increment recompose this window, which
        // is what restarts the raise effect.
        val raiseCount = raiseRequests.raiseRequests
        val raiseEffect = remember(this) { raiseWindowEffect(this, raiseRequests) }
        // The effect restarts whenever raiseCount changes, once per showMainWindow call, and any
        // earlier raise still running is cancelled.
        LaunchedEffect(raiseCount, raiseEffect)
        // Only the exact value "dark" selects the dark theme; any other set value forces the light
        // theme, and the system setting is used only when the property is unset.
        val dark = System.getProperty("telvovia.appearance")?.let { it == "dark" } ?: isSystemInDarkTheme()
        TelvoViaTheme(dark) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = Theme.background
            ) {
                mainContent(
                    textSizePreference,
                    appModel,
                    windowState,
                    trayState,
                    onWidgetShowingChange,
                    onLanguageChange,
                    mainWindowVisible,
                    widgetShowing,
                    logADiffRequested,
                    trayReportRequested,
                    traySyncRequested,
                    trayFeatureRequested,
                    selectedTab,
                    languagePreference,
                )
            }
        }
    }
}

private var MutableState<Boolean>.widgetShowing: Boolean
    get() = value
    set(value) {
        this.value = value
    }

// The main window's visibility and its raise-to-front request counter.
private var MutableState<Boolean>.mainWindowVisible: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Int>.raiseRequests: Int
    get() = value
    set(value) {
        this.value = value
    }

private fun showMainWindow(
    mainWindowVisible: MutableState<Boolean>,
    raiseRequests: MutableState<Int>,
) {
    mainWindowVisible.mainWindowVisible = true
    // Incrementing a counter instead of setting a flag gives each call a new key for the raise
    // effect, so the window is raised again even when it is already visible.
    raiseRequests.raiseRequests = raiseRequests.raiseRequests + 1
}

// Pending requests for the main window to act on.
private var MutableState<Boolean>.logADiffRequested: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.trayReportRequested: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.trayFeatureRequested: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.traySyncRequested: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private val MutableState<Boolean>.askedByUrl: Boolean
    get() = value

private var MutableState<LanguagePreference>.languagePreference: LanguagePreference
    get() = value
    set(preference) {
        value = preference
    }

// The index of the selected tab.
private var MutableState<Int>.selectedTab: Int
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Renders the tray context menu entries.
 */
@Composable
private fun trayMenuContent(trayMenuItems: List<TrayMenuEntry>, tray: MenuScope) {
    // Every TrayMenuEntry kind needs a branch here; Separator is matched by equality, not by type.
    trayMenuItems.forEach { logementry ->
        when (logementry) {
            is TrayMenuEntry.Action -> tray.Item(logementry.label, onClick = logementry.onClick)
            TrayMenuEntry.Separator -> tray.Separator()
        }
    }
}
