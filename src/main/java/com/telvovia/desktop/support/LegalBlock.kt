/*
 * Three block kinds of a parsed legal page: plain-text headings, span-based paragraphs and
 * bullets.
 */
package com.telvovia.desktop.support

/** One rendered unit of a legal document. */
sealed interface LegalBlock {
    data class Heading(val text: String) : LegalBlock
    data class Paragraph(val spans: List<LegalSpan>) : LegalBlock
    data class Bullet(val spans: List<LegalSpan>) : LegalBlock
}
