package com.telvovia.desktop.update

/**
 * A release version such as `1.2.9`: dot-separated whole numbers, compared part by part from the
 * left, a missing part counting as 0 (so `1.3` and `1.3.0` are the same release).
 */
class Version private constructor(private val parts: List<Int>) : Comparable<Version> {

    override fun compareTo(other: Version): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val cmp = parts.getOrElse(i) { 0 }.compareTo(other.parts.getOrElse(i) { 0 })
            if (cmp != 0) return cmp
        }
        return 0
    }

    override fun equals(other: Any?): Boolean = other is Version && compareTo(other) == 0

    override fun hashCode(): Int = parts.dropLastWhile { it == 0 }.hashCode()

    /** The version as written, e.g. `1.2.9`. */
    override fun toString(): String = parts.joinToString(".")

    companion object {
        /** Null unless [text] is one or more dot-separated whole numbers. */
        fun parse(text: String): Version? =
            Version(text.trim().split('.').map { part ->
                part.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }?.toIntOrNull() ?: return null
            })
    }
}
