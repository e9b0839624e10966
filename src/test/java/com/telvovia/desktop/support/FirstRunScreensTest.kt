/*
 * Drives the first-run walkthrough and the quick-add panel through Compose UI tests against an
 * AppModel backed by a PersistenceStore in a temporary folder. Screen text is looked up from the
 * same string resources the screens use, so the assertions follow the wording of the current
 * locale. MoneyFormatting is global state, so it is pinned to US dollars before each test and its
 * currency is cleared after. The preferences file in the app storage directory is deleted first,
 * so a currency chosen by an earlier run cannot leak into loadChosen.
 */
package com.telvovia.desktop.support

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.category_dining
import com.telvovia.desktop.generated.resources.quick_add_log_it
import com.telvovia.desktop.generated.resources.walkthrough_continue
import com.telvovia.desktop.generated.resources.walkthrough_currency_title
import com.telvovia.desktop.generated.resources.walkthrough_goals_title
import com.telvovia.desktop.generated.resources.walkthrough_log_title
import com.telvovia.desktop.generated.resources.walkthrough_next
import com.telvovia.desktop.generated.resources.walkthrough_notify_title
import com.telvovia.desktop.generated.resources.walkthrough_page_count
import com.telvovia.desktop.generated.resources.walkthrough_skip_for_now
import com.telvovia.desktop.generated.resources.walkthrough_view_title
import com.telvovia.domain.Money
import java.io.File
import java.nio.file.Files
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** The walkthrough and the quick-add panel, each on a real model in a temporary folder. */
class FirstRunScreensTest {
    @get:Rule val rule = createComposeRule()
    /**
     * JUnit makes a new instance for each test method, so every test gets its own empty folder for
     * walkthrough flags and decisions.
     */
    private val dir: File = Files.createTempDirectory("state").toFile()

    /**
     * getString suspends, so it is run blocking here. Any arguments fill the resource's
     * placeholders, for example the page counter.
     */
    private fun text(res: StringResource, vararg args: Any) = runBlocking { getString(res, *args) }

    @Before fun dollars() {
        MoneyFormatting.locale = Locale.US
        MoneyFormatting.currencyCode = "USD"
        File(AppStorageDirectory.resolve(), "preferences.properties").delete()
    }

    @After fun reset() { MoneyFormatting.currencyCode = null }

    @Test fun `the walkthrough shows once, goes page by page and saves the currency picked on its last page`() {
        // Reading the launch flag consumes it: the first read in a folder gives true and the
        // second gives false.
        assertTrue(WalkthroughPreference.takeShowOnLaunch(dir))
        assertFalse(WalkthroughPreference.takeShowOnLaunch(dir))
        val model = AppModel(PersistenceStore(dir))
        // Logged while dollars are pinned, so the planned 1200 is in cents. The end of the test
        // reads it back after the switch to yen.
        model.logDecision(Money(1200), Money(500), "Lunch", null)
        var done: Boolean? = null
        // The callback gets whether finishing leads to the unlock sheet. It stays null until the
        // callback fires.
        rule.setContent { Walkthrough(model) { done = it } }
        val titles = listOf(Res.string.walkthrough_log_title, Res.string.walkthrough_goals_title, Res.string.walkthrough_view_title, Res.string.walkthrough_notify_title)
        titles.forEachIndexed { i, title ->
            rule.onNodeWithText(text(title)).assertExists()
            // On each of the four intro pages the counter reads i + 1 of 6, for example 1 of 6 on
            // the first.
            rule.onNodeWithText(text(Res.string.walkthrough_page_count, i + 1, 6)).assertExists()
            rule.onNodeWithText(text(Res.string.walkthrough_next)).performClick()
        }
        rule.onNodeWithText(text(Res.string.walkthrough_currency_title)).assertExists()
        // The label of the pinned dollar currency is clicked before the yen label is picked.
        rule.onNodeWithText(SupportedCurrency.label("USD")).performClick()
        rule.onNodeWithText(SupportedCurrency.label("JPY")).performClick()
        rule.onNodeWithText(text(Res.string.walkthrough_continue)).performClick()
        // Not premium: finishing asks for the unlock sheet.
        assertEquals(true, done)
        // The pick is read back from a fresh currency preference store.
        assertEquals("JPY", CurrencyPreferenceStore().loadChosen())
        // Yen have no minor unit, so the stored 12.00 became 12.
        assertEquals(Money(12), AppModel(PersistenceStore(dir)).decisions.single().baselineCents)
    }

    @Test fun `skipping the walkthrough finishes it without the unlock sheet`() {
        var done: Boolean? = null
        rule.setContent { Walkthrough(AppModel(PersistenceStore(dir))) { done = it } }
        rule.onNodeWithText(text(Res.string.walkthrough_skip_for_now)).performClick()
        assertEquals(false, done)
    }

    @Test fun `the quick-add panel logs a diff only when spent is at most planned, then closes`() {
        val model = AppModel(PersistenceStore(dir))
        var closed = false
        // The upgrade and open callbacks do nothing. Only onDone is observed, to see the panel
        // close.
        rule.setContent { QuickAddPanel(model, showUpgrade = false, onUpgrade = {}, onOpen = {}, onDone = { closed = true }) }
        // A category is picked before logging, and it comes back later as the key dining.
        rule.onNodeWithText(text(Res.string.category_dining)).performClick()
        val fields = rule.onAllNodes(hasSetTextAction())
        // The first text field takes the planned amount and the second takes the spent amount, as
        // the saved 1200 and 950 cents show.
        fields[0].performTextInput("12")
        fields[1].performTextInput("20")
        rule.onNodeWithText(text(Res.string.quick_add_log_it)).performClick()
        // Spent 20 is above planned 12, so Log it saves nothing.
        assertTrue(model.decisions.isEmpty())
        // With 9.50 spent against 12, the diff is 12.00 − 9.50 = 2.50, which is shown as a signed
        // amount of 250 cents.
        fields[1].performTextReplacement("9.5")
        rule.onNodeWithText(MoneyFormatting.signedString(Money(250))).assertExists()
        rule.onNodeWithText(text(Res.string.quick_add_log_it)).performClick()
        // A fresh model on the same folder shows that the decision reached disk.
        val saved = AppModel(PersistenceStore(dir)).decisions.single()
        assertEquals(listOf(Money(1200), Money(950)), listOf(saved.baselineCents, saved.actualCents))
        assertEquals("dining", saved.categoryKey)
        // The close is awaited for up to five seconds instead of being asserted at once.
        rule.waitUntil(5_000) { closed }
    }
}
