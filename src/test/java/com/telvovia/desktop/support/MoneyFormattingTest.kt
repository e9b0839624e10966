/*
 * Checks MoneyFormatting, a global object whose locale and currency the tests set directly and the
 * @After restores. Full strings come wrapped in Unicode left-to-right isolate marks, while
 * plainAmount and the week total do not. The number of minor-unit digits follows the currency, so
 * the same Money value counts cents for USD and whole yen for JPY.
 */
package com.telvovia.desktop.support

import com.telvovia.domain.Money
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Amounts in minor units rendered for a locale and currency. */
class MoneyFormattingTest {
    @After
    fun reset() {
        MoneyFormatting.locale = Locale.getDefault()
        MoneyFormatting.currencyCode = null
    }

    /**
     * U+2066 opens a left-to-right isolate and U+2069 closes it.
     */
    private fun ltr(text: String) = "\u2066$text\u2069"

    @Test
    fun twoDigitCurrencyKeepsCentsAndWholeUnitsTruncate() {
        MoneyFormatting.locale = Locale.US
        MoneyFormatting.currencyCode = "USD"
        assertEquals(ltr("$1,234.56"), MoneyFormatting.string(Money(123456)))
        assertEquals(ltr("$0.05"), MoneyFormatting.string(Money(5)))
        // The minus sign comes after the symbol here.
        assertEquals(ltr("$-1.50"), MoneyFormatting.string(Money(-150)))
        // 199 cents truncates to one whole dollar rather than rounding to two.
        assertEquals(ltr("+$1"), MoneyFormatting.wholeDollarSigned(Money(199)))
        // 99 cents is no whole dollar yet, so the week shows the ready word.
        assertEquals("Ready", MoneyFormatting.weekTotalOrReady(Money(99), "Ready"))
        // The compact form drops a zero fraction, so 1500 gives $15, but it keeps a non-zero one.
        assertEquals(ltr("$15"), MoneyFormatting.compactString(Money(1500)))
        assertEquals(ltr("$15.50"), MoneyFormatting.compactString(Money(1550)))
        assertEquals("1,234", MoneyFormatting.plainAmount(Money(123400)))
        assertEquals("1,234.05", MoneyFormatting.plainAmount(Money(123405)))
    }

    @Test
    fun zeroDigitCurrencyShowsWholeUnits() {
        MoneyFormatting.locale = Locale.US
        MoneyFormatting.currencyCode = "JPY"
        assertEquals(0, MoneyFormatting.minorUnitDigits)
        assertEquals(ltr("¥1,234"), MoneyFormatting.string(Money(1234)))
        assertEquals(ltr("¥-123"), MoneyFormatting.string(Money(-123)))
        assertEquals("1,234", MoneyFormatting.plainAmount(Money(1234)))
    }

    @Test
    fun trailingSymbolLocaleSplitsIntoParts() {
        MoneyFormatting.locale = Locale.GERMANY
        MoneyFormatting.currencyCode = "EUR"
        val parts = MoneyFormatting.parts(Money(123456))
        assertEquals("", parts.leading)
        assertEquals("1.234,56", parts.digits)
        // Trimmed because the locale decides which whitespace character separates the digits from
        // the symbol.
        assertEquals("€", parts.trailing.trim())
        assertFalse(MoneyFormatting.symbolLeading)
    }
}
