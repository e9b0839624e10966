/*
 * Follows the app lock from setup to relaunch, with both stages sharing one temp folder. The
 * settings section first refuses the free tier, then rejects a short passcode and a mismatched
 * confirmation before it stores the lock. A new gate built over the same LockStore, as at a
 * relaunch, must start locked, stay locked after a wrong passcode and open only for the confirmed
 * one.
 */
package com.telvovia.desktop.lock

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.telvovia.desktop.support.AppLockGate
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.LockStore
import com.telvovia.desktop.support.PersistenceStore
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class LockTest {
    private val dir = Files.createTempDirectory("lock").toFile()

    @Test fun `a passcode is set, the app locks, a wrong passcode is refused and the right one unlocks`() = runComposeUiTest {
        val model = AppModel(PersistenceStore(dir))
        val gate = AppLockGate(LockStore(dir))
        // Counts calls to the paywall callback passed to LockSettingsSection.
        var paywall = 0
        setContent { LockSettingsSection(model, gate) { paywall++ } }
        // App lock is paid: the free tier is sent to the paywall.
        onNodeWithText("Lock the app").performClick()
        assertEquals(1, paywall)
        // With the entitlement granted, the same tap now leads to passcode entry instead of the
        // paywall.
        model.setEntitlementFromServer(true)
        onNodeWithText("Lock the app").performClick()
        // Field 0 is the passcode and field 1 is its confirmation; the mismatch below is caused by
        // changing only field 1.
        onAllNodes(hasSetTextAction())[0].performTextInput("246")
        onAllNodes(hasSetTextAction())[1].performTextInput("246")
        onNodeWithText("Next").performClick()
        // The three-character passcode is below the four-character minimum, so Next shows this
        // error.
        onNodeWithText("Use at least 4 characters.").assertExists()
        // Replacement rather than input, because the fields still hold the earlier text and input
        // would add to it.
        onAllNodes(hasSetTextAction())[0].performTextReplacement("2468")
        onAllNodes(hasSetTextAction())[1].performTextReplacement("2469")
        onNodeWithText("Next").performClick()
        onNodeWithText("The passcodes don't match.").assertExists()
        onAllNodes(hasSetTextAction())[1].performTextReplacement("2468")
        onNodeWithText("Next").performClick()
        onNodeWithText("Turn on lock").performClick()
        // A new LockStore reads the saved settings back, so this checks what was written rather
        // than what is held in memory.
        assertTrue(LockStore(dir).load().lockEnabled)

        val relaunched = AppLockGate(LockStore(dir))
        // The model is premium by now, so the capabilities allow the lock and the gate starts
        // locked.
        relaunched.onLaunch(model.capabilities.allowsAppLock)
        assertTrue(relaunched.locked)
        setContent { LockGateScreen(relaunched) }
        // 1111 differs from the stored 2468, so the gate must refuse it and stay locked.
        onNode(hasSetTextAction()).performTextInput("1111")
        onNodeWithText("Unlock").performClick()
        onNodeWithText("Wrong passcode.").assertExists()
        assertTrue(relaunched.locked)
        onNode(hasSetTextAction()).performTextInput("2468")
        onNodeWithText("Unlock").performClick()
        assertFalse(relaunched.locked)
    }
}
