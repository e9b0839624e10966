/*
 * Tests one diff's detail page through DiffDetailHost: deleting it, the free-tier unlock prompt,
 * and editing the spent amount. Each test logs a diff on an AppModel over a temporary directory.
 * Where a change is expected, the test reads it back through a new AppModel over the same
 * directory, so only what was persisted counts.
 */
package com.telvovia.desktop.home

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.PersistenceStore
import com.telvovia.domain.Money
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** One diff's page: its receipt, editing it, and deleting it for good (both paid features). */
@OptIn(ExperimentalTestApi::class)
class DiffDetailScreenTest {
    private val dir = Files.createTempDirectory("detail").toFile()

    @Test fun `deleting a diff removes it from what is saved and leaves the page`() = runComposeUiTest {
        val model = AppModel(PersistenceStore(dir))
        // Edit and delete are paid features, so the entitlement is set before the page opens.
        model.setEntitlementFromServer(true)
        val lunch = model.logDecision(Money(1200), Money(450), "Lunch", null)
        var closed = false
        setContent { DiffDetailHost(model, lunch.id, onClose = { closed = true }, onUnlock = {}) }
        onNodeWithText("Lunch").assertExists()
        // The first Delete is the page's button. It opens a confirmation, whose own Delete button
        // is the second match.
        onAllNodesWithText("Delete")[0].performClick()
        onNodeWithText("Delete this diff?").assertExists()
        onAllNodesWithText("Delete")[1].performClick()
        waitForIdle()
        assertEquals(true, closed)
        // A fresh model over the same directory no longer finds the diff, so the deletion was
        // saved.
        assertNull(AppModel(PersistenceStore(dir)).decision(lunch.id))
    }

    @Test fun `on the free tier edit and delete ask for the unlock instead`() = runComposeUiTest {
        val model = AppModel(PersistenceStore(dir))
        val lunch = model.logDecision(Money(1200), Money(450), "Lunch", null)
        val reasons = mutableListOf<String>()
        setContent { DiffDetailHost(model, lunch.id, onClose = {}, onUnlock = { reasons += it.name }) }
        // On the free tier there is a single Delete node. Clicking it reports the EDIT_DIFFS
        // reason instead of opening the confirmation.
        onNodeWithText("Delete").performClick()
        assertEquals(listOf("EDIT_DIFFS"), reasons)
        // The diff is left exactly as it was logged.
        assertEquals(lunch, model.decision(lunch.id))
    }

    @Test fun `editing what was spent saves the new diff`() = runComposeUiTest {
        val model = AppModel(PersistenceStore(dir))
        model.setEntitlementFromServer(true)
        val lunch = model.logDecision(Money(1200), Money(450), "Lunch", null)
        setContent { DiffDetailHost(model, lunch.id, onClose = {}, onUnlock = {}) }
        onNodeWithText("Edit").performClick()
        // The spent field shows 450 cents as a plain amount. Replacing it with 300 gives a new
        // diff of 1200 minus 300, which is 900.
        onNodeWithText(MoneyFormatting.plainAmount(Money(450))).performTextReplacement(MoneyFormatting.plainAmount(Money(300)))
        // The header's second button saves (the first goes back).
        onAllNodes(hasClickAction() and hasAnySibling(hasText("Edit diff")))[1].performClick()
        // Lets the save finish before the directory is read again.
        waitForIdle()
        assertEquals(Money(900), AppModel(PersistenceStore(dir)).decision(lunch.id)!!.diffCents)
    }
}
