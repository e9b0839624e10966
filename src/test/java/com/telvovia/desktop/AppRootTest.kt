/*
 * Composes the main window's root through a Compose test rule and checks its tabs, offers,
 * check-ins and tray-driven sheets. The test keeps the tab, log-request and widget states the
 * window would own, so it can set them directly and read back what the root writes through its
 * callbacks. Several tests share a model on the folder AppStorageDirectory.resolve() returns.
 * Others build their own AppModel on a fresh temporary folder and add plans, diffs or templates
 * before open composes the root. Steps that need the server, such as the Plus prices, depend on
 * the class-wide start and stop delegated to AccountAndLicenseTest.
 */
package com.telvovia.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.window.TrayState
import androidx.compose.ui.window.WindowState
import com.telvovia.desktop.license.AccountAndLicenseTest
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.AppStorageDirectory
import com.telvovia.desktop.support.PersistenceStore
import com.telvovia.desktop.support.TextSizePreferenceStore
import com.telvovia.desktop.support.TrayRequest
import com.telvovia.desktop.support.WhatsNewPreferenceStore
import com.telvovia.domain.Money
import com.telvovia.domain.PeriodKeys
import com.telvovia.domain.PlanKind
import com.telvovia.domain.Recurrence
import com.telvovia.domain.RecurrencePreset
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import java.nio.file.Files

/** The main window's root as appContent joins it, against the stand-in server. */
class AppRootTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = AccountAndLicenseTest.start()
        @AfterClass @JvmStatic fun stop() = AccountAndLicenseTest.stop()
    }

    @get:Rule val rule = createComposeRule()

    /**
     * JUnit makes a new instance for each test, but this model always reads the same resolved
     * folder, so what one test saves can still be there for the next.
     */
    private val model = AppModel(PersistenceStore(AppStorageDirectory.resolve()))
    /**
     * The tab index the root selects: the tests read 3 for Settings and set 2 for History.
     */
    private val tab = mutableStateOf(0)
    /**
     * The root only sees a new value on recomposition, and it resets this to false through
     * onLogADiffHandled once the sheet is open.
     */
    private val logRequested = mutableStateOf(false)
    /**
     * Stays null until the root calls onWidgetShowingChange, since widgetShowing is always passed
     * as false.
     */
    private val widget = mutableStateOf<Boolean?>(null)

    /** Composes the root as the main window does; the walkthrough of a first start is skipped. */
    private fun open(model: AppModel = this.model) {
        rule.setContent {
            // remember loads the stored text size once for the composition, not on every
            // recomposition.
            CompositionLocalProvider(LocalTextSizePreference provides remember { mutableStateOf(TextSizePreferenceStore().load()) }) {
                AppRoot(model, WindowState(), TrayState(), widgetShowing = false, onWidgetShowingChange = { widget.value = it },
                    logADiffRequested = logRequested.value, onLogADiffHandled = { logRequested.value = false },
                    selectedTab = tab.value, onSelectedTabChange = { tab.value = it },
                    trayRequest = remember { mutableStateOf<TrayRequest?>(null) })
            }
        }
        // Clicks once for each "Skip for now" node found, so nothing happens when the walkthrough
        // is not on screen.
        rule.onAllNodes(hasText("Skip for now")).fetchSemanticsNodes().forEach { _ -> rule.onNodeWithText("Skip for now").performClick() }
    }

    @Test fun `the root shows the four tabs, switches between them, and Plus opens the offer with the server's prices`() {
        open()
        listOf("This week", "Goals", "History").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Settings").performClick()
        assertEquals(3, tab.value)
        rule.onNodeWithText("Plus").performClick()
        rule.onNodeWithText("Get Plus").assertExists()
        // The prices arrive from the server after the offer is shown, so the test polls for up to
        // 20 seconds for any node whose text contains "27.99".
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("27.99", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun `the Settings tab's widget switch reaches the window`() {
        open()
        rule.onNodeWithText("Settings").performClick()
        // performScrollTo brings the switch into view first, because a click on a node outside the
        // visible list fails.
        rule.onNodeWithText("Show desktop widget").performScrollTo().performClick()
        assertEquals(true, widget.value)
    }

    @Test fun `a tray request to log a diff opens the log sheet and is marked handled`() {
        open()
        // Set after composition, as a tray request would be; the sheet's "Show my savings" button
        // shows it has opened.
        logRequested.value = true
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Show my savings")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(false, logRequested.value)
    }

    @Test fun `the what's new popup of a launch onto it opens in an overlay over the tabs`() {
        // requestedScreen is read when the root composes. The finally block clears it so later
        // tests don't start on the popup.
        requestedScreen = "whatsnew"
        WhatsNewPreferenceStore().disabled = false // the data folder is shared with other test classes
        try {
            open()
            rule.waitUntil(10_000) { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Don't show after updates").assertExists()
        } finally {
            requestedScreen = null
        }
    }

    @Test fun `a due plan's check-in on This week opens its answer form, and a History row opens the diff's detail`() {
        val m = AppModel(PersistenceStore(Files.createTempDirectory("root").toFile()))
        // Both plans run from a minute ago to a day ahead, so they are due now. The THINKING kind
        // gets the "Still want" prompt and the default kind gets "How did it go".
        m.addPlan("Dinner out", Money(2500), System.currentTimeMillis() - 60_000, System.currentTimeMillis() + 86_400_000)
        m.addPlan("Headphones", Money(9000), System.currentTimeMillis() - 60_000, System.currentTimeMillis() + 86_400_000, kind = PlanKind.THINKING)
        // A usual amount of 14.00 and 4.00 spent logs a 10.00 diff labelled Coffee, which becomes
        // a History row.
        m.logDecision(Money(1400), Money(400), "Coffee", null)
        open(m)
        rule.onNodeWithText("Still want Headphones?").assertExists()
        rule.onNodeWithText("How did Dinner out go?").performClick()
        rule.onNodeWithText("Show my savings").assertExists()
        rule.onNodeWithText("Remind me later").assertExists()
        // The answer form is closed first; the tab is then changed through the test's own state
        // rather than a click.
        rule.onNodeWithText("Close").performClick()
        tab.value = 2
        rule.onNodeWithText("Coffee").performClick()
        rule.onNodeWithText("PLANNED").assertExists()
    }

    @Test fun `the offer names what opened it, a locked category, then the general offer from Plus`() {
        open()
        // useUnmergedTree finds the label as its own node inside the button, where the merged tree
        // would fold it into the button.
        rule.onNodeWithText("Add decision", useUnmergedTree = true).performClick()
        // On the free tier, tapping a category tile opens the offer with its reason instead of
        // picking the category.
        rule.onNodeWithText("Coffee").performClick()
        rule.onNodeWithText("Make your own categories").assertExists()
        rule.onNodeWithText("No thanks").performScrollTo().performClick()
        rule.onNodeWithText("Plus").performClick()
        rule.onNodeWithText("Get Plus").assertExists()
    }

    @Test fun `This week's Plan a spend saves a plan`() {
        val m = AppModel(PersistenceStore(Files.createTempDirectory("root").toFile()))
        open(m)
        rule.onNodeWithText("Plan a spend", useUnmergedTree = true).performClick()
        // The first editable field is the amount, so "12" is stored as 1,200 cents.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("12")
        rule.onNodeWithText("Save plan").performClick()
        assertEquals(Money(1_200), m.plans.single().plannedCents)
    }

    @Test fun `a repeating plan's answer form offers Edit plan, whose editor saves the change`() {
        val dir = Files.createTempDirectory("root").toFile()
        val m = AppModel(PersistenceStore(dir)).apply { setEntitlementFromServer(true) } // repeats are a paid feature
        // A daily repeat starting on today's day key in the model's calendar.
        m.addRecurringTemplate("Gym", Money(3_000), Recurrence.make(RecurrencePreset.DAILY, PeriodKeys.dayKey(Instant.now(), m.calendar), 0))
        // Makes today's plan from the template before composing, so its check-in is already due.
        m.generateDueRecurringPlans()
        open(m)
        rule.onNodeWithText("How did Gym go?").performClick()
        rule.onNodeWithText("Edit plan").performClick()
        // "40" replaces the amount, giving 4,000 cents.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("40")
        rule.onNodeWithText("Save").performClick()
        // A second AppModel on the same folder reads the saved state from disk. The single plan
        // with a templateId is the one made from the repeat.
        assertEquals(Money(4_000), AppModel(PersistenceStore(dir)).plans.single { it.templateId != null }.plannedCents)
    }
}
