package com.telvovia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.window.application
import com.telvovia.desktop.support.ProblemReporting
import com.telvovia.desktop.support.TextSizePreference
import com.telvovia.desktop.support.WidgetPackageRegistration
import com.telvovia.desktop.update.Version
import java.awt.Desktop
import kotlin.concurrent.thread

/** The screen the app was asked to open on, if any. */
private var requestedScreen: String? = null

/** The version of this release. */
val APP_VERSION: Version = Version.parse("1.2.9")!!

/** How long the app goes between checks for a new release. */
const val UPDATE_RECHECK_MILLIS = 6L * 60L * 60L * 1000L

/** Set when the operating system asks the running app to open a `log` address. */
internal val logADiffFromUrl = mutableStateOf(false)

/** The text size preference every screen draws from; provided at the app root. */
val LocalTextSizePreference: ProvidableCompositionLocal<MutableState<TextSizePreference>> = compositionLocalOf {
    // Thrown only when a screen reads this local with no provider above it.
    error("LocalTextSizePreference used outside the app root")
}

/**
 * Takes open-URI events from the operating system; a `log` host flags [logADiffFromUrl].
 * Does nothing where the platform does not support it.
 */
private fun installUrlHandler() {
    // Desktop.getDesktop throws on headless or unsupported platforms; runCatching swallows that so
    // startup carries on without the handler.
    runCatching {
        val desktop = Desktop.getDesktop()
        if (desktop.isSupported(Desktop.Action.APP_OPEN_URI)) {
            // A URI with no host gives a null host, which compares unequal, so the flag stays
            // unset.
            desktop.setOpenURIHandler { event ->
                if (event.uri.host.equals("log", ignoreCase = true)) logADiffFromUrl.value = true
            }
        }
    }
}

fun main(args: Array<String>) {
    // Install crash reporting before anything else runs.
    val crashReports = ProblemReporting.crashReports()
    crashReports.install()
    // Send any pending report on a daemon thread so it cannot hold up startup.
    thread(isDaemon = true, name = "crash-report") {
        crashReports.sendSilentlyIfAllowed(ProblemReporting.device(), ProblemReporting.url)
    }
    installUrlHandler()
    WidgetPackageRegistration.registerInBackground()
    // application blocks until the app exits, so every setup step must come before this call.
    app(args)
}

private fun app(args: Array<String>) = application {
    appContent(args, this)
}
