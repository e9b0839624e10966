package com.telvovia.desktop.milestones

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.PersistenceStore
import com.telvovia.domain.Money
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Milestones are reached from the logged diffs; the free tier hides their dates behind the unlock. */
@OptIn(ExperimentalTestApi::class)
class MilestonesScreenTest {
    private val model = AppModel(PersistenceStore(Files.createTempDirectory("milestones").toFile()))

    private fun logTen() = repeat(10) { model.logDecision(Money(300), Money(100), "Tea $it", null) }

    @Test fun `ten logged diffs reach the ten-decisions milestone`() = runComposeUiTest {
        var unlocks = 0
        logTen()
        setContent { MilestonesScreen(model, onBack = {}, onUnlock = { unlocks++ }) }
        // Free tier: the reached row shows without its date, and a tap asks for the unlock.
        onNodeWithText("10 better decisions!").assertExists()
        onNodeWithText("Date hidden").performClick()
        assertEquals(1, unlocks)
        // Next up is the 25th.
        onNodeWithText("10 of 25").assertExists()
    }

    @Test fun `premium shows when a milestone was reached, and nothing is reached before ten`() = runComposeUiTest {
        repeat(9) { model.logDecision(Money(300), Money(100), null, null) }
        model.setEntitlementFromServer(true)
        setContent { MilestonesScreen(model, onBack = {}, onUnlock = {}) }
        onNodeWithText("Log your first diff").assertExists()
        model.logDecision(Money(300), Money(100), null, null)
        waitForIdle()
        assertTrue(onAllNodesWithText("Today").fetchSemanticsNodes().isNotEmpty())
        // A newly reached milestone is found by comparing the ledger before and after a diff.
        assertEquals(listOf("TEN_DECISIONS"), MilestoneDiffing.newlyReached(model.decisions.drop(1), model.decisions, 2).map { it.milestone.kind.name })
    }
}
