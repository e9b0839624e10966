package com.telvovia.desktop.license

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Everything the pricing popup needs to render and emit back, in one object.
 */
class OfferContext(
    val entry: OfferEntry,
    val page: OfferPage,
    val reason: UpgradeReason,
    val title: String,
    val goalName: String?,
    val photo: ImageBitmap?,
    val turnedOn: List<TrialFeature>,
    val prices: OfferPrices?,
    val pricesFailed: Boolean,
    val firstYearEnded: Boolean,
    val cardTrialUsed: Boolean,
    val selected: OfferOption,
    val alertsOn: Boolean,
    val message: String?,
    val onRetryPrices: () -> Unit,
    val onSelect: (OfferOption) -> Unit,
    val onAction: (String, OfferOption?) -> Unit,
    val onBuy: (OfferOption, Boolean) -> Unit,
    val onGoTo: (OfferPage) -> Unit,
    val onTurnOnAlerts: () -> Unit,
    val onClose: () -> Unit,
    val onSignIn: () -> Unit,
    val onUsePhone: () -> Unit,
)
