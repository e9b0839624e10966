/*
 * Picks the checkout window for the running OS. macOS, Windows and Linux each get a
 * HelperProcessWindow around that platform's helper, and any other OS gets NoCheckoutWindow. A
 * non-blank ktd.checkout.helper property overrides every helper lookup. On Linux the window also
 * gets a health check that needs the WebKitGTK and GTK 3 libraries on disk.
 */
package com.telvovia.desktop.checkout

import com.telvovia.desktop.support.DesktopPush
import com.telvovia.desktop.support.ServerUrl
import java.io.File

// Resolution of which checkout window belongs in this process. A server base
// that is not production is passed on to the helper.
object MacCheckoutWindows {
    fun forThisComputer(): CheckoutWindow {
        val os = System.getProperty("os.name").orEmpty()
        val base = ServerUrl.base
        // devOrigin is null for the production base, so the helper receives a base only when a
        // different server is configured.
        val devOrigin = base.takeIf { it != "https://production.example" }
        // Focus is held unless the property is exactly "true".
        val holdFocus = System.getProperty("ktd.checkout.noActivate") != "true"
        return when {
            os.startsWith("Mac", ignoreCase = true) ->
                HelperProcessWindow(macHelperExecutable(), devOrigin = devOrigin, takeFocus = holdFocus,
                    forcedDark = System.getProperty("telvovia.appearance") == "dark")
            os.startsWith("Windows", ignoreCase = true) ->
                HelperProcessWindow(windowsHelperExecutable(), devOrigin = devOrigin, takeFocus = holdFocus)
            os.contains("linux", ignoreCase = true) ->
                HelperProcessWindow(linuxHelperExecutable(), devOrigin = devOrigin, takeFocus = holdFocus,
                    enginePresent = { linuxEnginePresent() })
            else -> NoCheckoutWindow
        }
    }

    // Override first, then the helper inside the running bundle's Helpers dir.
    fun macHelperExecutable(): File? {
        val override = System.getProperty("ktd.checkout.helper")
        // On Mac the override names the .app bundle, not the executable inside it. A blank
        // override falls back to the running bundle.
        val bundle: File? = override?.takeIf { it.isNotBlank() }?.let(::File)
            ?: DesktopPush.runningBundle()?.let { File(it, "Contents/Helpers/KtdCheckout.app") }
        // Null when there is neither an override nor a running bundle. Whether the file exists is
        // not checked here.
        return bundle?.let { File(it, "Contents/MacOS/KtdCheckout") }
    }

    // Both Windows and Linux place helpers where compose.application.resources.dir
    // points, under a checkout folder, so the lookup differs only by the name.
    fun windowsHelperExecutable(): File? = resourceHelper("checkout/KtdCheckout.exe")

    fun linuxHelperExecutable(): File? = resourceHelper("checkout/ktd-checkout")

    private fun resourceHelper(relative: String): File? {
        val override = System.getProperty("ktd.checkout.helper")?.takeIf { it.isNotBlank() }
        // Here the override is the executable itself, so the relative name is not appended.
        if (override != null) return File(override)
        // Null when the resources directory property is unset.
        return System.getProperty("compose.application.resources.dir")?.let { File(it, relative) }
    }

    // The engine's libraries, looked up by filename across the common library paths.
    fun linuxEnginePresent(dirs: List<File> = LIBRARY_DIRS.map(::File)): Boolean =
        listOf("libwebkit2gtk-4.1.so.0", "libgtk-3.so.0").all { name ->
            dirs.any { File(it, name).exists() }
        }

    private val LIBRARY_DIRS = listOf(
        "/usr/lib/x86_64-linux-gnu",
        "/usr/lib/aarch64-linux-gnu",
        "/usr/lib64",
        "/usr/lib",
        "/lib/x86_64-linux-gnu",
        "/lib64",
        "/lib",
    )
}
