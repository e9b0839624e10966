/*
 * Checks that four on/off settings write through to their stores. Each store is first saved as
 * true. The four sections are then composed in one column. A single tap on each label must leave
 * its store reading false. The list pairs every visible label with the store read back afterwards,
 * so a new toggle needs a pair here as well as its section in the column.
 */
package com.telvovia.desktop.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.telvovia.desktop.support.AppStorageDirectory
import com.telvovia.desktop.support.ConfettiOnSkipPreferenceStore
import com.telvovia.desktop.support.OnByDefaultPreference
import com.telvovia.desktop.support.ShowCountdownPreferenceStore
import com.telvovia.desktop.support.WeeklyRecapPreferenceStore
import org.junit.Assert.assertFalse
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class CountdownSettingsTest {
    @Test fun `the countdown, weekly recap, confetti and usage-stats toggles are kept`() = runComposeUiTest {
        val toggles = listOf(
            "Show countdown" to ShowCountdownPreferenceStore(), "Send weekly recap" to WeeklyRecapPreferenceStore(),
            "Confetti when you skip" to ConfettiOnSkipPreferenceStore(), "Share usage stats" to OnByDefaultPreference("usageStats", AppStorageDirectory.resolve()),
        )
        // Every store starts as true, so one tap on each switch must turn it off.
        toggles.forEach { it.second.save(true) }
        setContent {
            Column { CountdownSettingsSection(true); WeeklyRecapSettingsSection(); ConfettiOnSkipSettingsSection(); UsageStatsSettingsSection(null) }
        }
        toggles.forEach { (label, store) ->
            onAllNodesWithText(label).onLast().performClick()
            // The label is passed as the assertion message, so a failure names the toggle.
            assertFalse(label, store.load())
        }
    }
}
