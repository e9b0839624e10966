package com.telvovia.desktop.update

import java.io.ByteArrayInputStream
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Hand-rolled Sparkle-appcast parser. It reads an `appcast.xml` (a small RSS 2.0 fragment) with
 * `javax.xml.parsers`, and exposes the pure selector [newestAbove] that decides whether an entry is
 * newer than the running app.
 *
 * The XML parser is hardened against external-entity / DOCTYPE tricks (XXE): doctype declarations are
 * disallowed outright, external general + parameter entities and XInclude are off, and entity-reference
 * expansion is disabled.
 */
object Appcast {

    /**
     * Parse a Sparkle `appcast.xml` into entries, newest first (by [Version] order). Items without a
     * parseable version, without an enclosure, or whose download URL isn't `https://` are skipped.
     * Throws on malformed XML or a rejected document (e.g. one with a DOCTYPE).
     */
    fun parse(xml: ByteArray): List<AppcastEntry> {
        val factory = DocumentBuilderFactory.newInstance().apply {
            // Disallow DOCTYPE declarations entirely and turn off every external-entity / XInclude /
            // entity-reference resolution path.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            isXIncludeAware = false
            isExpandEntityReferences = false
        }
        // Throws on a DOCTYPE or malformed input rather than returning entries. The features above
        // take effect because they are set before the builder is created.
        val document = factory.newDocumentBuilder().parse(ByteArrayInputStream(xml))
        // Matches item elements at any depth, not only under channel.
        val items = document.getElementsByTagName("item")
        val entries = (0 until items.length).mapNotNull { i ->
            val item = items.item(i) as? Element ?: return@mapNotNull null
            parseItem(item)
        }
        // The sort is stable, so items with equal versions keep document order.
        return entries.sortedByDescending { it.version }
    }

    /**
     * The newest entry strictly newer than [current], restricted to entries whose `<sparkle:os>` tag is
     * absent OR equals [platform]. Returns null when nothing newer matches.
     */
    fun newestAbove(entries: List<AppcastEntry>, current: Version, platform: String?): AppcastEntry? =
        entries
            .filter { it.version > current }
            .filter { entry -> entry.os == null || entry.os == platform }
            .maxByOrNull { it.version }

    /**
     * The platform token for the JVM `os.name` value: macOS → `macos`, Windows → `windows`; anything
     * else → null, so only entries without an `os` qualify.
     */
    fun currentPlatform(osName: String = System.getProperty("os.name").orEmpty()): String? = when {
        // Mac is tested first because "darwin" contains "win" and would otherwise map to windows.
        osName.lowercase(Locale.ROOT).let { "mac" in it || "darwin" in it } -> "macos"
        "win" in osName.lowercase(Locale.ROOT) -> "windows"
        else -> null
    }

    private fun parseItem(item: Element): AppcastEntry? {
        // The factory isn't namespace-aware, so tags match by their literal qualified name. The
        // prefix must be exactly sparkle; otherwise only the bare name matches.
        val versionString = firstText(item, "sparkle:shortVersionString")
            ?: firstText(item, "shortVersionString")
            ?: return null
        val version = Version.parse(versionString) ?: return null

        // The download URL, length and sha256 are read from the first <enclosure> element's attributes.
        val enclosures = item.getElementsByTagName("enclosure")
        val enclosure = (0 until enclosures.length)
            .mapNotNull { enclosures.item(it) as? Element }
            .firstOrNull() ?: return null
        // getAttribute gives an empty string when url is missing, so such items fail the https
        // check. The prefix check is case-sensitive.
        val url = enclosure.getAttribute("url").trim()
        if (!url.startsWith("https://")) return null

        // The first non-empty of the two attribute spellings; null when both are empty.
        val sha256 = listOf("sparkle:sha256", "sha256")
            .firstNotNullOfOrNull { enclosure.getAttribute(it).trim().takeIf { v -> v.isNotEmpty() } }
        // length only when numeric — a non-numeric length parses as absent, not a throw.
        val length = enclosure.getAttribute("length").trim().toLongOrNull()
        // Lowercased so "macOS" matches the token from currentPlatform; newestAbove compares
        // exactly.
        val os = firstText(item, "sparkle:os")?.lowercase(Locale.ROOT)

        return AppcastEntry(
            version = version,
            downloadUrl = url,
            sha256 = sha256,
            lengthBytes = length,
            os = os,
        )
    }

    /** The trimmed text of the first [tag] element in [item], or null when absent/blank. */
    private fun firstText(item: Element, tag: String): String? {
        // Searches all descendants, so a matching tag nested deeper inside the item also counts.
        val nodes = item.getElementsByTagName(tag)
        if (nodes.length == 0) return null
        return nodes.item(0)?.textContent?.trim()?.takeIf { it.isNotEmpty() }
    }
}
