/*
 * Builds localized wording for a recurring rule: a title, the amount per period, a pluralized
 * period count, and a closing line that combines them. Each function reads string resources, so it
 * must be called during composition.
 */
package com.telvovia.desktop.recurring

import androidx.compose.runtime.Composable

import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.recurring_cadence_annual
import com.telvovia.desktop.generated.resources.recurring_cadence_monthly
import com.telvovia.desktop.generated.resources.recurring_cadence_weekly
import com.telvovia.desktop.generated.resources.recurring_closing_line
import com.telvovia.desktop.generated.resources.recurring_default_title
import com.telvovia.desktop.generated.resources.recurring_period_months
import com.telvovia.desktop.generated.resources.recurring_period_weeks
import com.telvovia.desktop.generated.resources.recurring_period_years
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.domain.Money
import com.telvovia.domain.RecurringPeriodUnit
import com.telvovia.domain.RecurringRule

import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/** Recurring-money wording. */
internal object RecurringWording {

    /**
     * A null, empty or whitespace-only label falls back to the default title resource; for
     * example, a label of "  " gives the default.
     */
    @Composable
    fun title(rule: RecurringRule): String = rule.label?.takeIf { it.isNotBlank() } ?: stringResource(Res.string.recurring_default_title)

    /** The rule's amount phrased for its period unit. */
    @Composable
    fun cadence(rule: RecurringRule): String = when (rule.periodUnit) {
        // Every cadence template gets the same formatted diffCents and only the resource differs
        // by unit. The when must cover every enum value.
        RecurringPeriodUnit.WEEKLY -> stringResource(Res.string.recurring_cadence_weekly, MoneyFormatting.string(rule.diffCents))
        RecurringPeriodUnit.MONTHLY -> stringResource(Res.string.recurring_cadence_monthly, MoneyFormatting.string(rule.diffCents))
        RecurringPeriodUnit.ANNUAL -> stringResource(Res.string.recurring_cadence_annual, MoneyFormatting.string(rule.diffCents))
    }

    @Composable
    fun periods(count: Int, unit: RecurringPeriodUnit): String = when (unit) {
        // count is passed twice, once to choose the plural form and once as the format argument,
        // so 1 and 3 select different forms with the number filled in.
        RecurringPeriodUnit.WEEKLY -> pluralStringResource(Res.plurals.recurring_period_weeks, count, count)
        RecurringPeriodUnit.MONTHLY -> pluralStringResource(Res.plurals.recurring_period_months, count, count)
        RecurringPeriodUnit.ANNUAL -> pluralStringResource(Res.plurals.recurring_period_years, count, count)
    }

    @Composable
    fun closingLine(rule: RecurringRule, total: Money, periodsPaid: Int): String {
        // Arguments must follow the template's placeholder order: the title, then the total as
        // unsigned whole dollars, then the paid count in the rule's own unit.
        return stringResource(
            Res.string.recurring_closing_line,
            title(rule),
            MoneyFormatting.wholeDollarUnsigned(total),
            periods(periodsPaid, rule.periodUnit),
        )
    }
}
