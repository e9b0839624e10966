/*
 * Composes the whole settings screen. The model, lock store, license token and account file all
 * use one temp folder, and a text-size preference is provided through a composition local. The
 * test checks that a section heading appears and that the free tier's app-lock tap calls the
 * paywall callback. It checks that four rows call their callbacks in the order tapped. It also
 * checks that the Sync row leads to the sync page and that its Settings row leads back.
 */
package com.telvovia.desktop.settings

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.telvovia.desktop.LocalTextSizePreference
import com.telvovia.desktop.ledgersync.LedgerSyncCoordinator
import com.telvovia.desktop.license.AccountClient
import com.telvovia.desktop.license.LicenseClient
import com.telvovia.desktop.support.AppLockGate
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.LockStore
import com.telvovia.desktop.support.PersistenceStore
import com.telvovia.desktop.support.TextSizePreference
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class SettingsScreenTest {
    private val dir = Files.createTempDirectory("settings").toFile()

    @Test fun `the settings screen shows its sections, sends the free tier's app lock to the paywall and opens AppRoot's rows`() = runComposeUiTest {
        // The account client is given an explicit server base as its second argument, and the sync
        // coordinator shares it with a license client whose token file is in the same folder.
        val account = AccountClient(File(dir, "account.json"), "http://127.0.0.1:1")
        val sync = LedgerSyncCoordinator(LicenseClient(File(dir, "device-token")), account, dir)
        var paywall = 0
        val opened = mutableListOf<String>()
        setContent {
            // The provider supplies a state holding the first TextSizePreference entry.
            CompositionLocalProvider(LocalTextSizePreference provides remember { mutableStateOf(TextSizePreference.entries[0]) }) {
                SettingsScreen(AppModel(PersistenceStore(dir)), AppLockGate(LockStore(dir)), { paywall++ }, sync, account, {},
                    onReportProblem = { opened += "report" }, onRequestFeature = { opened += "feature" },
                    onOpenRecurring = { opened += "recurring" }, onSendFeedback = { opened += "feedback" })
            }
        }
        onNodeWithText("Currency").assertExists()
        // performScrollTo brings each node into view before it is checked or clicked.
        onNodeWithText("App lock").performScrollTo().assertExists()
        onNodeWithText("Lock the app").performScrollTo().performClick()
        // Nothing grants the entitlement in this folder, so the lock toggle sends the free tier to
        // the paywall.
        assertEquals(1, paywall)
        // The rows AppRoot hands over open its screens.
        listOf("Send feedback", "Report a bug", "Request a feature", "Diffs that repeat").forEach {
            onNodeWithText(it).performScrollTo().performClick()
        }
        assertEquals(listOf("feedback", "report", "feature", "recurring"), opened)
        // Help's Sync row opens the sync page, whose back row returns to the settings.
        onAllNodesWithText("Sync").onLast().performScrollTo().performClick()
        onNodeWithText("Add a device").assertExists()
        // The Settings row on the sync page leads back, which the Currency heading confirms.
        onNodeWithText("Settings").performClick()
        onNodeWithText("Currency").assertExists()
    }
}
