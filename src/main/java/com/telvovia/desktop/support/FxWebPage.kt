/*
 * Shows a URL in a Swing-embeddable JFXPanel: the WebView is built on the JavaFX thread, loads the
 * page with scripts off, then becomes the panel's scene.
 */
package com.telvovia.desktop.support

import javafx.application.Platform
import javafx.embed.swing.JFXPanel
import javafx.scene.Scene
import javafx.scene.web.WebView

/**
 * A JavaFX WebView inside a [JFXPanel], exposed to Compose, with JavaScript disabled.
 *
 * Same embedding as [FxIntroEngine].
 */
class FxWebPage(url: String) {
    val panel: JFXPanel = JFXPanel()

    init {
        Platform.setImplicitExit(false)
        Platform.runLater {
            try {
                val web = WebView()
                web.engine.isJavaScriptEnabled = false
                web.engine.load(url)
                panel.scene = Scene(web)
            } catch (t: Throwable) {
                // A failure leaves the panel blank and is only logged, trimmed to 80 characters.
                IntroVideoLog.why("legal page failed: ${t.javaClass.simpleName} ${t.message?.take(80)}")
            }
        }
    }
}
