package com.telvovia.desktop.support

import com.telvovia.domain.CurrencyDigits
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Localized formatting of a minor-unit [Long] amount, driven by the active currency minor-unit digits
 * (USD 2, JPY 0). Every string is built from the same [DecimalFormat] returned by the active currency formatter.
 */
object MoneyFormatting {
    /** Display locale for amounts. */
    var locale: Locale = Locale.getDefault()

    /** Explicit currency override; when null the locale's device currency is used. */
    var currencyCode: String? = null

    /** The active currency's minor-unit digits, derived from the live formatter. */
    val minorUnitDigits: Int get() = currencyFormatter().maximumFractionDigits

    /** Currency symbol of the active formatter (e.g. "$"). */
    val currencySymbol: String get() = currencyFormatter().decimalFormatSymbols.currencySymbol

    /** True when the active locale prefixes the currency symbol rather than suffixing it. */
    val symbolLeading: Boolean get() = currencyFormatter().run { positivePrefix.contains(decimalFormatSymbols.currencySymbol) }

    /** ISO currency code of the active formatter. */
    val activeCurrencyCode: String get() = currencyFormatter().currency.currencyCode

    /**
     * Currency formatter for the active locale; a valid currency code also sets its currency and minor-unit
     * digits, an unknown one leaves the locale's defaults.
     */
    private fun currencyFormatter(): DecimalFormat =
        (NumberFormat.getCurrencyInstance(locale) as DecimalFormat).also { format ->
            val code = currencyCode ?: SupportedCurrency.deviceCode(locale)
            // Currency.getInstance throws for an unknown code. The failure is swallowed here, so
            // the locale's formatter settings stay in place.
            runCatching { Currency.getInstance(code) }.getOrNull()?.let {
                format.currency = it
                // Minimum and maximum are set to the same count, so the fraction is always padded
                // to exactly that many digits, and minorUnitDigits reads it back.
                format.maximumFractionDigits = CurrencyDigits.minorUnitDigits(it.currencyCode)
                format.minimumFractionDigits = CurrencyDigits.minorUnitDigits(it.currencyCode)
            }
        }

    fun string(money: Long): String = isolateLtr(plainString(money))

    /**
     * The "+" goes before the currency prefix, as in "+$12".
     */
    fun wholeDollarSigned(money: Long): String = isolateLtr("+${wholeUnitString(money)}")

    fun wholeDollarUnsigned(money: Long): String = isolateLtr(wholeUnitString(money))

    fun signedString(money: Long): String = isolateLtr("+${plainString(money)}")

    private fun plainString(money: Long): String = currencyFormatter()
        .decomposed(money).let { (prefix, digits, suffix) -> "$prefix$digits$suffix" }

    /**
     * Existing bidi marks are stripped first, then the whole amount is wrapped in a left-to-right
     * isolate so it keeps its order inside right-to-left text.
     */
    private fun isolateLtr(text: String): String = "$LTR_ISOLATE${withoutBidiMarks(text)}$POP_DIRECTIONAL_ISOLATE"

    private fun withoutBidiMarks(text: String): String = text.filterNot {
        it == LEFT_TO_RIGHT_MARK || it == RIGHT_TO_LEFT_MARK || it == ARABIC_LETTER_MARK
    }

    fun parts(money: Long): AmountParts = currencyFormatter().decomposed(money).let { (prefix, digits, suffix) ->
        AmountParts(prefix, digits, suffix)
    }

    fun wholeDollarSignedParts(money: Long): AmountParts =
        wholeDollarUnsignedParts(money).let { it.copy(leading = "+${it.leading}") }

    fun wholeDollarUnsignedParts(money: Long): AmountParts {
        val format = currencyFormatter()
        val digits = groupedInt(wholeUnits(money), latinGrouping(format.decimalFormatSymbols))
        return AmountParts(format.positivePrefix, digits, format.positiveSuffix)
    }

    fun signedParts(money: Long): AmountParts = parts(money).let { it.copy(leading = "+${it.leading}") }

    /**
     * Amount string that drops the minor units when they are all zero, and keeps them otherwise.
     */
    fun compactString(money: Long): String {
        // The fold starts at 1, so 0 digits gives a scale of 1 and every amount counts as whole.
        // With 2 digits, 1200 gives the whole-unit form "$12".
        val scale = List(minorUnitDigits) { 1L }.fold(1L) { acc, _ -> acc * 10 }
        return if (money % scale == 0L) wholeDollarUnsigned(money) else string(money)
    }

    /**
     * Grouped number without currency symbol, in the active locale's marks; the fraction is dropped when
     * it is zero.
     */
    fun plainAmount(money: Long): String = minorUnitDigits.let { digits ->
        if (digits <= 0) grouped(money) else {
            // reduce throws on an empty list, so this runs only in the digits > 0 branch. For
            // example, 2 digits gives 100.
            val scale = List(digits) { 10L }.reduce { a, b -> a * b }
            // With 2 digits, 123456 splits into 1234 and 56, giving "1,234.56". A fraction of 5 is
            // padded to "05".
            val (whole, fraction) = money / scale to money % scale
            if (fraction == 0L) grouped(whole) else
                "${grouped(whole)}${fractionMark}${fraction.toString().padStart(digits, '0')}"
        }
    }

    /**
     * Grouping mark of the active locale. The separator is the JDK's locale
     * `DecimalFormatSymbols.groupingSeparator` when it is a known Latin grouping character distinct from
     * the decimal mark; otherwise the symmetric Latin mark (`.` when the decimal mark is `,`, else `,`).
     */
    val groupingMark: String
        get() {
            val fromSymbols = DecimalFormatSymbols.getInstance(locale).groupingSeparator.toString()
            // The no-break spaces count as known marks. A separator equal to the decimal mark is
            // rejected because it would make amounts ambiguous.
            val known = fromSymbols in listOf(",", ".", " ", "\u00A0", "\u202F") && fromSymbols != fractionMark.toString()
            return if (known) fromSymbols else if (fractionMark == ',') "." else ","
        }

    /** Groups digits with [groupingMark], splitting every three from the right ("1200000" -> "1,200,000"). */
    private fun grouped(whole: Long): String =
        whole.toString().reversed().chunked(3).joinToString(groupingMark).reversed()

    /** Decimal mark of the active locale: ',' when the locale uses a comma, otherwise '.'. */
    private val fractionMark: Char
        get() = if (DecimalFormatSymbols.getInstance(locale).decimalSeparator == ',') ',' else '.'

    private fun wholeUnitString(money: Long): String = currencyFormatter().let { format ->
        val digits = groupedInt(wholeUnits(money), latinGrouping(format.decimalFormatSymbols))
        "${format.positivePrefix}$digits${format.positiveSuffix}"
    }

    /**
     * Division truncates the minor units (1299 with 2 digits gives 12). The guard keeps reduce
     * away from an empty list.
     */
    private fun wholeUnits(money: Long): Long =
        minorUnitDigits.takeIf { it > 0 }?.let { money / List(it) { 10L }.reduce { a, b -> a * b } } ?: money

    /**
     * Decomposes a minor-unit amount into its (prefix, digits, suffix), honoring the active currency's
     * scale (0 for JPY) and display digits. Digits always use Latin numerals; for locales with non-Latin
     * digits the grouping is ',' and the decimal mark '.'.
     */
    private fun DecimalFormat.decomposed(cents: Long): Triple<String, String, String> = Triple(
        first = positivePrefix,
        second = when (maximumFractionDigits.takeIf { it > 0 }) {
            // With no fraction digits, the minor units are already whole units.
            null -> groupedInt(cents, latinGrouping(decimalFormatSymbols))
            else -> {
                // When a currency displays no digits but has minor units, the fraction is cut off
                // by integer division rather than rounded (12345 with 2 digits gives "123").
                if (CurrencyDigits.displayDigits(currency.currencyCode) == 0) {
                    groupedInt(cents / List(maximumFractionDigits) { 10L }.reduce { a, b -> a * b }, latinGrouping(decimalFormatSymbols))
                } else {
                    val scale = List(maximumFractionDigits) { 10L }.reduce { a, b -> a * b }
                    val (major, fraction) = cents / scale to cents % scale
                    "${groupedInt(major, latinGrouping(decimalFormatSymbols))}${latinDecimal(decimalFormatSymbols)}${fraction.toString().padStart(maximumFractionDigits, '0')}"
                }
            }
        },
        third = positiveSuffix,
    )

    /**
     * A zeroDigit other than '0' means the locale uses non-Latin numerals. Long.toString always
     * yields Latin digits, so Latin separators are used to match them.
     */
    private fun latinGrouping(symbols: DecimalFormatSymbols): Char = when (symbols.zeroDigit) {
        '0' -> symbols.groupingSeparator
        else -> ','
    }

    private fun latinDecimal(symbols: DecimalFormatSymbols): Char = when (symbols.zeroDigit) {
        '0' -> symbols.decimalSeparator
        else -> '.'
    }

    private fun groupedInt(n: Long, groupingSeparator: Char): String {
        val digits = n.toString()
        return buildString {
            digits.indices.forEach { i ->
                if (i > 0 && (digits.length - i) % 3 == 0) append(groupingSeparator)
                append(digits[i])
            }
        }
    }

    /** Unicode bidi controls wrapped around or stripped from formatted amounts. */
    private const val LTR_ISOLATE = '\u2066'
    private const val POP_DIRECTIONAL_ISOLATE = '\u2069'
    private const val LEFT_TO_RIGHT_MARK = '\u200E'
    private const val RIGHT_TO_LEFT_MARK = '\u200F'
    private const val ARABIC_LETTER_MARK = '\u061C'
}
