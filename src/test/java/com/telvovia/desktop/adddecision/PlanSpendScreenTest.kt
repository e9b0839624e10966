/*
 * Drives the plan-a-spend and plan-edit screens on a real AppModel backed by a temporary folder.
 * Saves are checked by reloading a new AppModel on that folder, and the tests count the callbacks
 * to see which path each click took. The free tier allows one pending plan and no repeats. A
 * repeat blocked by that limit is parked and goes through once the model's entitlement changes.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import com.telvovia.desktop.license.UpgradeReason
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.PersistenceStore
import com.telvovia.domain.CheckInTiming
import com.telvovia.domain.Money
import com.telvovia.domain.RecurrenceFrequency
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Planning a spend, its check-in time, its repeat and the free tier's limits, on a real AppModel. */
@OptIn(ExperimentalTestApi::class)
class PlanSpendScreenTest {
    /**
     * A new test instance per test gives each test its own empty folder.
     */
    private val dir = Files.createTempDirectory("plan").toFile()
    private val model = AppModel(PersistenceStore(dir))

    @Test
    fun plansASpendForTomorrowMorningThenTheFreeTierStopsASecondOne() = runComposeUiTest {
        var closed = 0
        var upgrade = 0
        setContent { PlanSpendScreen(model, onDismiss = { closed++ }, onNeedUpgrade = { upgrade++ }) }
        // The first field is the amount, so "30" becomes 3,000 cents; the second is the label.
        onAllNodes(hasSetTextAction())[0].performTextReplacement("30")
        onAllNodes(hasSetTextAction())[1].performTextReplacement("Dinner")
        // The tagged row opens the check-in choices as a popup.
        onNodeWithTag("plan_spend_check_in").performClick()
        onNodeWithText("Tomorrow morning").performClick()
        // A click four pixels inside the root's bottom-right corner lands outside the popup, which
        // closes it.
        onRoot().performMouseInput { click(Offset(width - 4f, height - 4f)) } // closes the popup
        onNodeWithText("Save plan").performClick()
        val plan = AppModel(PersistenceStore(dir)).plans.single()
        assertEquals("Dinner", plan.label)
        assertEquals(Money(3_000), plan.plannedCents)
        // The stored check-in is read back as the option picked in the popup.
        assertEquals(CheckInTiming.TOMORROW_MORNING, storedCheckInOption(plan))
        assertEquals(1, closed)
        // The free tier keeps one pending plan: a second save asks for the upgrade and saves nothing.
        onNodeWithText("Save plan").performClick()
        // The second save calls onNeedUpgrade instead of onDismiss, and the plan count stays at
        // one.
        assertEquals(1, upgrade)
        assertEquals(1, model.plans.size)
    }

    @Test
    fun aWeeklyRepeatNeedsPlusThenMakesATemplate() = runComposeUiTest {
        var locked: UpgradeReason? = null
        setContent { PlanSpendScreen(model, onDismiss = {}, onLocked = { locked = it }) }
        onAllNodes(hasSetTextAction())[0].performTextReplacement("12")
        onNodeWithTag("plan_spend_recurring_settings").performClick()
        // The repeat row shows "Never" until a frequency is picked; clicking it lists the choices.
        onNodeWithText("Never").performClick()
        onNodeWithText("Weekly").performClick()
        onNodeWithText("Done").performClick()
        onNodeWithText("Save plan").performClick()
        // On the free tier a weekly repeat calls onLocked with RECURRING_PLANS and saves neither a
        // plan nor a template.
        assertEquals(UpgradeReason.RECURRING_PLANS, locked)
        assertTrue(model.storedPlans.isEmpty())
        model.setEntitlementFromServer(true) // the parked save resumes once repeats are allowed
        // Lets the composition react to the entitlement change, so the parked save has run before
        // the template is read.
        waitForIdle()
        val template = model.templates.single()
        assertEquals(RecurrenceFrequency.WEEKLY, template.recurrence?.frequency)
    }

    @Test
    fun editsAPlanKeepingItsCheckInThenDeletesIt() = runComposeUiTest {
        val now = System.currentTimeMillis()
        // The check-in is an hour ahead, so the plan is pending and not yet due.
        val plan = model.addPlan("Lunch", Money(1_500), now + 3_600_000, now + 7_200_000)
        var done = 0
        setContent { PlanEditScreen(model, plan, onDone = { done++ }) }
        // "25" replaces the amount, giving 2,500 cents.
        onAllNodes(hasSetTextAction())[0].performTextReplacement("25")
        onNodeWithText("Save").performClick()
        val edited = AppModel(PersistenceStore(dir)).plans.single()
        assertEquals(Money(2_500), edited.plannedCents)
        // Changing only the amount must leave the stored check-in time as it was.
        assertEquals(plan.checkInAtMillis, edited.checkInAtMillis)
        onNodeWithText("Delete plan").performClick()
        onAllNodes(hasText("Delete plan"))[1].performClick() // the confirmation's button
        assertTrue(model.plans.isEmpty())
        // onDone runs once after the save and once after the delete.
        assertEquals(2, done)
    }
}
