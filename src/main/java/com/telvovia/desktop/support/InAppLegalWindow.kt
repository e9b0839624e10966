/*
 * Opens a legal page in its own window inside the app: in a JavaFX WebView where LegalPage says
 * one can be shown, otherwise drawn natively by NativeLegalPage.
 */
package com.telvovia.desktop.support

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.tapped_privacy_policy
import com.telvovia.desktop.generated.resources.tapped_terms_of_service
import org.jetbrains.compose.resources.stringResource

/** Shows [url]'s legal page in a window; closing the window (or the page's Close) calls [onClose]. */
@Composable
fun InAppLegalWindow(url: String, onClose: () -> Unit) {
    val title = stringResource(if ("privacy" in url) Res.string.tapped_privacy_policy else Res.string.tapped_terms_of_service)
    Window(onCloseRequest = onClose, title = title, state = rememberWindowState(width = 720.dp, height = 820.dp)) {
        if (LegalPage.available) {
            // One page per url; the WebView has no Close button of its own, the window's serves.
            val page = remember(url) { FxWebPage(url) }
            SwingPanel(factory = { page.panel }, modifier = Modifier.fillMaxSize())
        } else {
            NativeLegalPage(url, onClose)
        }
    }
}
