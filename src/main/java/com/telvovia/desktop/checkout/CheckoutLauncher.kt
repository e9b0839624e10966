/*
 * Opens a checkout url in a CheckoutWindow, falls back to the browse callback, and reports each
 * result as a CheckoutOutcome. start runs the whole path and tells steps why the window was
 * skipped before it browses; openWindow and openBrowser each run one half alone. Every path
 * rethrows CancellationException so cancellation still propagates, while other exceptions become
 * outcomes.
 */
package com.telvovia.desktop.checkout

import java.io.File
import java.util.concurrent.CancellationException

/**
 * The checkout seam, end to end. [start] prefers the native window and
 * falls back to the default browser against the same url.
 */
class CheckoutLauncher(
    private val window: CheckoutWindow,
    private val browse: (String) -> Unit,
    private val parent: () -> ParentBounds? = { ParentBounds.ofActiveWindow() },
) {

    /** True while a native window could be opened here. */
    val hasWindow: Boolean get() = window.isAvailable

    /**
     * Open [url] in the browser only, without the native window.
     * False when the browser would not take the URL.
     */
    fun openBrowser(url: String): Boolean =
        try {
            // Any exception from browse, such as the check failing in default, becomes false.
            browse(url)
            true
        } catch (_: Exception) {
            false
        }

    /**
     * Open [url] in the native checkout window, without the browser fallback.
     * [CheckoutOutcome.Unavailable] when no window is available or it could not open.
     */
    suspend fun openWindow(url: String, words: CheckoutWords, steps: CheckoutSteps): CheckoutOutcome =
        if (!window.isAvailable) {
            CheckoutOutcome.Unavailable
        } else {
            try {
                window.open(url, words, parent(), steps::windowOpened) ?: CheckoutOutcome.Unavailable
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                CheckoutOutcome.Unavailable
            }
        }

    /**
     * Open [url] in the native window and wait for how it ended. When no window
     * is available or it would not start, the reason goes to [steps] and [url]
     * is opened in the browser instead. A failed page is reported and returned
     * without the browser fallback.
     */
    suspend fun start(
        url: String,
        words: CheckoutWords = CheckoutWords(),
        steps: CheckoutSteps = CheckoutSteps.None,
    ): CheckoutOutcome {
        // The reason is reached only in the two cases that fall back; every other outcome returns
        // from inside the when.
        val reason = when {
            !window.isAvailable -> FailedToOpen.NOT_AVAILABLE
            else -> {
                val outcome = try {
                    window.open(url, words, parent(), steps::windowOpened) ?: CheckoutOutcome.Unavailable
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    CheckoutOutcome.Unavailable
                }
                when (outcome) {
                    // A thrown open was mapped to Unavailable above, so it also lands here as
                    // WOULD_NOT_START.
                    CheckoutOutcome.Unavailable -> FailedToOpen.WOULD_NOT_START

                    // The window did open, so the failure is reported without trying the browser.
                    CheckoutOutcome.Failed -> {
                        steps.failedToOpen(FailedToOpen.PAGE_FAILED)
                        return outcome
                    }

                    else -> return outcome
                }
            }
        }
        // For example, with no window available steps receive failedToOpen(NOT_AVAILABLE), then
        // browserFallback(NOT_AVAILABLE), and then browse runs.
        steps.failedToOpen(reason)
        return try {
            steps.browserFallback(reason)
            browse(url)
            CheckoutOutcome.OpenedInBrowser
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // If the browser also fails, the result is Failed, the same value a failed page
            // returns.
            CheckoutOutcome.Failed
        }
    }

    /** Close the window. */
    fun close() = window.close()

    companion object {
        /**
         * The native window from [MacCheckoutWindows], wrapped by [DevCheckoutSim],
         * with [opener] for the browser.
         */
        fun default(opener: BrowserOpener = BrowserOpeners.forOs()): CheckoutLauncher =
            CheckoutLauncher(
                DevCheckoutSim.wrap(MacCheckoutWindows.forThisComputer()),
                { url ->
                    val stub = DevCheckoutSim.browserStub
                    // Both dev values are read on each browse call, not when the launcher is
                    // built, and the test url takes priority over the stub.
                    val test = DevCheckoutSim.realTestUrl
                    when {
                        // A set test url is opened instead of [url]; a set stub
                        // file gets [url] written to it instead of a browser.
                        test != null -> check(opener.open(test)) { "the browser did not open" }

                        // No browser opens on this path, so the check cannot fail here; a write
                        // error still throws into the callers' handlers.
                        stub != null -> File(stub).writeText(url)
                        else -> check(opener.open(url)) { "the browser did not open" }
                    }
                },
            )
    }
}
