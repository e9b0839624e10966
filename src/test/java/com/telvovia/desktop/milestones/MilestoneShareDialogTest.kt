/*
 * Builds a model in a fresh folder that has reached exactly one milestone, by logging ten
 * decisions of 300 against 100, then opens the share dialog for that milestone. The heading that
 * names the count shows first. A tap on Show amount switches the card to the heading without a
 * number. Copying the caption then shows its confirmation.
 */
package com.telvovia.desktop.milestones

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.PersistenceStore
import com.telvovia.domain.Money
import java.nio.file.Files
import org.junit.Test

/** Sharing a reached milestone: the caption follows the show-amount choice and is copied. */
@OptIn(ExperimentalTestApi::class)
class MilestoneShareDialogTest {
    @Test fun `hiding the amount swaps the card and caption, and the caption is copied`() = runComposeUiTest {
        val model = AppModel(PersistenceStore(Files.createTempDirectory("share").toFile()))
        repeat(10) { model.logDecision(Money(300), Money(100), null, null) }
        // single() fails unless the ten decisions reached exactly one milestone.
        val entry = model.milestoneTimeline().reached.single()
        setContent { MilestoneShareDialog(entry, onDismiss = {}) }
        onNodeWithText("10 better decisions!").assertExists()
        onNodeWithText("Show amount").performClick()
        onNodeWithText("You reached a milestone!").assertExists()
        onNodeWithText("Copy caption").performClick()
        onNodeWithText("Caption copied").assertExists()
    }
}
