/*
 * Builds the list of plans offered on the unlock screen, with each price formatted in the
 * requested currency by the formatter that money returns. The yearly plans are shown as a
 * per-month amount, which is the yearly price divided by 12. DOLLARS supplies a fallback when
 * prices has no annualNow or lifetime value. planList reads string resources, so it must run
 * inside a composable.
 */
package com.telvovia.desktop.license

import androidx.compose.runtime.Composable
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.premium_badge_best_price
import com.telvovia.desktop.generated.resources.premium_badge_first_week_free
import com.telvovia.desktop.generated.resources.premium_badge_pay_once
import com.telvovia.desktop.generated.resources.premium_billed_annually
import com.telvovia.desktop.generated.resources.premium_billed_annually_trial
import com.telvovia.desktop.generated.resources.premium_lifetime_label
import com.telvovia.desktop.generated.resources.premium_lifetime_note
import com.telvovia.desktop.generated.resources.premium_lifetime_price
import com.telvovia.desktop.generated.resources.premium_plan_annual
import com.telvovia.desktop.generated.resources.premium_plan_annual_now
import com.telvovia.desktop.generated.resources.premium_plan_monthly
import com.telvovia.desktop.generated.resources.premium_price_period_month
import org.jetbrains.compose.resources.stringResource
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * These are default prices that planList uses when prices leaves annualNow or lifetime empty.
 */
private val DOLLARS = LicenseClient.PlanPrices(3.99, 34.99, 79.99, 27.99)

// Money formatted in the locale's conventions but in the given currency, with that
// currency's own number of decimals.
private fun money(currency: String): NumberFormat =
    NumberFormat.getCurrencyInstance(Locale.getDefault()).apply {
        // Currency.getInstance expects an uppercase ISO 4217 code, so a lowercase code such as
        // "usd" is uppercased first. An unknown code throws IllegalArgumentException.
        this.currency = Currency.getInstance(currency.uppercase())
        // This uses the currency's own number of decimals, for example two for USD and zero for
        // JPY, instead of the locale's default.
        maximumFractionDigits = this.currency.defaultFractionDigits
        // Setting the minimum equal to the maximum fixes the number of decimals, so a whole amount
        // such as 27 is shown as 27.00 in USD.
        minimumFractionDigits = this.currency.defaultFractionDigits
    }

// Builds the plans offered on the unlock screen, priced in the given currency.
@Composable
private fun planList(currency: String, prices: LicenseClient.PlanPrices): List<Plan> {
    // One formatter is created per call and shared by every plan in the list.
    val format = money(currency)
    val perMonth = stringResource(Res.string.premium_price_period_month)
    // listOfNotNull can drop only the annualNow entry. For example, with "eur" and no annualNow
    // price, the list holds annual, lifetime and monthly. A yearly price of 34.99 divided by 12
    // gives 2.9158…, which is shown as 2.92.
    return listOfNotNull(
        // `annual_now` is billed yearly; without a price of its own it falls back to the
        // dollar default, but only when the currency is USD. Otherwise the plan is left out.
        (prices.annualNow ?: DOLLARS.annualNow.takeIf { currency == "usd" })?.toDouble()?.let { annualNow ->
            Plan(
                id = "annualNow",
                name = stringResource(Res.string.premium_plan_annual_now),
                price = format.format(annualNow / 12),
                period = perMonth,
                detail = stringResource(Res.string.premium_billed_annually),
                badge = stringResource(Res.string.premium_badge_best_price),
                save = planListSave(prices, annualNow),
            )
        },
        Plan(
            id = "annual",
            name = stringResource(Res.string.premium_plan_annual),
            price = format.format(prices.annual / 12),
            period = perMonth,
            detail = stringResource(Res.string.premium_billed_annually_trial),
            badge = stringResource(Res.string.premium_badge_first_week_free),
            save = planListSave(prices, prices.annual),
        ),
        Plan(
            id = "lifetime",
            name = stringResource(Res.string.premium_lifetime_label),
            price = stringResource(
                Res.string.premium_lifetime_price,
                format.format(prices.lifetime ?: DOLLARS.lifetime!!),
            ),
            period = null,
            detail = stringResource(Res.string.premium_lifetime_note),
            badge = stringResource(Res.string.premium_badge_pay_once),
        ),
        Plan(
            id = "monthly",
            name = stringResource(Res.string.premium_plan_monthly),
            price = format.format(prices.monthly),
            period = perMonth,
            detail = null,
            badge = null,
        ),
    )
}
