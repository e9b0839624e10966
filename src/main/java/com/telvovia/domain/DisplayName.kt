/*
 * Turns typed names into one capped line and supplies title helpers, all stateless; the language
 * set holds both current and legacy codes ("he"/"iw", "id"/"in"), so either form matches.
 */
package com.telvovia.domain

/** Rules for what the user is called. */
object DisplayName {
    /** Maximum length of a cleaned name, in code points. Longer input is cut off. */
    const val MAX_LENGTH = 40

    /** Languages whose title is drawn as a whole localized phrase rather than with the name emphasized inline. */
    private val wholeTitleLanguages = setOf(
        "ar", "de", "es", "fr", "he", "hi", "id", "in", "it", "iw",
        "ja", "ko", "nl", "pl", "pt", "sv", "th", "tr", "vi", "zh",
    )

    /**
     * Collapses all whitespace (including newlines, tabs and no-break spaces) into single spaces, trims ends,
     * and caps length. Returns null when nothing is left.
     */
    fun clean(raw: String): String? {
        // Java's \s does not match U+00A0, hence the extra class; splitting "  Ann\n\tLee " leaves
        // empty edge pieces, which the filter drops, giving "Ann Lee".
        val oneLine = raw.split(Regex("[\\s\\u00A0]+")).filter { it.isNotEmpty() }.joinToString(" ")
        if (oneLine.isEmpty()) return null
        // Counts code points so an emoji's surrogate pair counts once, and offsetByCodePoints
        // never cuts a pair in half.
        val codepoints = oneLine.codePointCount(0, oneLine.length)
        return if (codepoints <= MAX_LENGTH) oneLine
        else oneLine.substring(0, oneLine.offsetByCodePoints(0, MAX_LENGTH))
    }

    /**
     * The name drawn as the entire goal name rather than emphasized inline on a base-language title.
     */
    fun usesLocalizedTitle(language: String): Boolean = language in wholeTitleLanguages

    /**
     * The English possessive form, always with a typographic apostrophe (U+2019): a name ending in "s" or "S"
     * gets only the apostrophe, any other name gets the apostrophe plus "s".
     */
    fun possessive(name: String): String = if (name.endsWith("s") || name.endsWith("S")) "$name’" else "$name’s"
}
