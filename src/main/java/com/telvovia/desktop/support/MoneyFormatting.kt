/*
 * Turns amounts held as Money minor units into currency text, or into prefix, digits and suffix
 * pieces, for the current locale and currency. Every public call builds a fresh DecimalFormat
 * through currencyFormatter, so assigning locale or currencyCode affects the very next call and
 * there is no cache to clear. The digits are assembled by hand with integer division and Latin
 * digits. Only the formatter's positive prefix and suffix, its symbols and its fraction-digit
 * count are used. The String results are wrapped in left-to-right isolates with bidi marks
 * stripped, while the Parts functions return the raw pieces for callers that style them
 * separately.
 */
package com.telvovia.desktop.support

import com.telvovia.domain.CurrencyDigits
import com.telvovia.domain.Money
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.abs

/**
 * Renders money amounts, given in minor units, for the current [locale] and currency.
 */
object MoneyFormatting {

    /**
     * The locale every money format is derived from; defaults to the JVM default locale. It is read
     * on every call, so assigning it changes all subsequent output.
     */
    var locale: Locale = Locale.getDefault()

    /**
     * The currency reported by the service (ISO 4217). When set it takes precedence over
     * [SupportedCurrency.deviceCode]; when null, the device's currency is used.
     */
    var currencyCode: String? = null

    /** The active currency's minor-unit digits. */
    val minorUnitDigits: Int get() = currencyFormatter().maximumFractionDigits

    /** The active currency's symbol. */
    val currencySymbol: String get() = currencyFormatter().decimalFormatSymbols.currencySymbol

    /** Whether the currency symbol is part of the positive prefix, i.e. comes before the digits. */
    val symbolLeading: Boolean get() = currencyFormatter().let { it.positivePrefix.contains(it.decimalFormatSymbols.currencySymbol) }

    /** The active currency's ISO code. */
    val activeCurrencyCode: String get() = currencyFormatter().currency.currencyCode

    private fun currencyFormatter(): DecimalFormat {
        // The cast exposes the positive affixes, symbols and currency that the rest of the object
        // reads.
        val f = NumberFormat.getCurrencyInstance(locale) as DecimalFormat
        // The service's currency beats the device's; an unknown code keeps the locale's default currency.
        val code = currencyCode ?: SupportedCurrency.deviceCode(locale)
        // When the code resolves, the currency and its digit count replace the locale's, so
        // minorUnitDigits, partsOf and wholeUnits all divide by the same power of ten.
        runCatching { Currency.getInstance(code) }.getOrNull()?.let {
            f.currency = it
            f.maximumFractionDigits = CurrencyDigits.minorUnitDigits(it.currencyCode)
            // Setting the minimum equal to the maximum keeps the formatter's reported fraction
            // width fixed at the currency's minor-unit digits.
            f.minimumFractionDigits = f.maximumFractionDigits
        }
        return f
    }

    /** The amount, in minor units, as full-precision currency text wrapped in LTR isolates. */
    fun string(money: Money): String = isolateLtr(plainString(money))

    /** The amount truncated to whole units, with a leading "+", LTR-isolated like [string]. */
    fun wholeDollarSigned(money: Money): String = isolateLtr("+" + wholeUnitString(money))

    /** The amount truncated to whole units, without a sign, LTR-isolated. */
    fun wholeDollarUnsigned(money: Money): String = isolateLtr(wholeUnitString(money))

    /** True when the whole-unit part is positive, so [wholeDollarUnsigned] has something to show. */
    fun showsAmount(money: Money): Boolean = wholeUnits(money) > 0

    /** The whole-unit amount, or [ready] while the whole-unit part is not positive. */
    fun weekTotalOrReady(money: Money, ready: String): String =
        if (showsAmount(money)) wholeDollarUnsigned(money) else ready

    /** The full-precision amount with a leading "+", LTR-isolated. */
    fun signedString(money: Money): String = isolateLtr("+" + plainString(money))

    /** The full-precision amount without isolates. */
    private fun plainString(money: Money): String {
        val (prefix, digits, suffix) = partsOf(money.cents, currencyFormatter())
        return prefix + digits + suffix
    }

    /** Wraps the text in LEFT-TO-RIGHT ISOLATE ... POP DIRECTIONAL ISOLATE. */
    private fun isolateLtr(text: String): String =
        "\u2066" + withoutBidiMarks(text) + "\u2069"

    // Strips LRM, RLM and ALM characters.
    private fun withoutBidiMarks(text: String): String =
        text.filterNot { it == '\u200E' || it == '\u200F' || it == '\u061C' }

    /** The full-precision amount split into prefix, digits and suffix. */
    fun parts(money: Money): AmountParts = partsOf(money.cents, currencyFormatter()).let { (l, d, t) -> AmountParts(l, d, t) }

    /** Whole-unit pieces with "+" prefixed onto the leading part. */
    fun wholeDollarSignedParts(money: Money): AmountParts = wholeDollarUnsignedParts(money).let { it.copy(leading = "+" + it.leading) }

    /** Whole-unit pieces without a sign, framed by the formatter's positive affixes. */
    fun wholeDollarUnsignedParts(money: Money): AmountParts {
        val f = currencyFormatter()
        return AmountParts(
            leading = f.positivePrefix,
            digits = f.decimalFormatSymbols.let { groupedInt(wholeUnits(money), latinGrouping(it)) },
            trailing = f.positiveSuffix,
        )
    }

    /** Full-precision pieces with "+" prefixed onto the leading part. */
    fun signedParts(money: Money): AmountParts = parts(money).let { it.copy(leading = "+" + it.leading) }

    /** Whole-unit text when there is no fractional part, full precision otherwise. */
    fun compactString(money: Money): String {
        // unit is 10^digits held as a Long. With two digits, 1500 % 100 == 0 takes the whole-unit
        // branch ("$15"), while 1550 keeps full precision ("$15.50"). With zero digits unit stays
        // 1, so the whole-unit branch is always taken.
        var unit = 1L
        repeat(currencyFormatter().maximumFractionDigits) { unit *= 10 }
        return if (money.cents % unit == 0L) wholeDollarUnsigned(money) else string(money)
    }

    /** The amount as a plain number without currency affixes; the fraction is omitted when it is zero. */
    fun plainAmount(money: Money): String {
        // Unlike partsOf, this path uses groupingMark and fractionMark derived from the locale,
        // not the formatter's Latin-adjusted symbols, and it adds no currency affixes.
        val decimals = minorUnitDigits
        if (decimals <= 0) return grouped(money.cents)
        val scale = pow10(decimals).toLong()
        val major = money.cents / scale
        // With two digits, 123456 gives major 1234 and minor 56, which renders as "1,234.56".
        // 123400 renders as "1,234" because minor is zero. A minor of 5 is padded to "05".
        val minor = money.cents % scale
        return if (minor == 0L) grouped(major)
        else "${grouped(major)}${fractionMark}${minor.toString().padStart(decimals, '0')}"
    }

    /**
     * The locale's grouping separator when it is one of a few recognized marks and differs from the
     * fraction mark; otherwise "." when the fraction mark is a comma, else ",".
     */
    val groupingMark: String
        get() {
            val s = DecimalFormatSymbols.getInstance(locale).groupingSeparator.toString()
            // A grouping mark equal to the fraction mark would make the text ambiguous, so that
            // case and any unlisted mark fall back to the opposite of the fraction mark. For
            // example, a locale with an apostrophe grouping and a "." decimal gets ",".
            val ok = s in listOf(",", ".", " ", "\u00A0", "\u202F") && s != fractionMark.toString()
            return if (ok) s else if (fractionMark == ',') "." else ","
        }

    /** Groups the digits in threes with [groupingMark]. */
    private fun grouped(whole: Long): String =
        whole.toString().reversed().chunked(3).joinToString(groupingMark).reversed()

    /** ',' when the locale's decimal separator is a comma, else '.'. */
    private val fractionMark: Char
        get() = if (DecimalFormatSymbols.getInstance(locale).decimalSeparator == ',') ',' else '.'

    /** The whole-unit amount framed by the formatter's positive affixes, with Latin grouping. */
    private fun wholeUnitString(money: Money): String {
        val f = currencyFormatter()
        val digits = f.decimalFormatSymbols.let { groupedInt(wholeUnits(money), latinGrouping(it)) }
        return f.positivePrefix + digits + f.positiveSuffix
    }

    /** Whole currency units via integer division. */
    private fun wholeUnits(money: Money): Long {
        // Division truncates toward zero: with two digits, 1999 gives 19 and -150 gives -1. This
        // value feeds showsAmount, so 99 minor units count as nothing to show.
        val decimals = minorUnitDigits
        return if (decimals <= 0) money.cents else money.cents / pow10(decimals)
    }

    /**
     * Splits [cents] into prefix, digits and suffix. Currencies whose display digits are zero show
     * only the whole units; otherwise the fraction is padded to the formatter's fraction digits.
     */
    private fun partsOf(cents: Long, formatter: DecimalFormat): Triple<String, String, String> {
        // Worked cases with two fraction digits: 12345 becomes "123.45" and 5 becomes "0.05". If
        // displayDigits is 0 for the currency, 12345 becomes "123" and the fraction is dropped
        // rather than rounded.
        val fractionDigits = formatter.maximumFractionDigits
        val symbols = formatter.decimalFormatSymbols
        val digitsText = if (fractionDigits <= 0) {
            groupedInt(cents, latinGrouping(symbols))
        } else if (CurrencyDigits.displayDigits(formatter.currency.currencyCode) == 0) {
            groupedInt(cents / pow10(fractionDigits), latinGrouping(symbols))
        } else {
            val divisor = pow10(fractionDigits)
            val whole = abs(cents / divisor)
            val fraction = abs(cents % divisor)
            (if (cents < 0) "-" else "") + groupedInt(whole, latinGrouping(symbols)) + latinDecimal(symbols) +
                fraction.toString().padStart(fractionDigits, '0')
        }
        // Only the positive affixes are returned, whatever the sign of cents.
        return Triple(formatter.positivePrefix, digitsText, formatter.positiveSuffix)
    }

    /** 10^digits in integer arithmetic. */
    private fun pow10(digits: Int): Int {
        // Int arithmetic is used, and the callers widen the result where they divide a Long by it.
        var v = 1
        repeat(digits) { v *= 10 }
        return v
    }

    /** Grouping separator to pair with Latin digits: ',' when the locale uses non-Latin digits. */
    private fun latinGrouping(symbols: DecimalFormatSymbols): Char =
        if (symbols.zeroDigit != '0') ',' else symbols.groupingSeparator

    /** Decimal separator to pair with Latin digits: '.' when the locale uses non-Latin digits. */
    private fun latinDecimal(symbols: DecimalFormatSymbols): Char =
        if (symbols.zeroDigit != '0') '.' else symbols.decimalSeparator

    /** Groups the decimal digits of [n] in threes with [groupingSeparator]. */
    private fun groupedInt(n: Long, groupingSeparator: Char): String {
        val digits = abs(n).toString()
        val builder = StringBuilder(if (n < 0) "-" else "")
        for (i in digits.indices) {
            // A separator goes before a digit when the number of digits from it to the end is a
            // multiple of three. For "1234567" that happens at indices 1 and 4, giving
            // "1,234,567". Numbers of three digits or fewer get no separator.
            if (i > 0 && (digits.length - i) % 3 == 0) builder.append(groupingSeparator)
            builder.append(digits[i])
        }
        return builder.toString()
    }
}
