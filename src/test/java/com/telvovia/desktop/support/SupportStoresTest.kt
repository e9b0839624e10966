/*
 * Checks the file-backed stores in a temporary folder for each test. All the preference stores
 * live in preferences.properties without erasing each other's keys. Each store reads a damaged
 * file as its defaults, or as absent, rather than failing. The lock throttle and the trial start
 * rules are traced through fixed instants passed in as the current time.
 */
package com.telvovia.desktop.support

import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

class SupportStoresTest {
    companion object {
        // Stats keeps its install id under the app storage directory; keep it out of the real home.
        @BeforeClass @JvmStatic fun home() {
            System.setProperty("user.home", Files.createTempDirectory("home").toString())
        }
    }

    /**
     * JUnit makes a new instance for each method, so every test starts with an empty folder.
     */
    private val dir: File = Files.createTempDirectory("prefs").toFile()

    @Test fun `preference stores share one file and keep each other's keys`() {
        WeeklyRecapPreferenceStore(dir).save(false)
        TextSizePreferenceStore(dir).save(TextSizePreference.LARGER)
        LanguagePreferenceStore(dir).save(LanguagePreference.GERMAN)
        WhatsNewPreferenceStore(dir).apply { lastSeenVersion = "1.2.9"; disabled = true }
        DesktopWidgetStore(dir).apply { setShowing(true); savePosition(10, -20) }
        PreferencesFile.write(dir, "freeNoticePending", true)
        assertTrue(WalkthroughPreference.takeShowOnLaunch(dir))
        assertFalse(WalkthroughPreference.takeShowOnLaunch(dir))

        // Every read goes through a new store instance, so the values must come from the file and
        // not from memory.
        assertFalse(WeeklyRecapPreferenceStore(dir).load())
        // This store was never saved, so it reads its default, true.
        assertTrue(ConfettiOnSkipPreferenceStore(dir).load())
        assertEquals(TextSizePreference.LARGER, TextSizePreferenceStore(dir).load())
        assertEquals(LanguagePreference.GERMAN, LanguagePreferenceStore(dir).load())
        assertEquals("1.2.9", WhatsNewPreferenceStore(dir).lastSeenVersion)
        assertTrue(WhatsNewPreferenceStore(dir).disabled)
        assertEquals(10 to -20, DesktopWidgetStore(dir).position())
        assertTrue(DesktopWidgetStore(dir).isShowing())
        assertTrue(PreferencesFile.read(dir, "freeNoticePending"))
    }

    @Test fun `a damaged preferences file reads as the defaults`() {
        File(dir, "preferences.properties").writeText("textSize=\\uZZZZ\nweeklyRecap=false\n")
        assertTrue(WeeklyRecapPreferenceStore(dir).load())
        assertEquals(TextSizePreference.STANDARD, TextSizePreferenceStore(dir).load())
        assertEquals(LanguagePreference.SYSTEM, LanguagePreferenceStore(dir).load())
        assertNull(DesktopWidgetStore(dir).position())
    }

    @Test fun `the lock verifies its passcode and throttles after five misses`() {
        val lock = LockStore(dir)
        lock.setPasscode("2468")
        assertEquals(LockStore.VerifyResult.Correct, lock.verify("2468"))
        val now = Instant.parse("2026-01-01T10:00:00Z")
        // Misses one to four carry a wait of zero seconds.
        repeat(4) { assertEquals(LockStore.VerifyResult.Incorrect(0), lock.verify("0000", now)) }
        // The fifth miss starts a 30-second wait.
        assertEquals(LockStore.VerifyResult.Incorrect(30), lock.verify("0000", now))
        // During the wait even the right passcode is refused, with 30 seconds left.
        assertEquals(LockStore.VerifyResult.Throttled(30), lock.verify("2468", now))
        // Thirty seconds later the right passcode is accepted again.
        assertEquals(LockStore.VerifyResult.Correct, lock.verify("2468", now.plusSeconds(30)))
        // Setting a passcode left the lock turned on in the stored file.
        assertTrue(LockStore(dir).load().lockEnabled)
    }

    @Test fun `a damaged lock file reads as no lock`() {
        // Truncated JSON reads as no lock and no passcode.
        File(dir, "lock.json").writeText("{\"lockEnabled\":tru")
        assertFalse(LockStore(dir).load().lockEnabled)
        assertFalse(LockStore(dir).hasPasscode)
    }

    @Test fun `the trial starts once and its flags persist`() {
        val start = Instant.now().minus(Duration.ofDays(1))
        TrialStore(dir).startIfNeeded(start)
        // The second start is ignored, and the stored start stays one day ago.
        TrialStore(dir).startIfNeeded(Instant.now())
        TrialStore(dir).trialAlertsOn = true
        val trial = TrialStore(dir)
        assertEquals(start.toEpochMilli(), trial.getTrial()!!.start.toEpochMilli())
        assertTrue(trial.trialAlertsOn)
        assertFalse(trial.cardTrialUsed)
        // With a stored trial, union turns the false argument into true.
        assertEquals(true, trial.union(false))
        // Four days after its start the trial is no longer active.
        assertFalse(trial.isActive(start.plus(Duration.ofDays(4))))
    }

    @Test fun `a damaged trial file means no trial`() {
        File(dir, "trial.properties").writeText("started-at-millis=soon\n")
        // An unparseable start time means no trial, and union then passes null through.
        assertNull(TrialStore(dir).getTrial())
        assertEquals(null, TrialStore(dir).union(null))
    }

    @Test fun `the feedback prompt draft survives, a damaged file starts over`() {
        val installed = Instant.ofEpochSecond(1_000)
        // installedAt comes from the clock only when there is no readable file. After that it is
        // kept from the file, as the later store with the epoch clock shows.
        FeedbackPromptStore(dir) { installed }.saveDraft("hello", "a@b.example")
        val store = FeedbackPromptStore(dir) { Instant.EPOCH }
        assertEquals("hello", store.draftMessage)
        assertEquals(installed, store.state.installedAt)

        File(dir, "feedback-prompt.json").writeText("[1,")
        // A broken file gives an empty draft and a fresh install time from the clock.
        assertEquals("", FeedbackPromptStore(dir) { installed }.draftMessage)
        assertEquals(installed, FeedbackPromptStore(dir) { installed }.state.installedAt)
    }
}
