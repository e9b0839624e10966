package com.telvovia.domain

/**
 * An exact amount in integer minor units of the active currency (cents for USD, whole yen for
 * JPY). Arithmetic never goes through floating point; the number of minor-unit digits lives with
 * the currency ([CurrencyDigits]), not with the amount.
 *
 * @property cents the amount in minor units; [value] reads the same number.
 */
@JvmInline
value class Money(val cents: Long) : Comparable<Money> {
    /** Wire and JSON amounts arrive as Int minor units. */
    constructor(cents: Int) : this(cents.toLong())

    /** The minor units, as stored by persistence. */
    val value: Long get() = cents

    operator fun plus(other: Money): Money = Money(cents + other.cents)

    operator fun minus(other: Money): Money = Money(cents - other.cents)

    override fun compareTo(other: Money): Int = cents.compareTo(other.cents)

    companion object {
        val zero = Money(0L)

        /** The total of [amounts]; zero for an empty list. */
        fun sum(amounts: List<Money>): Money = Money(amounts.sumOf { it.cents })

        /**
         * Reads typed text such as "1,234.56" into minor units with [minorUnitDigits] fraction
         * digits. Every [groupingMark] is dropped first; then at most one '.' or ',' may remain, as
         * the fraction mark, followed by no more than [minorUnitDigits] digits. Blank, signed or
         * otherwise malformed text, or an amount too large for a Long, gives null.
         */
        fun parsing(text: String, minorUnitDigits: Int, groupingMark: String): Money? {
            val plain = text.trim().let { if (groupingMark.isEmpty()) it else it.replace(groupingMark, "") }
            val parts = plain.split('.', ',')
            if (parts.size > 2) return null
            val whole = parts[0]
            val fraction = parts.getOrElse(1) { "" }
            if (whole.isEmpty() && fraction.isEmpty()) return null
            if (!(whole + fraction).all { it in '0'..'9' } || fraction.length > minorUnitDigits) return null
            // "12.5" with two digits pads to "1250"; "12" gives "1200".
            return (whole + fraction.padEnd(minorUnitDigits, '0')).toLongOrNull()?.let(::Money)
        }
    }
}

/** [Money] under the name the widget snapshot reads it by. */
typealias Cents = Money
