/*
 * Builds the main window's Compose content from state holders supplied by the caller. Current
 * values flow down to AppRoot, and changes come back through callbacks that write into the same
 * MutableState objects. The Go menu item sets logADiffRequested to true, and AppRoot resets it to
 * false through onLogADiffChange. trayRequest is cleared to null in the same way. Text size is
 * applied by overriding LocalDensity around AppRoot.
 */
package com.telvovia.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.TrayState
import androidx.compose.ui.window.WindowState
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.menu_go
import com.telvovia.desktop.generated.resources.menu_log_a_diff
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.LanguagePreference
import com.telvovia.desktop.support.TextSizePreference
import com.telvovia.desktop.support.TrayRequest
import org.jetbrains.compose.resources.stringResource
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent

// Content of the main window: its menu bar, window effects, theme and root view.
@Composable
private fun FrameWindowScope.app(
    mainWindowVisible: MutableState<Boolean>,
    widgetShowing: MutableState<Boolean>,
    trayRequest: MutableState<TrayRequest?>,
    raiseRequests: MutableState<Int>,
    textSizePreference: MutableState<TextSizePreference>,
    logADiffRequested: MutableState<Boolean>,
    selectedTab: MutableState<Int>,
    languagePreference: MutableState<LanguagePreference>,
    appModel: AppModel,
    windowState: WindowState,
    trayState: TrayState,
    setWidgetShowing: (showing: Boolean) -> Unit,
    onLanguageChange: (LanguagePreference) -> Unit,
    writeSnapshots: (AppModel) -> Unit,
) {
    MenuBar {
        Menu(stringResource(Res.string.menu_go)) {
            Item(
                stringResource(Res.string.menu_log_a_diff),
                shortcut = KeyShortcut(Key.Semicolon, meta = true),
            ) {
                // This only sets the flag. While it is still true, choosing the item again changes
                // nothing, so it fires again only after AppRoot resets it.
                logADiffRequested.value = true
            }
        }
    }
    // Swallow ⌘W while this window has focus so the shortcut doesn't close it.
    DisposableEffect(Unit) {
        val focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        // Returning true tells AWT the event is consumed and not dispatched further. The identity
        // check limits this to moments when this frame holds focus, and every other key returns
        // false and passes through.
        val dispatcher = KeyEventDispatcher { event ->
            event.keyCode == KeyEvent.VK_W && event.isMetaDown && focusManager.focusedWindow === window
        }
        // The dispatcher is registered with the process-wide focus manager, so it must be removed
        // when this composition leaves; otherwise it would keep filtering keys after the window is
        // gone.
        focusManager.addKeyEventDispatcher(dispatcher)
        onDispose { focusManager.removeKeyEventDispatcher(dispatcher) }
    }

    // Bring the window forward on each raise request.
    LaunchedEffect(raiseRequests.value) {
        // The effect restarts whenever the counter changes. The check skips the first launch at 0,
        // so the window is not pulled forward at startup. Each later increment, such as 1 to 2,
        // raises it again.
        if (raiseRequests.value > 0) {
            window.toFront()
            window.requestFocus()
        }
    }

    // `telvovia.appearance` overrides the system theme: "dark" selects the
    // dark theme, any other value the light one.
    val darkTheme = System.getProperty("telvovia.appearance")?.let {
        // The comparison is case-sensitive, so a value of "Dark" gives the light theme. When the
        // property is unset, the elvis operator falls back to the system setting.
        it == "dark"
    } ?: isSystemInDarkTheme()
    TelvoViaTheme(darkTheme = darkTheme) {
        Surface(modifier = Modifier.fillMaxSize(), color = Theme.background) {
            // The platform density is read before it is overridden, so the new Density is built
            // from the platform values. Keeping density unchanged leaves dp sizes fixed while sp
            // text follows fontScaleFor.
            val baseDensity = LocalDensity.current
            CompositionLocalProvider(
                // Font Size setting: scale only the typography, not the
                // spacing/padding in between.
                LocalDensity provides Density(
                    density = baseDensity.density,
                    fontScale = textSizePreference.value.fontScaleFor(baseDensity.fontScale),
                ),
            ) {
                // AppRoot receives plain values rather than the state holders, so each state write
                // recomposes it with fresh arguments. onWriteSnapshots binds appModel here.
                AppRoot(
                    model = appModel,
                    windowState = windowState,
                    trayState = trayState,
                    mainWindowVisible = mainWindowVisible.value,
                    widgetShowing = widgetShowing.value,
                    onWidgetShowingChange = setWidgetShowing,
                    logADiffRequested = logADiffRequested.value,
                    onLogADiffChange = {
                        logADiffRequested.value = false
                    },
                    trayRequest = trayRequest.value,
                    onTrayRequestCleared = { trayRequest.value = null },
                    selectedTab = selectedTab.value,
                    onTabSelected = { selectedTab.value = it },
                    language = languagePreference.value,
                    onLanguageChange = onLanguageChange,
                    onWriteSnapshots = { writeSnapshots(appModel) },
                )
            }
        }
    }
}
