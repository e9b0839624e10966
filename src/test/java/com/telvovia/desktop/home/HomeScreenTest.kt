/*
 * Checks the this-week tab: its total, its list of diffs, and the line comparing it with last
 * week, on an AppModel over a temporary directory. The second test first writes a PersistedState
 * so that tracking appears to have begun 30 days ago, which gives a last week to compare with. It
 * then backdates diffs with updateDecision.
 */
package com.telvovia.desktop.home

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.PersistedState
import com.telvovia.desktop.support.PersistenceStore
import com.telvovia.domain.Money
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import org.junit.Test

/** The "This week" tab: the week's total, its diffs, and the comparison with last week. */
@OptIn(ExperimentalTestApi::class)
class HomeScreenTest {
    private val dir = Files.createTempDirectory("home").toFile()

    @Test fun `the home tab shows this week's diff and total`() = runComposeUiTest {
        val model = AppModel(PersistenceStore(dir))
        model.logDecision(Money(1200), Money(450), "Lunch", null)
        setContent { HomeScreen(model, onAddDecision = {}) }
        // The total is the 750-cent diff (1200 minus 450) shown as whole dollars, built from the
        // same parts the screen joins.
        val total = MoneyFormatting.wholeDollarUnsignedParts(Money(750)).let { it.leading + it.digits + it.trailing }
        onNodeWithText(total).assertExists()
        onNodeWithText("Lunch").assertExists()
        onNodeWithText("1 better decision").assertExists()
        // Tracking began this week, so there is no last week to compare with.
        onNodeWithText("First week logging. Every Diff from here counts.").assertExists()
    }

    @Test fun `last week counts only up to this point of the week`() = runComposeUiTest {
        val now = Instant.now()
        // Saved before the AppModel is built, so the model loads it.
        PersistenceStore(dir).save(PersistedState(trackingStartedAt = now.minus(Duration.ofDays(30))))
        val model = AppModel(PersistenceStore(dir))
        val weekAgo = now.minus(Duration.ofDays(7))
        val before = model.logDecision(Money(500), Money(200), "Before", null)
        // Sixty seconds before exactly a week ago, so this point of last week includes it.
        model.updateDecision(before.id, "Before", Money(500), Money(200), weekAgo.minusSeconds(60), null)
        val after = model.logDecision(Money(9000), Money(1000), "After", null)
        // Sixty seconds after a week ago, so it falls later than this point of last week.
        model.updateDecision(after.id, "After", Money(9000), Money(1000), weekAgo.plusSeconds(60), null)
        model.logDecision(Money(1200), Money(450), "Lunch", null)
        setContent { HomeScreen(model, onAddDecision = {}) }
        // 750 this week against the 300 logged last week before this point; the later 8000 is not yet due.
        onNodeWithText("${MoneyFormatting.string(Money(450))} ahead of this point last week.").assertExists()
    }
}
