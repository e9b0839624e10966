/*
 * Drives the unlock screen for the sync reason from first render to an expired payment link. It
 * waits for the prices to load, taps the discounted offer, records the checkout URL handed to the
 * launcher, and then waits for the screen's unpaid and expired messages. The companion hooks reuse
 * AccountAndLicenseTest's class-level start and stop, so whatever that class sets up once is also
 * in place here. At the end, neither the live model nor a model reloaded from the same folder may
 * be premium.
 */
package com.telvovia.desktop.license

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import com.telvovia.desktop.checkout.CheckoutLauncher
import com.telvovia.desktop.checkout.NoCheckoutWindow
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.PersistenceStore
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test

/** The unlock screen opened from a gate, against the stand-in server. */
class UnlockScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = AccountAndLicenseTest.start()
        @AfterClass @JvmStatic fun stop() = AccountAndLicenseTest.stop()
    }

    @get:Rule val rule = createComposeRule()
    /**
     * One temp folder holds the token file, the account file and the model's state, so the reload
     * in the last assertion reads what this test wrote.
     */
    private val dir: File = Files.createTempDirectory("data").toFile()

    @Test fun `a gate opens the offer with the server's prices, and its checkout is found unpaid`() {
        val model = AppModel(PersistenceStore(dir))
        var opened: String? = null
        rule.setContent {
            // The launcher's second argument stores every URL it is handed in opened, which is
            // what the waits and the session assertion below check.
            UnlockScreen(LicenseClient(File(dir, "device-token")), AccountClient(File(dir, "account.json")),
                onLinked = { model.setEntitlementFromServer(true) }, onDismiss = {}, reason = UpgradeReason.SYNC,
                checkout = CheckoutLauncher(NoCheckoutWindow, { opened = it }))
        }
        rule.onNodeWithText("Sync across devices").assertExists()
        // Polls for up to 20 seconds until some node's text contains 27.99. That is the sign that
        // the offer has its prices, and only then is the discount button worth tapping.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("27.99", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Several clickable nodes may carry this text, so onFirst picks one, and the OnClick
        // action is invoked on it directly.
        rule.onAllNodes(hasClickAction() and hasText("Save 20%")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(20_000) { opened != null }
        // The opened URL must carry a checkout session query, which shows the tap reached the
        // checkout step.
        assertTrue(opened!!.contains("/checkout?session=cs_test_"))
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("Finish paying in your browser.", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // This wait is longer than the earlier ones because the screen must first show the unpaid
        // state and then move on to the expired message.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("The payment link expired. Try again.")).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(model.isPremium)
        // A fresh model over the same folder checks that no premium flag was persisted either.
        assertFalse(AppModel(PersistenceStore(dir)).isPremium)
    }
}
