/*
 * Tests the history tab's free and premium views and the CSV export. Each test uses an AppModel
 * over a temporary directory that model() seeds with one diff this week and one diff three weeks
 * back. The screen tests pass the same fixed now that the seeding used, so the week boundaries
 * line up. The export test calls exportHistory and writeHistoryCsv directly and checks their
 * returned messages and the written file.
 */
package com.telvovia.desktop.history

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.history_locked_row_body
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.PersistenceStore
import com.telvovia.domain.HistoryExport
import com.telvovia.domain.Money
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getString
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** The history tab and its CSV export on a real AppModel in a temporary data directory. */
@OptIn(ExperimentalTestApi::class)
class HistoryScreenTest {
    private val dir: File = Files.createTempDirectory("history").toFile()
    /**
     * The seeding and the screen share this instant, so both compute the week buckets from the
     * same time.
     */
    private val now = Instant.now()
    /**
     * Resolved once, because locked rows carry this text in their content description.
     */
    private val locked = runBlocking { getString(Res.string.history_locked_row_body) }

    @Before fun setUp() {
        System.setProperty("user.home", dir.path)
        MoneyFormatting.locale = Locale.US
        MoneyFormatting.currencyCode = "USD"
    }

    // "Lunch" this week, "Boots" three weeks back.
    private fun model() = AppModel(PersistenceStore(dir)).apply {
        // A baseline of 1200 and an actual of 450 cents make a 750 diff, logged at the current
        // time.
        logDecision(Money(1200), Money(450), "Lunch", null)
        val old = logDecision(Money(9000), Money(6000), "Boots", null)
        // Backdating by 21 days puts Boots three weeks before now, outside this week.
        updateDecision(old.id, "Boots", Money(9000), Money(6000), now - Duration.ofDays(21), null)
    }

    @Test fun `the free tier shows this week's diffs and locks the older week`() = runComposeUiTest {
        var unlocks = 0
        setContent { HistoryScreen(model(), onUnlock = { unlocks++ }, now = now) }
        onNodeWithText("Lunch", useUnmergedTree = true).assertExists()
        // Only the older week is locked, and its row still names Boots in its description.
        onAllNodesWithContentDescription(locked, substring = true, useUnmergedTree = true).assertCountEquals(1)
        onNodeWithContentDescription("Boots, ", substring = true, useUnmergedTree = true).assertExists()
        // Only the clickable locked node asks for the unlock, and clicking it must call onUnlock
        // once.
        onNode(hasClickAction() and hasContentDescription(locked, substring = true)).performClick()
        assertEquals(1, unlocks)
    }

    @Test fun `premium shows every week unlocked`() = runComposeUiTest {
        val model = model().apply { setEntitlementFromServer(true) }
        setContent { HistoryScreen(model, onUnlock = {}, now = now) }
        onNodeWithText("Boots", useUnmergedTree = true).assertExists()
        // With the entitlement set from the server, no row carries the locked text.
        onAllNodesWithContentDescription(locked, substring = true, useUnmergedTree = true).assertCountEquals(0)
    }

    @Test fun `the export writes the CSV, refuses the free tier and reports a failed write`() {
        val model = model()
        val message = mutableStateOf<String?>(null)
        var unlocks = 0
        // On the free tier, the export calls onUnlock and leaves the message null.
        exportHistory(model, { unlocks++ }, "Export", "Exported to %1\$s", emptyMap(), "failed", message)
        assertEquals(1 to null, unlocks to message.value)

        val file = File(dir, HistoryExport.FILE_NAME)
        // Calling writeHistoryCsv directly skips the tier check, and %1$s is filled with the
        // file's name.
        assertEquals("Exported to TelvoVia-History.csv", writeHistoryCsv(model, file, emptyMap(), "Exported to %1\$s", "failed"))
        val lines = file.readText().split("\r\n")
        assertEquals("Date,Label,Kind,Category,Baseline,Actual,Diff", lines[0])
        // Rows are split on CRLF. The date depends on when the test runs, so each row is compared
        // from its first comma on. Amounts are written in dollars: 1200 cents becomes 12.00, and
        // 9000 minus 6000 becomes a 30.00 diff.
        assertEquals(listOf(",Lunch,Spent less,,12.00,4.50,7.50", ",Boots,Spent less,,90.00,60.00,30.00"), lines.drop(1).map { it.substringAfter(',').let { r -> ",$r" } })
        // The target is the directory itself, so the write fails and the failure text is returned.
        assertEquals("failed", writeHistoryCsv(model, dir, emptyMap(), "Exported to %1\$s", "failed"))
    }
}
