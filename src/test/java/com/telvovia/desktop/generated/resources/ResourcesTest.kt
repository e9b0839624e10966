/*
 * Reads generated string, plural and drawable resources through the Compose resources runtime and
 * checks what comes back. Each test blocks on the suspending getters with runBlocking, and the
 * string test also sweeps every generated accessor, not only the ones named.
 */
package com.telvovia.desktop.generated.resources

import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.getDrawableResourceBytes
import org.jetbrains.compose.resources.getPluralString
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.getSystemResourceEnvironment
import org.jetbrains.skia.Image
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Reads the generated strings file and the drawables through the resources runtime. */
@OptIn(ExperimentalResourceApi::class)
class ResourcesTest {
    @Test
    fun stringsAndPluralsReadFromTheirLines() = runBlocking {
        // The second argument fills the string's format placeholder and appears verbatim in the
        // result.
        assertEquals("Signed in as lee@example.com", getString(Res.string.account_signed_in_as, "lee@example.com"))
        // The quantity 1 or 3 picks the plural form, and the trailing argument fills its number,
        // giving "1 week" and "3 weeks".
        assertEquals("1 week", getPluralString(Res.plurals.history_recap_weeks, 1, 1))
        assertEquals("3 weeks", getPluralString(Res.plurals.history_recap_weeks, 3, 3))
        // Every accessor's offset and size must land on its own line of the .cvr file.
        Res.allStringResources.values.forEach { assertFalse(it.key, getString(it).contains('|')) }
        // Quantity 2 is used for every plural, and an empty result would mean the accessor
        // resolved to no text.
        Res.allPluralStringResources.values.forEach { assertFalse(it.key, getPluralString(it, 2).isEmpty()) }
    }

    @Test
    fun drawableDecodes() = runBlocking {
        val bytes = getDrawableResourceBytes(getSystemResourceEnvironment(), Res.drawable.upgrade_sync_dark)
        // Decoding with Skia shows the bytes form a readable image, and the image is expected to
        // be 64 pixels wide.
        assertEquals(64, Image.makeFromEncoded(bytes).width)
    }
}
