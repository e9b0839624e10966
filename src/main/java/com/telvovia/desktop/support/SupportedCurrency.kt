/*
 * Supplies a fixed set of fifteen currency codes and the text built around them: example goal
 * amounts grouped with a caller-given mark, a picker order led by the device's currency, and
 * labels that pair a name with its code. label takes names from the curated map and then the JVM
 * display name. localizedLabel reads string resources instead, so it must run inside composition.
 * codes, names, exampleGoalTargets and the resource branches are kept by hand for the same codes,
 * so adding a currency means editing each one. minorUnitDigits only forwards to CurrencyDigits.
 */
package com.telvovia.desktop.support

import androidx.compose.runtime.Composable
import com.telvovia.domain.CurrencyDigits
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.currency_aud
import com.telvovia.desktop.generated.resources.currency_cad
import com.telvovia.desktop.generated.resources.currency_chf
import com.telvovia.desktop.generated.resources.currency_eur
import com.telvovia.desktop.generated.resources.currency_gbp
import com.telvovia.desktop.generated.resources.currency_hkd
import com.telvovia.desktop.generated.resources.currency_inr
import com.telvovia.desktop.generated.resources.currency_jpy
import com.telvovia.desktop.generated.resources.currency_krw
import com.telvovia.desktop.generated.resources.currency_php
import com.telvovia.desktop.generated.resources.currency_sgd
import com.telvovia.desktop.generated.resources.currency_thb
import com.telvovia.desktop.generated.resources.currency_twd
import com.telvovia.desktop.generated.resources.currency_usd
import com.telvovia.desktop.generated.resources.currency_vnd
import org.jetbrains.compose.resources.stringResource
import java.util.Currency
import java.util.Locale

/**
 * The ISO 4217 currencies KTD offers to users — a fixed, curated list rather than
 * everything `java.util.Currency` reports.
 */
object SupportedCurrency {

    /** Currencies offered when creating or editing a goal. Codes are ISO 4217. */
    val codes: List<String> = listOf(
        "USD", "EUR", "GBP", "AUD", "CAD", "CHF",
        "HKD", "INR", "JPY", "KRW", "PHP", "SGD", "THB", "TWD", "VND"
    )

    /**
     * A plausible example target, in whole units, for each supported currency.
     */
    val exampleGoalTargets: Map<String, Long> = mapOf(
        "USD" to 2_000L,
        "EUR" to 1_900L,
        "GBP" to 1_600L,
        "AUD" to 3_000L,
        "CAD" to 2_700L,
        "CHF" to 1_700L,
        "HKD" to 16_000L,
        "INR" to 170_000L,
        "JPY" to 300_000L,
        "KRW" to 2_700_000L,
        "PHP" to 115_000L,
        "SGD" to 2_700L,
        "THB" to 70_000L,
        "TWD" to 63_000L,
        "VND" to 50_000_000L
    )

    /**
     * English names keyed by upper-case code, read only by label; localizedLabel takes its names
     * from string resources instead.
     */
    val names: Map<String, String> = mapOf(
        "USD" to "US Dollar",
        "EUR" to "Euro",
        "GBP" to "British Pound",
        "AUD" to "Australian Dollar",
        "CAD" to "Canadian Dollar",
        "CHF" to "Swiss Franc",
        "HKD" to "Hong Kong Dollar",
        "INR" to "Indian Rupee",
        "JPY" to "Japanese Yen",
        "KRW" to "South Korean Won",
        "PHP" to "Philippine Peso",
        "SGD" to "Singapore Dollar",
        "THB" to "Thai Baht",
        "TWD" to "New Taiwan Dollar",
        "VND" to "Vietnamese Dong"
    )

    /**
     * [code]'s example target as a whole-number string grouped in threes with [groupingMark],
     * or an empty string for an unknown code.
     */
    fun exampleGoalTargetText(code: String, groupingMark: String): String {
        // The lookup is exact-case, so "usd" finds nothing and returns an empty string rather than
        // a grouped number.
        val whole = exampleGoalTargets[code] ?: return ""
        // Targets are positive whole units, so the string holds only digits and no sign needs
        // handling.
        var digits = whole.toString()
        var out = ""
        // Peels three digits at a time from the right until at most three remain; for example,
        // 2_700_000 with "," gives out ",000", then ",700,000", leaving "2".
        while (digits.length > 3) {
            // The newest group is prepended, so groups keep their left-to-right order.
            out = groupingMark + digits.takeLast(3) + out
            digits = digits.dropLast(3)
        }
        // The leftover head of one to three digits has no mark before it, so 300_000 yields
        // "300,000" and 2_000 yields "2,000".
        return digits + out
    }

    /**
     * The device's own currency code (e.g. "EUR" in France, "GBP" in the UK), or "USD" if the
     * locale yields no currency.
     */
    fun deviceCode(locale: Locale = MoneyFormatting.locale): String =
        runCatching { Currency.getInstance(locale).currencyCode }.getOrNull() ?: "USD"

    /**
     * The currencies to show in the picker: the device's own currency first, then the rest of
     * [codes] sorted alphabetically.
     */
    fun offered(locale: Locale = MoneyFormatting.locale): List<String> {
        // The device code can lie outside codes, for example a locale whose currency is not
        // supported, and it is still listed first.
        val device = deviceCode(locale)
        // filterNot keeps the device code from appearing twice, and only the remaining codes are
        // sorted.
        return listOf(device) + codes.filterNot { it == device }.sorted()
    }

    /**
     * [code]'s full name — the curated [names] map first, then the JVM's own display name,
     * then [code] itself as a last resort — followed by the code, e.g. "Euro (EUR)".
     * It does NOT localize curated names to the device language. See localizedLabel.
     */
    fun label(code: String, locale: Locale = Locale.getDefault()): String {
        // The upper-cased form is used only for the names lookup; getInstance receives code as
        // passed, and an invalid code makes it throw, which runCatching turns into the fallback.
        val upper = code.uppercase()
        val name = names[upper]
            ?: runCatching { Currency.getInstance(code).getDisplayName(locale) }.getOrNull()
            ?: code
        // The code in brackets keeps the caller's casing, so "eur" gives "Euro (eur)".
        return "$name ($code)"
    }

    /**
     * This currency's name localized to the device language: the `currency_{code}` string
     * resource for supported codes, else the JVM display name in the default locale, else
     * [code] itself — followed by the code, e.g. "Euro (EUR)".
     */
    @Composable
    fun localizedLabel(code: String): String {
        val upper = code.uppercase()
        // Only the matching branch calls stringResource. An unsupported code falls back to the JVM
        // name in the default locale, and then to the code itself.
        val name = when (upper) {
            "AUD" -> stringResource(Res.string.currency_aud)
            "CAD" -> stringResource(Res.string.currency_cad)
            "CHF" -> stringResource(Res.string.currency_chf)
            "EUR" -> stringResource(Res.string.currency_eur)
            "GBP" -> stringResource(Res.string.currency_gbp)
            "HKD" -> stringResource(Res.string.currency_hkd)
            "INR" -> stringResource(Res.string.currency_inr)
            "JPY" -> stringResource(Res.string.currency_jpy)
            "KRW" -> stringResource(Res.string.currency_krw)
            "PHP" -> stringResource(Res.string.currency_php)
            "SGD" -> stringResource(Res.string.currency_sgd)
            "THB" -> stringResource(Res.string.currency_thb)
            "TWD" -> stringResource(Res.string.currency_twd)
            "USD" -> stringResource(Res.string.currency_usd)
            "VND" -> stringResource(Res.string.currency_vnd)
            else -> runCatching { Currency.getInstance(code).getDisplayName(Locale.getDefault()) }.getOrNull()
                ?: code
        }
        // As in label, the bracketed code is shown exactly as passed.
        return "$name ($code)"
    }

    /** The number of minor units (decimal places) for [code] — delegates to [CurrencyDigits]. */
    fun minorUnitDigits(code: String): Int = CurrencyDigits.minorUnitDigits(code)
}
