/*
 * Renders the weekly recap sheet twice over a model in its own temp folder. The first time, a 1200
 * decision against 450 has been logged, and the sheet must show the week total for 750 with its
 * save button enabled. The second time nothing is logged, and the share button must be disabled.
 */
package com.telvovia.desktop.recap

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.PersistenceStore
import com.telvovia.desktop.support.ShareCard.SharePlatform
import com.telvovia.domain.Money
import java.nio.file.Files
import org.junit.Test

/** The weekly recap card stamps the week's total; an empty week cannot be saved as a picture. */
@OptIn(ExperimentalTestApi::class)
class RecapScreenTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own folder and the
     * empty-week test sees no decisions.
     */
    private val model = AppModel(PersistenceStore(Files.createTempDirectory("recap").toFile()))

    @Test fun `the recap card stamps this week's total`() = runComposeUiTest {
        model.logDecision(Money(1200), Money(450), "Lunch", null)
        setContent { RecapSheet(model, onDismiss = {}, maxHeight = 800.dp, platform = SharePlatform.SAVE_FILE) }
        // The expected text comes from the same formatter the app uses, with 1200 minus 450 giving
        // 750, so the test does not hard-code the currency layout.
        onNodeWithText(MoneyFormatting.weekTotalOrReady(Money(750), "")).assertExists()
        onNodeWithText("Save as picture").assertIsEnabled()
    }

    @Test fun `an empty week cannot be shared`() = runComposeUiTest {
        setContent { RecapSheet(model, onDismiss = {}, maxHeight = 800.dp, platform = SharePlatform.LINUX_CLIPBOARD) }
        // Nothing was logged on this instance, so the week is empty and sharing is refused.
        onNodeWithText("Share this week").assertIsNotEnabled()
    }
}
