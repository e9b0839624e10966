/*
 * Starts the desktop app: main installs crash reporting, sends stored reports on a background
 * thread, registers the URL handler, limits the storage directory to its owner and starts
 * background registrations before opening the Compose application. Opened URLs whose host maps to
 * a quick key are written into quickKeyFromUrl, which Compose code can observe.
 */
package com.telvovia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.window.application
import com.telvovia.desktop.support.AppStorageDirectory
import com.telvovia.desktop.support.MacSiri
import com.telvovia.desktop.support.ProblemReporting
import com.telvovia.desktop.support.QuickKey
import com.telvovia.desktop.support.TextSizePreference
import com.telvovia.desktop.support.WidgetPackageRegistration
import com.telvovia.desktop.support.restrictDirectoryToOwner
import com.telvovia.desktop.update.Version
import java.awt.Desktop
import kotlin.concurrent.thread

private var requestedScreen: String? = null

/**
 * Version.parse returns a nullable value, so the !! stops startup if it rejects this string.
 */
val APP_VERSION: Version = Version.parse("1.3.1")!!

// Six hours.
const val UPDATE_RECHECK_MILLIS = 21600000L

// Quick key requested by an opened app URL; null until one arrives.
internal val quickKeyFromUrl = mutableStateOf<QuickKey?>(null)

fun main(args: Array<String>) {
    val crashReports = ProblemReporting.crashReports()
    crashReports.install()
    // A daemon thread does not keep the JVM alive, so a slow send never delays exit.
    thread(isDaemon = true, name = "crash-report") {
        crashReports.sendSilentlyIfAllowed(ProblemReporting.device(), ProblemReporting.url)
    }
    installUrlHandler()
    restrictDirectoryToOwner(AppStorageDirectory.resolve())
    WidgetPackageRegistration.registerInBackground()
    MacSiri.registerInBackground()
    // application blocks until the app exits, so this call must come last.
    app(args)
}

// Routes opened URLs to a quick key; failures are ignored where the platform lacks support.
private fun installUrlHandler() {
    runCatching {
        val desktop = Desktop.getDesktop()
        // The return leaves installUrlHandler, because runCatching is inline.
        if (!desktop.isSupported(Desktop.Action.APP_OPEN_URI)) return
        desktop.setOpenURIHandler { event ->
            QuickKey.fromUrlHost(event.uri.host)?.let { quickKeyFromUrl.value = it }
        }
    }
}

private fun app(args: Array<String>) = application {
    appContent(args, this)
}

/**
 * The default throws, so every reader needs a provider above it.
 */
val LocalTextSizePreference: ProvidableCompositionLocal<MutableState<TextSizePreference>> =
    compositionLocalOf { error("LocalTextSizePreference used outside the app root") }
