/*
 * Composes the log-a-diff sheet on a real AppModel backed by a temporary folder. Amounts are typed
 * into the editable nodes found by their set-text action, and saved results are checked through
 * the model or through a new AppModel reading the same folder. The tests cover a paid save with a
 * category and a goal, the free tier's category lock, refusal of empty and zero diffs, and
 * answering a plan.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.license.UpgradeReason
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.PersistenceStore
import com.telvovia.domain.Goal
import com.telvovia.domain.Money
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The "log a diff" sheet with a real AppModel on a temporary folder. */
@OptIn(ExperimentalTestApi::class)
class AddDecisionScreenTest {
    /**
     * JUnit builds a new instance for each test, so each test starts on an empty folder.
     */
    private val dir = Files.createTempDirectory("add-diff").toFile()
    private val model = AppModel(PersistenceStore(dir))

    /**
     * Returns every editable field in composition order, so the indexes below depend on the form's
     * layout.
     */
    private fun amounts(ui: androidx.compose.ui.test.ComposeUiTest) = ui.onAllNodes(hasSetTextAction())

    @Test
    fun logsADiffWithCategoryAndGoalAndFindsItSaved() = runComposeUiTest {
        model.setEntitlementFromServer(true) // categories are a paid feature
        // With this goal saved, the logged diff is linked to it, which the last assertion reads
        // back.
        model.saveGoal(Goal.create("g1", "Trip", Money(50_000)))
        var dismissed = false
        setContent { AddDecisionScreen(model, onUnlock = {}, onDismiss = { dismissed = true }) }
        onNodeWithText("Coffee").performClick()
        // Text fields in form order: the label, the usual amount, the amount spent.
        amounts(this)[1].performTextReplacement("14")
        // A usual amount of 14 and 4 spent give a diff of 10.00, stored as 1,000 cents.
        amounts(this)[2].performTextReplacement("4")
        onNodeWithText("Show my savings").performClick()
        onNodeWithText("Done").performClick()
        assertTrue(dismissed)
        // A new AppModel on the same folder proves the diff was written to disk, not only held in
        // memory.
        val saved = AppModel(PersistenceStore(dir)).decisions.single()
        assertEquals(Money(1_000), saved.diffCents)
        assertEquals("coffee", saved.categoryKey)
        assertEquals("g1", model.goalForDecision(saved.id)?.id)
    }

    @Test
    fun otherTileOpensTheFieldForACustomCategoryInTheWideRow() = runComposeUiTest {
        // The fixed 800 dp width gives the grid room for its wide row layout.
        setContent { Box(Modifier.width(800.dp)) { CategoryTileGrid(null, {}, "add_diff") } }
        onNodeWithText("Other").performClick()
        onNodeWithText("Name a category").assertExists()
    }

    @Test
    fun refusesAnEmptyOrZeroDiffAndLocksCategoriesOnTheFreeTier() = runComposeUiTest {
        var reason: UpgradeReason? = null
        setContent { AddDecisionScreen(model, onUnlock = { reason = it }, onDismiss = {}) }
        // Without the paid tier, tapping a category calls onUnlock with CATEGORY instead of
        // selecting it.
        onNodeWithText("Coffee").performClick()
        assertEquals(UpgradeReason.CATEGORY, reason)
        // With no amounts entered, the sheet asks for the amount the user was ready to spend.
        onNodeWithText("Show my savings").performClick()
        onNodeWithText("Enter what you were ready to spend.").assertExists()
        amounts(this)[1].performTextReplacement("5")
        // Equal amounts of 5 and 5 give a zero diff, which is shown as "No diff this time" and not
        // saved.
        amounts(this)[2].performTextReplacement("5")
        onNodeWithText("Show my savings").performClick()
        onNodeWithText("No diff this time").assertExists()
        assertTrue(model.decisions.isEmpty())
    }

    @Test
    fun answersAPlanAndShowsTheReward() = runComposeUiTest {
        val now = System.currentTimeMillis()
        val plan = model.addPlan("Dinner", Money(3_000), now - 1_000, now + 3_600_000)
        var dismissed = false
        setContent { AddDecisionScreen(model, onUnlock = {}, onDismiss = { dismissed = true }, plan = plan) }
        // With a plan, the first field is the amount spent. The plan's 3,000 cents minus 18.00
        // spent gives 1,200 cents.
        amounts(this)[0].performTextReplacement("18")
        onNodeWithText("Show my savings").performClick()
        onNodeWithText("Done").performClick()
        assertTrue(dismissed)
        // storedPlans still holds the answered plan, with its answer time set and its decisionId
        // pointing at the new diff.
        val answered = model.storedPlans.single()
        assertNotNull(answered.answeredAtMillis)
        assertEquals(Money(1_200), model.decision(answered.decisionId!!)?.diffCents)
    }
}
