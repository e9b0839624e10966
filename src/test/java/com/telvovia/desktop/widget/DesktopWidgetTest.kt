/*
 * Checks the desktop widget and its settings toggle with Compose UI tests. In the first test,
 * decisions are logged into an AppModel backed by a temporary directory, and widgetSnapshot turns
 * the model into data that WidgetContent renders. The snapshot has no week section until the
 * entitlement is switched on. In the second test, the settings section and WindowPositionCollector
 * write through DesktopWidgetStore. Each result is read back with a fresh store on the same
 * directory, which proves it was saved to disk and not only kept in memory.
 */
package com.telvovia.desktop.widget

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import com.telvovia.desktop.settings.DesktopWidgetSettingsSection
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.DesktopWidgetStore
import com.telvovia.desktop.support.PersistenceStore
import com.telvovia.desktop.support.WidgetSnapshotWords
import com.telvovia.desktop.support.widgetSnapshot
import com.telvovia.domain.Money
import java.nio.file.Files
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class DesktopWidgetTest {
    /**
     * JUnit 4 builds a new instance for each test method, so every test gets its own empty
     * directory.
     */
    private val dir = Files.createTempDirectory("widget").toFile()

    @Test fun `the widget shows this week's total for a paid model and opens logging on click`() = runComposeUiTest {
        val model = AppModel(PersistenceStore(dir))
        model.logDecision(Money(1200), Money(450), "Lunch", null)
        // A decision has been logged, yet the week part stays null while the model has no
        // entitlement.
        assertNull(widgetSnapshot(model, dir, Instant.now(), WidgetSnapshotWords()).week)
        model.setEntitlementFromServer(true)
        val snapshot = widgetSnapshot(model, dir, Instant.now(), WidgetSnapshotWords())
        var logging = false
        // The click callback only sets a local flag, so the assertion below can tell whether the
        // log prompt calls it.
        setContent { WidgetContent(snapshot) { logging = true } }
        onNodeWithText(snapshot.week!!.total).assertExists()
        onNodeWithText("1 Diff logged").assertExists()
        onNodeWithText(snapshot.labels.goalEmpty).assertExists()
        onNodeWithText(snapshot.labels.logPrompt).performClick()
        assertTrue(logging)
    }

    @Test fun `the settings toggle shows and hides the widget, and its place is kept`() = runComposeUiTest {
        val store = DesktopWidgetStore(dir)
        setContent {
            var showing by remember { mutableStateOf(store.isShowing()) }
            // The toggle updates the Compose state that redraws the section and also writes the
            // value to the store.
            DesktopWidgetSettingsSection(showing) { showing = it; store.setShowing(it) }
        }
        onNodeWithText("Show desktop widget").performClick()
        assertTrue(DesktopWidgetStore(dir).isShowing())
        onNodeWithText("Show desktop widget").performClick()
        assertFalse(DesktopWidgetStore(dir).isShowing())
        runBlocking {
            WindowPositionCollector(store).emit(WindowPosition(40.dp, 60.dp))
            // PlatformDefault has no coordinates, and the assertion shows it leaves the stored 40,
            // 60 unchanged.
            WindowPositionCollector(store).emit(WindowPosition.PlatformDefault)
        }
        assertEquals(40 to 60, DesktopWidgetStore(dir).position())
    }
}
