/*
 * Turns a legal page URL into a parsed LegalDocument. load rebuilds the address on the configured
 * base and returns a cached result if one exists. Otherwise it fetches the HTML and hands it to
 * parse, which scans the markup with one token regex while tracking the open block, the current
 * link and the bold state. parse emits blocks through tidy, and decode and text turn entities and
 * fragments into plain characters. Any failure in fetching or parsing ends as null from load, and
 * only successes are cached, so a failed page is tried again on the next call.
 */
package com.telvovia.desktop.support

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/**
 * Fetches and parses the server's legal pages, caching each parsed page.
 *
 * Only the path is taken from the page URL; the host comes from
 * [ServerUrl.base].
 */
object LegalDocuments {

    /**
     * Keyed by the full target address, so URLs that differ only in host, query or fragment share
     * one entry.
     */
    private val cache = ConcurrentHashMap<String, LegalDocument>()

    /** The parsed document, or `null` if the server is unreachable / the page unparseable. */
    fun load(url: String, fetch: (String) -> String = ::httpGet): LegalDocument? {
        // Query and fragment are dropped: a URL with path /terms and a query becomes base plus
        // "/terms".
        val target = ServerUrl.base + URI.create(url).rawPath
        cache[target]?.let { return it }
        // Timeouts, non-200 statuses and parse requirement failures all become null here.
        val document = runCatching { parse(fetch(target)) }.getOrNull()
        if (document != null) cache[target] = document
        return document
    }

    /**
     * Builds a new client on every call, and both the connection and the whole request are capped
     * at five seconds.
     */
    private fun httpGet(url: String): String {
        // Redirects are not followed (the JDK default).
        val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()
        val request = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(5))
            .GET()
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() != 200) throw IllegalStateException("status ${response.statusCode()}")
        return response.body()
    }

    // ---- parser -------------------------------------------------------------

    /**
     * Reduces the site's legal markup to blocks. The title is the first
     * `<h1>` before the first `legal-content` element, the intro is
     * `p.section-intro`, and body text up to the first `</div>` is kept
     * only inside `h2`, `p` and `li`. Throws if there is no
     * `legal-content` block or it yields no blocks.
     */
    fun parse(html: String): LegalDocument {
        // The first occurrence of the text anywhere, typically inside a class attribute.
        val start = html.indexOf("legal-content")
        require(start >= 0) { "no legal-content block" }
        // The title and intro are searched for only in this text before the marker.
        val head = html.substring(0, start)
        val title = Regex("""<h1[^>]*>(.*?)</h1>""", RegexOption.DOT_MATCHES_ALL)
            .find(head)?.groupValues?.get(1)?.let(::text).orEmpty()
        val updated = Regex("""<p class="section-intro">(.*?)</p>""", RegexOption.DOT_MATCHES_ALL)
            .find(head)?.groupValues?.get(1)?.let(::text).orEmpty()

        // Skips to the end of the tag holding the marker, then cuts at the first closing div, so
        // nothing after any nested div's close is read.
        val body = html.substring(html.indexOf('>', start) + 1).substringBefore("</div>")
        val blocks = mutableListOf<LegalBlock>()
        // kind is the tag of the open h2, p or li block, or null; spans gathers that block's text.
        var kind: String? = null
        val spans = mutableListOf<LegalSpan>()
        var href: String? = null
        var bold = false

        // Each match is either a tag (groups 1 to 3) or a text run (group 4).
        for (m in token.findAll(body)) {
            val closing = m.groupValues[1] == "/"
            val tag = m.groupValues[2].lowercase()
            val text = m.groupValues[4]
            when {
                // Character data: only carry it inside a scoped block.
                text.isNotEmpty() -> if (kind != null) spans.add(LegalSpan(decode(text), href, bold))
                // Opening a new block discards the spans of any unclosed one.
                !closing && tag in BLOCKS -> { kind = tag; spans.clear() }
                // Only the close tag that matches the open block ends it, so a stray </p> inside
                // an li is ignored.
                closing && tag == kind -> {
                    val parsed = tidy(spans)
                    if (parsed.isNotEmpty()) blocks.add(
                        when (kind) {
                            "h2" -> LegalBlock.Heading(parsed.joinToString("") { it.text })
                            "li" -> LegalBlock.Bullet(parsed)
                            else -> LegalBlock.Paragraph(parsed)
                        }
                    )
                    kind = null
                }
                // The link target stays on every span until </a>; an anchor with no href sets
                // null.
                tag == "a" -> href = if (closing) null else hrefAttr.find(m.groupValues[3])?.groupValues?.get(1)
                tag == "strong" || tag == "b" -> bold = !closing
                // The space may later merge with neighbouring whitespace in tidy.
                tag == "br" && kind != null -> spans.add(LegalSpan(" "))
            }
        }
        require(blocks.isNotEmpty()) { "empty legal-content block" }
        return LegalDocument(title, updated, blocks)
    }

    private val token = Regex("<(/?)([a-zA-Z0-9]+)([^>]*)>|([^<]+)")
    private val hrefAttr = Regex("""href\s*=\s*"([^"]*)"""")
    private val BLOCKS = setOf("h2", "p", "li")

    /**
     * Collapses whitespace runs to single spaces, trims the block's leading
     * and trailing whitespace, and drops spans left empty.
     */
    private fun tidy(raw: List<LegalSpan>): List<LegalSpan> {
        // Spans " Hello " and "\n world " become "Hello " and " world", and the double space
        // between spans is kept.
        val out = raw
            .map { it.copy(text = it.text.replace(Regex("\\s+"), " ")) }
            .filter { it.text.isNotEmpty() }
            .toMutableList()
        if (out.isNotEmpty()) out[0] = out[0].copy(text = out[0].text.trimStart())
        if (out.isNotEmpty()) out[out.lastIndex] = out.last().copy(text = out.last().text.trimEnd())
        // Removes spans that trimming emptied, such as a lone leading " ".
        return out.filter { it.text.isNotEmpty() }
    }

    /** Markup and entities flattened to plain, trimmed text (titles, intro). */
    private fun text(fragment: String): String =
        decode(fragment.replace(Regex("<[^>]*>"), "")).trim()

    private fun decode(s: String): String =
        s.replace(Regex("""&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);""")) { m ->
            val e = m.groupValues[1]
            when {
                // For example, &#x41; yields "A". Code points above the BMP come out as surrogate
                // pairs, and an out-of-range number throws, which load turns into null.
                e.startsWith("#x") -> String(Character.toChars(e.drop(2).toInt(16)))
                e.startsWith("#") -> String(Character.toChars(e.drop(1).toInt()))
                else -> named[e] ?: m.value
            }
        }

    /**
     * Unknown names are left as written, so &foo; stays literally in the text.
     */
    private val named = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'",
        "nbsp" to "\u00A0", "ldquo" to "\u201C", "rdquo" to "\u201D",
        "lsquo" to "\u2018", "rsquo" to "\u2019", "copy" to "\u00A9",
        "middot" to "\u00B7", "minus" to "\u2212", "ndash" to "\u2013",
        "hellip" to "\u2026",
    )
}
