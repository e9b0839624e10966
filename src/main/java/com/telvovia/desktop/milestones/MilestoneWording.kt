/*
 * Maps each milestone kind to the localized text for its celebration card and share caption. Money
 * milestones format a fixed whole amount in the active currency through majorAmount.
 * Decision-count milestones pass their count to plural or ordinal string resources. defaultCaption
 * nests subject inside the caption resource, so the caption's wording follows the same showAmount
 * choice. The text functions are composable because they read string resources during composition.
 */
package com.telvovia.desktop.milestones

import androidx.compose.runtime.Composable

import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.better_decisions
import com.telvovia.desktop.generated.resources.milestone_caption
import com.telvovia.desktop.generated.resources.milestone_headline_kept
import com.telvovia.desktop.generated.resources.milestone_subject_100th
import com.telvovia.desktop.generated.resources.milestone_subject_10th
import com.telvovia.desktop.generated.resources.milestone_subject_25th
import com.telvovia.desktop.generated.resources.milestone_subject_50th
import com.telvovia.desktop.generated.resources.milestone_subject_another_generic
import com.telvovia.desktop.generated.resources.milestone_subject_first_amount
import com.telvovia.desktop.generated.resources.milestone_subject_first_generic
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.domain.CurrencyMagnitude
import com.telvovia.domain.MilestoneKind
import com.telvovia.domain.Money

import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Resolves a milestone's headline and subject to localized strings.
 *
 * Dollar magnitudes are rendered through the active currency.
 */
object MilestoneWording {

    /** Card headline. Money milestones name the kept amount in the user's currency;
     *  decision-count milestones name the count through a plural resource. */
    @Composable
    fun headline(kind: MilestoneKind): String = when (kind) {
        // Each money case rebuilds its amount through majorAmount on every call, so the headline
        // reflects whichever currency is active when this runs.
        MilestoneKind.KEPT_100 ->
            stringResource(Res.string.milestone_headline_kept, MoneyFormatting.wholeDollarUnsigned(majorAmount(100)))
        MilestoneKind.KEPT_500 ->
            stringResource(Res.string.milestone_headline_kept, MoneyFormatting.wholeDollarUnsigned(majorAmount(500)))
        MilestoneKind.KEPT_1000 ->
            stringResource(Res.string.milestone_headline_kept, MoneyFormatting.wholeDollarUnsigned(majorAmount(1000)))
        // The count is passed twice: once to pick the locale's plural form and once as the format
        // argument, so 10 both selects the form and fills in the number.
        MilestoneKind.TEN_DECISIONS ->
            pluralStringResource(Res.plurals.better_decisions, 10, 10)
        MilestoneKind.TWENTY_FIVE_DECISIONS ->
            pluralStringResource(Res.plurals.better_decisions, 25, 25)
        MilestoneKind.FIFTY_DECISIONS ->
            pluralStringResource(Res.plurals.better_decisions, 50, 50)
        MilestoneKind.ONE_HUNDRED_DECISIONS ->
            pluralStringResource(Res.plurals.better_decisions, 100, 100)
    }

    /** The in-app celebration subject. When [showAmount] is false the money milestones
     *  use a generic subject instead of naming the amount. */
    @Composable
    fun subject(kind: MilestoneKind, showAmount: Boolean): String = when (kind) {
        // Only the first money milestone wraps the amount in a sentence; the later ones return the
        // bare formatted amount when showAmount is true.
        MilestoneKind.KEPT_100 ->
            if (showAmount) stringResource(Res.string.milestone_subject_first_amount, MoneyFormatting.wholeDollarUnsigned(majorAmount(100)))
            else stringResource(Res.string.milestone_subject_first_generic)
        MilestoneKind.KEPT_500 ->
            if (showAmount) MoneyFormatting.wholeDollarUnsigned(majorAmount(500))
            else stringResource(Res.string.milestone_subject_another_generic)
        MilestoneKind.KEPT_1000 ->
            if (showAmount) MoneyFormatting.wholeDollarUnsigned(majorAmount(1000))
            else stringResource(Res.string.milestone_subject_another_generic)
        // Decision-count subjects ignore showAmount and always use their fixed ordinal resource.
        MilestoneKind.TEN_DECISIONS -> stringResource(Res.string.milestone_subject_10th)
        MilestoneKind.TWENTY_FIVE_DECISIONS -> stringResource(Res.string.milestone_subject_25th)
        MilestoneKind.FIFTY_DECISIONS -> stringResource(Res.string.milestone_subject_50th)
        MilestoneKind.ONE_HUNDRED_DECISIONS -> stringResource(Res.string.milestone_subject_100th)
    }

    /** The default share caption, built around [subject]. */
    @Composable
    fun defaultCaption(kind: MilestoneKind, showAmount: Boolean): String =
        stringResource(Res.string.milestone_caption, subject(kind, showAmount))

    /** Converts a whole major-unit amount into [Money] in the active currency's minor units. */
    private fun majorAmount(major: Int): Money {
        // scale ends as 10 raised to minorUnitDigits, so two digits give 100 and zero digits leave
        // it at 1.
        var scale = 1
        repeat(MoneyFormatting.minorUnitDigits) { scale *= 10 }
        // With two minor digits, major 100 becomes 10000 minor units, which is then multiplied by
        // the active currency's majorScale.
        return Money((major * scale).toLong() * CurrencyMagnitude.majorScale(MoneyFormatting.activeCurrencyCode))
    }
}
