/*
 * Tests monthly recurring rules through a real model and the recurring-diffs screen. Both tests
 * log a 1,500 decision against 1,000, marked to repeat monthly, then materialise the rules as of
 * forty days ahead. On the paid tier a second decision is created, the screen lists the rule, and
 * stopping it saves ENDED, which is read back through a reloaded model. On the free tier nothing
 * is created, and the screen's upgrade button calls the unlock callback.
 */
package com.telvovia.desktop.recurring

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.PersistenceStore
import com.telvovia.domain.Money
import com.telvovia.domain.RecurringRuleStatus
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The recurring diffs screen over a real AppModel: due diffs paid out, a rule stopped, the free tier. */
@OptIn(ExperimentalTestApi::class)
class RecurringDiffsScreenTest {
    private val dir = Files.createTempDirectory("recurring").toFile()
    /**
     * A new instance for each test means each test starts with an empty folder and a fresh model.
     */
    private val model = AppModel(PersistenceStore(dir))

    @Test
    fun listsAMonthlyRuleWithItsPaidDiffAndStopsIt() = runComposeUiTest {
        model.setEntitlementFromServer(true)
        // repeatsMonthly also creates the single rule that is read back further down.
        model.logDecision(Money(1_500), Money(1_000), "Gym", null, repeatsMonthly = true)
        // Forty days on, the materialiser has paid the second month out.
        model.materialiseRecurring(Instant.now().plus(Duration.ofDays(40)))
        // One decision logged by hand plus one month created by the materialiser.
        assertEquals(2, model.decisions.size)
        setContent { RecurringDiffsScreen(model, onDismiss = {}, onUnlockRequested = {}) }
        onNodeWithText("Gym").assertExists()
        onNodeWithText("a month", substring = true).assertExists()
        onNodeWithText("1 month", substring = true).assertExists()
        // Stopping takes two taps: this one, then the Turn off confirmation.
        onNodeWithText("Stop repeating").performClick()
        onNodeWithText("Turn off").performClick()
        // Reloading from the folder proves the ENDED status was persisted, not only held in
        // memory.
        val rule = AppModel(PersistenceStore(dir)).recurringRules.single()
        assertEquals(RecurringRuleStatus.ENDED, rule.status)
        // Once the rule has ended, its row no longer offers to stop it.
        onNodeWithText("Stop repeating").assertDoesNotExist()
    }

    @Test
    fun freeTierOffersTheUpgradeAndPaysNothingOut() = runComposeUiTest {
        model.logDecision(Money(1_500), Money(1_000), "Gym", null, repeatsMonthly = true)
        // The materialiser returns what it created, and on the free tier that is empty.
        assertTrue(model.materialiseRecurring(Instant.now().plus(Duration.ofDays(40))).isEmpty())
        assertEquals(1, model.decisions.size)
        var unlock = false
        setContent { RecurringDiffsScreen(model, onDismiss = {}, onUnlockRequested = { unlock = true }) }
        onNodeWithText("Upgrade to Plus").performClick()
        assertTrue(unlock)
    }
}
