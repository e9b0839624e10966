/*
 * Packs the unlock offer's state and callbacks into one OfferContext, and checks whether a paid
 * option was the card trial. The private composable passes most arguments through unchanged. It
 * derives the headline from the goal, kept count and kept amount via defaultOfferHeadline, and
 * leaves goalName and goalPhoto null when no goal is given.
 */
package com.telvovia.desktop.license

import androidx.compose.runtime.Composable

/**
 * Gathers the offer state and its callbacks into one [OfferContext], with the default headline
 * built from the goal and what has been kept so far.
 */
@Composable
private fun offerContext(
    entry: OfferEntry,
    page: OfferPage,
    reason: UpgradeReason,
    goal: UnlockGoal?,
    keptCount: Int,
    keptAmount: String,
    turnedOn: List<TrialFeature>,
    prices: OfferPrices,
    pricesFailed: Boolean,
    firstYearEnded: Boolean,
    cardTrialUsed: Boolean,
    selected: OfferOption,
    alertsOn: Boolean,
    message: String,
    onRetryPrices: () -> Unit,
    onSelect: (OfferOption) -> Unit,
    onAction: (goalName: String, option: OfferOption) -> Unit,
    onBuy: (OfferOption, Boolean) -> Unit,
    onGoTo: (OfferPage) -> Unit,
    onTurnOnAlerts: () -> Unit,
    onClose: () -> Unit,
    onSignIn: () -> Unit,
    onUsePhone: () -> Unit,
): OfferContext = OfferContext(
    entry = entry,
    page = page,
    reason = reason,
    headline = defaultOfferHeadline(goal, keptCount, keptAmount),
    goalName = goal?.name,
    goalPhoto = goal?.photo,
    turnedOn = turnedOn,
    prices = prices,
    pricesFailed = pricesFailed,
    firstYearEnded = firstYearEnded,
    cardTrialUsed = cardTrialUsed,
    selected = selected,
    alertsOn = alertsOn,
    message = message,
    onRetryPrices = onRetryPrices,
    onSelect = onSelect,
    onAction = onAction,
    onBuy = onBuy,
    onGoTo = onGoTo,
    onTurnOnAlerts = onTurnOnAlerts,
    onClose = onClose,
    onSignIn = onSignIn,
    onUsePhone = onUsePhone,
)

/**
 * True only when paidOption is exactly OfferOption.TRIAL. A null option, or any other option,
 * gives false, so an unknown purchase never counts as a confirmed card trial.
 */
fun cardTrialConfirmed(paidOption: OfferOption?): Boolean = paidOption == OfferOption.TRIAL
