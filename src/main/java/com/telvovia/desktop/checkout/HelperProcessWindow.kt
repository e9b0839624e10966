/*
 * Runs a checkout in a separate helper process and turns what that process does into a
 * CheckoutOutcome. open checks availability and the link, then builds a command line from the
 * constructor options. It writes the link, the words and a start line to the helper, and starts a
 * daemon thread that re-sends the app's bounds. It then reads output until the helper closes it
 * and maps the exit code. open and close share the current process and the closedByUs flag, so
 * close on another thread ends a waiting open.
 */
package com.telvovia.desktop.checkout

import java.io.File
import java.util.concurrent.CancellationException
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Checkout window hosted by a separate helper executable.
 *
 * The link and the window's words are sent to the helper's input, its output
 * lines tell us when the window was shown or the checkout was cancelled, and
 * its exit code gives the outcome. While the window is open the app's bounds
 * are polled and re-sent to the helper whenever they change.
 */
class HelperProcessWindow(
    private val executable: File?,
    private val launcher: HelperLauncher = RealHelperLauncher(),
    /** Origin passed to the helper and to the link check; null = no override. */
    private val devOrigin: String? = null,
    /** When false the helper is started with `--no-activate`. */
    private val takeFocus: Boolean = true,
    /** When true the helper is started with `--appearance dark`. */
    private val forcedDark: Boolean = false,
    /** The app's current window bounds, polled while the checkout is open. */
    private val appBounds: () -> ParentBounds? = { ParentBounds.ofActiveWindow() },
    /** Whether the engine the helper needs is installed. */
    private val enginePresent: () -> Boolean = { true },
) : CheckoutWindow {
    // Process of the latest open; set after launch and cleared by close or by that same open's
    // finally block.
    @Volatile private var current: HelperProcess? = null

    /**
     * True once [close] ran: lets the waiting thread report the helper's exit
     * as [CheckoutOutcome.Closed] whatever its exit code.
     */
    @Volatile private var closedByUs = false

    // Checked first by open; needs an existing, executable file and the engine check to pass.
    override val isAvailable: Boolean
        get() = executable != null && executable.isFile && executable.canExecute() && enginePresent()

    override suspend fun open(
        url: String,
        words: CheckoutWords,
        parent: ParentBounds?,
        onShown: () -> Unit,
    ): CheckoutOutcome {
        if (!isAvailable) return CheckoutOutcome.Unavailable
        // Never hand a link that isn't allowed to the helper.
        if (!CheckoutAddress.startAllowed(url, devOrigin)) return CheckoutOutcome.Failed
        // A second open replaces the first.
        close()
        // Launching, writing, reading lines and waitFor all block, so the whole run happens on the
        // IO dispatcher.
        return withContext(Dispatchers.IO) {
            // Example: a parent and takeFocus false give [path, --parent, bounds, --no-activate].
            val command = buildList {
                add(executable!!.path)
                if (parent != null) { add("--parent"); add(parent.arg()) }
                devOrigin?.let { add("--dev-origin"); add(it) }
                if (!takeFocus) add("--no-activate")
                if (forcedDark) { add("--appearance"); add("dark") }
            }
            // Cancellation is rethrown so it is not turned into Unavailable; any other launch
            // failure counts as Unavailable.
            val process = try { launcher.start(command) } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return@withContext CheckoutOutcome.Unavailable
            }
            current = process
            // Reset only after the close() call above, which set it true; otherwise this run would
            // always report Closed.
            closedByUs = false
            var ready = false
            var canceled = false
            var follower: Thread? = null
            var ended = false
            // Blocking reads and waitFor ignore cancellation, so a cancelled open ends the helper here.
            val stopper = launch(start = CoroutineStart.UNDISPATCHED) {
                try { awaitCancellation() } finally { if (!ended) process.destroy() }
            }
            try {
                // The helper receives five lines: the link, title=, close=, note=, then start.
                process.send(listOf(
                    url,
                    // A line break inside a value would start a new line on the helper's input.
                    "title=${words.title}", "close=${words.close}", "note=${words.note}",
                ).map { field -> field.replace('\n', ' ') } + "start")
                // Bounds follow the app.
                follower = thread(isDaemon = true, name = "checkout-follow-app") {
                    // Starts from the bounds already passed on the command line, so unchanged
                    // bounds are never re-sent; a null reading is skipped.
                    var last = parent
                    while (!Thread.currentThread().isInterrupted) {
                        // The interrupt from the finally block lands here and ends the loop.
                        try { Thread.sleep(FOLLOW_INTERVAL_MS) } catch (e: InterruptedException) { break }
                        val now = appBounds() ?: continue
                        if (now != last) { last = now; process.sendMore("parent=" + now.arg()) }
                    }
                }
                // Only the first line starting with READY calls onShown; CANCELED must match
                // exactly.
                process.output().forEach { line ->
                    when {
                        line.startsWith("READY") && !ready -> { ready = true; onShown() }
                        line == "CANCELED" -> canceled = true
                    }
                }
                // Example: exit 0 after READY and CANCELED gives Cancelled; exit 0 with no READY
                // falls to Unavailable.
                val code = process.waitFor()
                // Helper exit codes: 10 = build hint, 11 = denied, 13 = runtime missing, 0 = closed.
                return@withContext when {
                    closedByUs || current !== process -> CheckoutOutcome.Closed          // close() ended it
                    code == 10 -> CheckoutOutcome.CompletedHint
                    code == 11 -> CheckoutOutcome.Failed
                    code == 13 -> CheckoutOutcome.Unavailable
                    code == 0 && ready -> if (canceled) CheckoutOutcome.Cancelled else CheckoutOutcome.Closed
                    else -> CheckoutOutcome.Unavailable               // never shown or unknown exit
                }
            } catch (e: CancellationException) {
                process.destroy()   // cancellation must not leak the process
                throw e
            } catch (e: Exception) {
                // Once the window was shown, a broken pipe reads as closed.
                return@withContext if (ready) CheckoutOutcome.Closed else CheckoutOutcome.Unavailable
            } finally {
                // Identity check, so a run that ends late does not clear the process of a newer
                // open.
                if (current === process) current = null
                runCatching { follower?.interrupt() }
                ended = true
                stopper.cancel()
            }
        }
    }

    override fun close() {
        // Set before destroy so the waiting thread sees it when the helper exits.
        closedByUs = true
        current?.destroy()
        current = null
    }

    private companion object {
        /**
         * Bounds changes reach the helper at most about this many milliseconds late.
         */
        const val FOLLOW_INTERVAL_MS = 400L
    }
}
