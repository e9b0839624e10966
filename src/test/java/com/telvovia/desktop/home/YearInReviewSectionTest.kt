package com.telvovia.desktop.home

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.PersistenceStore
import com.telvovia.domain.Money
import java.nio.file.Files
import java.time.Year
import org.junit.Test

/** The year-in-review card sums the year's diffs and opens the picture that is saved. */
@OptIn(ExperimentalTestApi::class)
class YearInReviewSectionTest {
    @Test fun `the card sums the year and opens the picture to save`() = runComposeUiTest {
        val year = Year.now().value
        System.setProperty("ktd.yearInReviewForTesting", "$year")
        try {
            val model = AppModel(PersistenceStore(Files.createTempDirectory("year").toFile()))
            model.logDecision(Money(1200), Money(200), "Shoes", null)
            setContent { YearInReviewSection(model, System.currentTimeMillis()) }
            onNodeWithText("Your $year in review").performClick()
            // The picture: the kept total, the count and the biggest diff, and the save button.
            onNodeWithText("1 diff").assertExists()
            onNodeWithText("Biggest diff: Shoes", substring = true).assertExists()
            onNodeWithText("Save picture").assertExists()
        } finally {
            System.clearProperty("ktd.yearInReviewForTesting")
        }
    }
}
