/*
 * Tests settings sections that write app-wide preferences rather than an AppModel. It covers the
 * display name, the outline menu-bar icon that is gated on the paid tier, and the language row,
 * then the what's-new opening rule and screen. The preference stores here are built without a
 * folder, and the icon check reads the preferences file in AppStorageDirectory.resolve(). These
 * tests therefore read and write the same storage as any other test that resolves that directory,
 * which is why each test resets the values it checks first.
 */
package com.telvovia.desktop.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.telvovia.desktop.support.AppStorageDirectory
import com.telvovia.desktop.support.DisplayNamePreferenceStore
import com.telvovia.desktop.support.LanguagePreference
import com.telvovia.desktop.support.MenuBarIconState
import com.telvovia.desktop.support.PreferencesFile
import com.telvovia.desktop.support.WhatsNew
import com.telvovia.desktop.support.WhatsNewOpening
import com.telvovia.desktop.support.WhatsNewPreferenceStore
import com.telvovia.desktop.support.whatsNewOpening
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class SettingsSectionsTest {
    @Test fun `the name, the menu bar icon and the language are changed and kept`() = runComposeUiTest {
        var paywall = 0
        // allowed is Compose state, so setting it further down recomposes the icon section with
        // the new value.
        var allowed by mutableStateOf(false)
        // A plain variable that records the language the row's callback reports.
        var language: LanguagePreference = LanguagePreference.SYSTEM
        // Resets the icon choice before composing, so the check that it stayed off does not depend
        // on an earlier run.
        MenuBarIconState.choose(false)
        setContent {
            Column {
                AboutYouSettingsSection()
                MenuBarIconSettingsSection(allowed) { paywall++ }
                // The remembered choice keeps the row showing the language picked below.
                var current by remember { mutableStateOf(LanguagePreference.SYSTEM) }
                LanguageHelpRow(current) { current = it; language = it }
            }
        }
        onNode(hasSetTextAction()).performTextInput("Sam")
        // Typing alone stores the name; no save step follows.
        assertEquals("Sam", DisplayNamePreferenceStore().load())
        // The free tier keeps the app icon and is sent to the paywall.
        onNodeWithText("Outline icon").performClick()
        assertEquals(1, paywall)
        // The refused tap left the icon choice unchanged.
        assertFalse(MenuBarIconState.outline)
        allowed = true
        onNodeWithText("Outline icon").performClick()
        // Reads the raw key back from the preferences file, which checks what was written to disk.
        assertTrue(PreferencesFile.read(AppStorageDirectory.resolve(), "menuBarIconOutline"))
        onNodeWithText("Language").performClick()
        // Picks the first entry other than SYSTEM, so the tap must change the stored choice.
        val other = LanguagePreference.entries.first { it != LanguagePreference.SYSTEM }
        onNodeWithText(other.nativeName).performClick()
        assertEquals(other, language)
    }

    @Test fun `what's new shows this release once, and can be turned off`() = runComposeUiTest {
        // The first release returned must be the current 1.2.9 release.
        val release = WhatsNew.releases(null).first()
        assertEquals("1.2.9", release.version)
        // Only the third argument differs between the two calls: 1.2.8 gives SHOW, and 1.2.9,
        // equal to the fourth argument, gives NOTHING.
        assertEquals(WhatsNewOpening.SHOW, whatsNewOpening(true, false, "1.2.8", "1.2.9", false, true))
        assertEquals(WhatsNewOpening.NOTHING, whatsNewOpening(true, false, "1.2.9", "1.2.9", false, true))
        // Resets the opt-out before composing, since the store persists between runs.
        WhatsNewPreferenceStore().disabled = false
        var done = false
        setContent { WhatsNewScreen(release) { done = true } }
        onNodeWithText(release.items.first().title).assertExists()
        // The opt-out tap both ends the screen, which sets done, and stores the disabled flag.
        onNodeWithText("Don't show after updates").performClick()
        assertTrue(done)
        assertTrue(WhatsNewPreferenceStore().disabled)
    }
}
