/*
 * Builds the voice snapshot from a model with one logged lunch. The week line is left null for the
 * free tier and filled once the server grants premium. The file is written only when osName is Mac
 * OS X, not Linux, and it is then the only voice file in the folder.
 */
package com.telvovia.desktop.support

import com.telvovia.domain.Money
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceSnapshotTest {
    private val dir: File = Files.createTempDirectory("voice").toFile()
    /**
     * Format strings with %s for the amount. Only the thisWeek line is checked here.
     */
    private val lines = VoiceLines(thisWeek = "You kept %s this week.", goal = "%s", nothingThisWeek = "Nothing yet.")

    @Test fun `the voice snapshot speaks only for premium, and is written on macOS alone`() {
        val model = AppModel(PersistenceStore(dir))
        model.logDecision(Money(1200), Money(450), "Lunch", null)
        // The free tier keeps the week's words out of the snapshot.
        assertNull(voiceSnapshot(model, lines, dir).week)
        model.setEntitlementFromServer(true)
        assertTrue(voiceSnapshot(model, lines, dir).week!!.startsWith("You kept"))
        writeVoiceSnapshot(model, lines, dir, osName = "Linux")
        assertFalse(File(dir, VOICE_FILE).exists())
        writeVoiceSnapshot(model, lines, dir, osName = "Mac OS X")
        val written = File(dir, VOICE_FILE).readText()
        assertTrue(written.contains("\"isPremium\":true") && written.contains("You kept"))
        // No other file starting with voice is left beside the snapshot.
        assertEquals(listOf(VOICE_FILE), dir.list()!!.filter { it.startsWith("voice") })
    }
}
