/*
 * Exercises email and browser sign-in, the entitlement answer, prices, checkout and phone linking
 * against a product server run as a separate Java process for the whole class. The companion
 * starts the server on a free port with 2-second link codes and points the telvovia.server
 * property at it. It then waits for the log to report that the server is listening, and email
 * codes are later read from that same log. Each test instance has its own data directory, holding
 * the account.json and device-token files that the AccountClient and LicenseClient fields read.
 */
package com.telvovia.desktop.license

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.telvovia.desktop.checkout.CheckoutLauncher
import com.telvovia.desktop.checkout.CheckoutOutcome
import com.telvovia.desktop.checkout.NoCheckoutWindow
import com.telvovia.desktop.entitlementAnswer
import com.telvovia.desktop.fetchLicenseAnswer
import com.telvovia.desktop.notifyTrialEnding
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.PersistenceStore
import com.telvovia.desktop.support.TrialStore
import com.telvovia.wire.PendingSignIn
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test

/** Sign-in, the entitlement answer, checkout and phone linking against the stand-in server. */
class AccountAndLicenseTest {
    companion object {
        private val records: File = Files.createTempDirectory("records").toFile()
        private val log = File(records, "server.log")
        private lateinit var server: Process

        @BeforeClass @JvmStatic fun start() {
            // Set before any client exists, so anything stored under user.home lands in a
            // temporary directory.
            System.setProperty("user.home", Files.createTempDirectory("home").toString())
            // Binding port 0 picks a free port, which is released at once so the server can take
            // it.
            val port = ServerSocket(0).use { it.localPort }
            // The server's output, stderr included, goes to the log file that startup and
            // emailCode read.
            server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-Dstub.linkSeconds=2",
                "stubs/ProductServer.java", "$port", records.path).redirectErrorStream(true).redirectOutput(log).start()
            System.setProperty("telvovia.server", "http://127.0.0.1:$port")
            // Startup polls the log for up to 30 seconds for the ready line.
            waitFor { log.readText().contains("listening on") }
        }

        @AfterClass @JvmStatic fun stop() {
            server.destroy()
            System.clearProperty("telvovia.server")
        }

        /**
         * Runs check every 50 ms until it returns true. A check that throws counts as false, and
         * after 30 seconds the loop fails with "timed out".
         */
        fun waitFor(check: () -> Boolean) {
            val end = System.currentTimeMillis() + 30_000
            while (!runCatching(check).getOrDefault(false)) {
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(50)
            }
        }

        /** The code the stand-in printed for [email]. */
        fun emailCode(email: String): String {
            var code: String? = null
            // The email is escaped so its dots match literally. The first six-digit code printed
            // for it is taken, and the wait repeats until one appears.
            waitFor { code = Regex("email code for ${Regex.escape(email)}: (\\d{6})").find(log.readText())?.groupValues?.get(1); code != null }
            return code!!
        }
    }

    @get:Rule val rule = createComposeRule()
    /**
     * A new directory for each test instance, so stored sign-ins do not carry over between tests.
     */
    private val dir: File = Files.createTempDirectory("data").toFile()
    private val account = AccountClient(File(dir, "account.json"))
    private val license = LicenseClient(File(dir, "device-token"))

    @Test fun `sign in by email code in settings lists devices and passkeys, then signs out`() {
        var changes = 0
        // The callback is counted, and the sign-in and the sign-out make two calls.
        rule.setContent { AccountSettingsSection(account) { changes++ } }
        rule.onNodeWithText("Sign in with email").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("lee@example.com")
        rule.onNodeWithText("Send code").performClick()
        // Waits up to 20 seconds for the sent-code message before typing the code.
        rule.waitUntil(20_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("We sent a code to lee@example.com.")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextInput(emailCode("lee@example.com"))
        rule.onNodeWithText("Sign in").performClick()
        // The passkey list appears only after sign-in completes, so the test waits for it.
        rule.waitUntil(20_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("Stand-in passkey")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Signed in as lee@example.com").assertExists()
        rule.waitUntil(20_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("This computer")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("You're signed in, but there's no Plus subscription on that email.").assertExists()
        assertTrue(File(dir, "account.json").readText().contains("lee@example.com"))
        rule.onNodeWithText("Sign out").performClick()
        rule.onNodeWithText("You're signed out.").assertExists()
        // Signing out deletes the stored account file.
        assertFalse(File(dir, "account.json").exists())
        assertEquals(2, changes)
    }

    @Test fun `browser sign-in waits for the stand-in's redirect, and a page that cannot be opened is refused`() {
        // A browser that follows the page: a passkey sign-in then waits for approval, polled on the stand-in.
        val visited = BrowserSignIn.run(account, "passkey", openBrowser = { it.toURL().readText(); true })
        // A browser that follows the page leaves the passkey sign-in pending, and polling it
        // reports Waiting.
        assertTrue((visited as BrowserSignIn.Outcome.Finished).result is AccountClient.SignInResult.Pending)
        assertTrue(account.pendingStep() is PendingSignIn.Poll.Waiting)
        // A browser that cannot open the page gives Refused with the retry message.
        assertEquals(BrowserSignIn.Outcome.Refused("That didn't work. Try again in a moment."),
            BrowserSignIn.run(account, "google", openBrowser = { false }))
    }

    @Test fun `a wrong code is refused and nothing is stored`() {
        // Requesting the code gives null, and the malformed code that follows is refused.
        assertNull(account.requestCode("kim@example.com"))
        assertTrue(account.signIn("kim@example.com", "000000x") is AccountClient.SignInResult.Refused)
        // Nothing was stored, so no email is signed in.
        assertNull(account.signedInEmail)
    }

    @Test fun `the entitlement answer at start keeps the free tier`() = runBlocking {
        val model = AppModel(PersistenceStore(dir))
        // With no device token and no account, the answer keeps the model on the free tier.
        model.applyLicenseAnswer(fetchLicenseAnswer(license, account))
        assertFalse(model.isPremium)
        account.requestCode("sam@example.com")
        assertTrue(account.signIn("sam@example.com", emailCode("sam@example.com")) is AccountClient.SignInResult.SignedIn)
        // Signed in with no subscription, the answer is false rather than null.
        assertEquals(false, entitlementAnswer(TrialStore(dir), license, account))
        model.applyLicenseAnswer(fetchLicenseAnswer(license, account))
        // A new model over the same directory confirms that the free state was persisted.
        assertFalse(AppModel(PersistenceStore(dir)).isPremium)
        // The trial-ending notice goes to the account server for a signed-in account.
        notifyTrialEnding(account, null, "$12")
        // The request shows up in the server's request log, and the test waits for it there.
        waitFor { File(records, "requests.jsonl").readText().contains("/api/account/trial-ending") }
    }

    @Test fun `a revoked session signs out and offline gives no verdict`() {
        // The server treats this refresh token as revoked, so refresh returns false and clears the
        // sign-in.
        File(dir, "account.json").writeText("{\"email\":\"old@example.com\",\"refreshToken\":\"revoked\",\"deviceId\":\"d\"}")
        assertEquals(false, account.refresh())
        assertNull(account.signedInEmail)
        // Offline: no verdict, so a paid state (set here by the test) is left as it was.
        val offline = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        File(dir, "account.json").writeText("{\"email\":\"old@example.com\",\"refreshToken\":\"r\",\"deviceId\":\"d\"}")
        File(dir, "device-token").writeText("t")
        val answer = combinedEntitlement(LicenseClient(File(dir, "device-token"), offline).checkEntitlement(),
            AccountClient(File(dir, "account.json"), offline).refresh())
        // Neither check reaches the server, so the combined answer is null.
        assertNull(answer)
        val model = AppModel(PersistenceStore(dir)).apply { setEntitlementFromServer(true) }
        model.applyLicenseAnswer(answer)
        // A null answer leaves the premium flag set just before untouched.
        assertTrue(model.isPremium)
        assertEquals(false, combinedEntitlement(false, false))
        // false with false gives false, while null with true gives true, so one positive answer is
        // enough when the other is unknown.
        assertEquals(true, combinedEntitlement(null, true))
    }

    @Test fun `prices are served, a checkout is found unpaid and a phone code expires`() {
        // Prices are keyed by currency code.
        val usd = license.prices()!!.getValue("usd")
        assertEquals(27.99, usd.annualNow!!, 0.0)
        assertEquals(24.99, usd.annualFirstYear!!, 0.0)
        val checkout = license.startCheckout("annual", "usd") as LicenseClient.CheckoutResult.Ready
        assertTrue(CheckoutSessionIds.isSessionId(checkout.sessionId!!))
        // No helper window here: the launcher falls back to the browser, and a browser that fails is Failed.
        var opened: String? = null
        // With NoCheckoutWindow, the launcher hands the URL to the given browser function, which
        // records it here.
        assertEquals(CheckoutOutcome.OpenedInBrowser, runBlocking { CheckoutLauncher(NoCheckoutWindow, { opened = it }).start(checkout.url) })
        assertEquals(checkout.url, opened)
        // A browser function that throws yields Failed.
        assertEquals(CheckoutOutcome.Failed, runBlocking { CheckoutLauncher(NoCheckoutWindow, { error("no browser") }).start(checkout.url) })
        license.completeCheckout(checkout.sessionId!!, checkout.code)
        // The checkout was completed without any payment, so polling its code fails.
        assertTrue(license.poll(checkout.code) is LicenseClient.PollResult.Failed)
        val link = license.start() as LicenseClient.StartResult.Ready
        // Two seconds, matching the -Dstub.linkSeconds=2 the server was started with.
        assertEquals(2L, link.expiresInSeconds)
        assertTrue(license.poll(link.code) is LicenseClient.PollResult.Failed)
        // Sleeping 2.2 seconds outlasts that 2-second lifetime.
        Thread.sleep(2_200)
        assertEquals(LicenseClient.PollResult.Expired, license.poll(link.code))
        // The checkout's code also reads as Expired after the wait.
        assertEquals(LicenseClient.PollResult.Expired, license.poll(checkout.code))
        assertNull(license.deviceToken())
        // No device token was ever issued, so the entitlement check answers false.
        assertEquals(false, license.checkEntitlement())
    }
}
