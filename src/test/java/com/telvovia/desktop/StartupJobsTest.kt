/*
 * Tests the startup jobs run next to the window. runTest's virtual clock lets the weekly recap and
 * check-in loops wait for hours at no cost, and notifications are caught by collecting
 * TrayState.notificationFlow. Further tests cover a second launch handing its action to the
 * running instance through a folder and its token file, and the point at which the feedback prompt
 * opens. Each store writes under user.home, which the companion points at a temporary folder
 * before any test runs.
 */
package com.telvovia.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.CheckInNotifier
import com.telvovia.desktop.support.FeedbackPromptStore
import com.telvovia.desktop.support.PersistenceStore
import com.telvovia.desktop.support.SingleInstance
import com.telvovia.desktop.update.UpdateCheckResult
import com.telvovia.domain.Money
import com.telvovia.domain.Plan
import com.telvovia.domain.WeeklyRecapNotice
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/**
 * UnconfinedTestDispatcher, advanceTimeBy and runCurrent are experimental coroutine test APIs and
 * need this opt-in.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class StartupJobsTest {
    companion object {
        // The stores behind the loops keep their files under the app storage directory.
        @BeforeClass @JvmStatic fun home() {
            // Set once for the class and before any store is created, so no test writes into the
            // real home folder.
            System.setProperty("user.home", Files.createTempDirectory("home").toString())
        }
    }

    @Test fun `the weekly recap stays quiet until Sunday evening, then tells the week's kept amount`() = runTest {
        val model = AppModel(PersistenceStore(Files.createTempDirectory("state").toFile()))
        // 50.00 usual minus 10.00 spent keeps 40.00, the "40" the recap message must contain.
        model.logDecision(Money(5000), Money(1000), "Boots", null)
        val tray = TrayState()
        val sent = mutableListOf<Notification>()
        // The unconfined dispatcher runs the collector as soon as a notification is emitted, so
        // sent is filled within the same runCurrent.
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) { tray.notificationFlow.collect { sent += it } }
        // Launched on the test scheduler, so the loop's delays advance only with virtual time.
        backgroundScope.launch { runWeeklyRecap(model, tray, "Your week", "You kept %s") }
        // The gap is measured on the real clock, and the one-minute margins below absorb the small
        // drift from when the loop starts.
        val wait = Duration.between(Instant.now(), WeeklyRecapNotice.nextFireInstant(Instant.now(), model.calendar))
        // One minute short of the fire time, nothing has been sent yet.
        advanceTimeBy(wait.toMillis() - 60_000); runCurrent()
        assertTrue(sent.isEmpty())
        // Two more minutes take the clock one minute past the fire time, which gives exactly one
        // recap.
        advanceTimeBy(120_000); runCurrent()
        assertEquals(1, sent.size)
        assertEquals("Your week", sent[0].title)
        // Passing the message as the assertion text shows the actual wording when the check fails.
        assertTrue(sent[0].message, sent[0].message.startsWith("You kept ") && "40" in sent[0].message)
    }

    @Test fun `check-ins due at launch and due together each reach the tray once it is up`() = runTest {
        val tray = TrayState()
        val sent = mutableListOf<String>()
        val now = System.currentTimeMillis()
        // Both plans started a second ago and end in an hour, so both are due at once.
        val plans = listOf(Plan("a", "Coffee", Money(500), now - 1000, now + 3_600_000), Plan("b", "Boots", Money(900), now - 1000, now + 3_600_000))
        backgroundScope.launch { CheckInNotifier { title, body -> sendTrayNotification(tray, title, body) }.run { plans } }
        // Lets the notifier send both check-ins before any collector exists.
        runCurrent()
        // The tray comes up after launch; like the Tray's, its collector is dispatched, not run in the sender's call.
        backgroundScope.launch { tray.notificationFlow.collect { sent += it.message } }
        advanceTimeBy(60_000); runCurrent()
        // Both messages arrive once the collector starts, Coffee before Boots, in the order the
        // plans were listed.
        assertEquals(listOf("How did Coffee go?", "How did Boots go?"), sent)
    }

    @Test fun `an available update is announced through the tray only while the window is hidden`() = runTest {
        val tray = TrayState()
        val sent = mutableListOf<Notification>()
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) { tray.notificationFlow.collect { sent += it } }
        val update = UpdateCheckResult.UpdateAvailable("1.3.0", "https://example.invalid/u", "00")
        // The second argument is the window's visibility. Shown with an update, or hidden with no
        // update, nothing is sent; only an update while hidden sends, and %1$s takes the version.
        showUpdateNotification(update, true, tray, "Version %1\$s is available", "Ready to install.")
        showUpdateNotification(null, false, tray, "Version %1\$s is available", "Ready to install.")
        assertTrue(sent.isEmpty())
        showUpdateNotification(update, false, tray, "Version %1\$s is available", "Ready to install.")
        assertEquals("Version 1.3.0 is available", sent.single().title)
    }

    @Test fun `a second launch hands its action to the running one, and only with the token and a known action`() {
        val dir = Files.createTempDirectory("instance").toFile()
        // Before any instance listens in the folder, forwarding fails.
        assertFalse(SingleInstance.forward(dir, "goals"))
        val got = LinkedBlockingQueue<String>()
        // The callback is filled from the listener's side, so the queue with a five-second poll
        // waits for it to arrive.
        SingleInstance.listen(dir) { got.put(it) }
        assertTrue(SingleInstance.forward(dir, SingleInstance.actionFrom(arrayOf("--action=goals"))))
        assertEquals("goals", got.poll(5, TimeUnit.SECONDS))
        // actionFrom takes the action either from --action= or from the host of an --open URI,
        // here "feedback".
        assertTrue(SingleInstance.forward(dir, SingleInstance.actionFrom(arrayOf("--open", "telvovia://feedback"))))
        assertEquals("feedback", got.poll(5, TimeUnit.SECONDS))
        // An action outside the known set is refused.
        assertFalse(SingleInstance.forward(dir, "delete"))
        // Overwriting the token file makes even a known action like "show" fail, and the queue
        // stays empty.
        java.io.File(dir, "instance.token").writeText("wrong")
        assertFalse(SingleInstance.forward(dir, "show"))
        assertTrue(got.isEmpty())
    }

    @Test fun `the feedback prompt opens on its own on This week once the install is a week old with five diffs, then waits`() = runTest {
        val dir = Files.createTempDirectory("prompt").toFile()
        val model = AppModel(PersistenceStore(dir))
        repeat(5) { model.logDecision(Money(500), Money(100), "Tea", null) }
        // The store's clock reports the install as eight days old, over the week the prompt needs.
        val store = FeedbackPromptStore(dir) { Instant.now().minus(Duration.ofDays(8)) }
        val open = mutableStateOf<FeedbackOpen?>(null)
        // The tab index comes from its position in the list (home 0, goals 1). Every flag state is
        // fresh per call, but open is shared, so each call's result can be seen.
        suspend fun check(tab: String) = checkFeedbackPopup(model, store, listOf("home", "goals").indexOf(tab), false, tab,
            mutableStateOf(false), mutableStateOf(false),
            mutableStateOf(false), mutableStateOf(false), mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), open)
        // Five diffs and an old install are not enough on Goals; the prompt only opens on This
        // week.
        check("goals")
        assertEquals(null, open.value)
        check("home")
        assertEquals(FeedbackOpen("home", fromPrompt = true), open.value)
        open.value = null
        // After the prompt has been shown and closed, the same check leaves it closed.
        check("home")
        assertEquals(null, open.value)
    }
}
