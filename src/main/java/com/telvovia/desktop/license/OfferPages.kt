package com.telvovia.desktop.license

import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.milestone_give_it_somewhere
import com.telvovia.desktop.generated.resources.offer_day3_letter_1
import com.telvovia.desktop.generated.resources.offer_day3_letter_2
import com.telvovia.desktop.generated.resources.offer_day3_letter_3
import com.telvovia.desktop.generated.resources.offer_day3_sub
import com.telvovia.desktop.generated.resources.offer_goal_title
import com.telvovia.desktop.generated.resources.offer_keep_moving
import com.telvovia.desktop.generated.resources.offer_keep_moving_plain
import com.telvovia.desktop.generated.resources.offer_somewhere_goal
import com.telvovia.desktop.generated.resources.offer_trial_letter_1
import com.telvovia.desktop.generated.resources.offer_trial_letter_2
import com.telvovia.desktop.generated.resources.offer_trial_letter_3
import com.telvovia.desktop.generated.resources.offer_trial_sub
import com.telvovia.desktop.generated.resources.offer_trial_title
import com.telvovia.desktop.generated.resources.premium_already_subscribed_sign_in
import com.telvovia.desktop.generated.resources.premium_unlock_with_phone_code
import com.telvovia.desktop.generated.resources.tapped_carry_on
import com.telvovia.desktop.generated.resources.trial_feature_app_lock
import com.telvovia.desktop.generated.resources.trial_feature_categories
import com.telvovia.desktop.generated.resources.trial_feature_goals
import com.telvovia.desktop.generated.resources.trial_feature_history
import com.telvovia.desktop.generated.resources.trial_feature_milestones
import com.telvovia.desktop.generated.resources.trial_feature_plan
import com.telvovia.desktop.generated.resources.trial_feature_recurring
import com.telvovia.desktop.generated.resources.trial_feature_recurring_plans
import com.telvovia.desktop.generated.resources.trial_feature_sync
import com.telvovia.desktop.generated.resources.trial_feature_watch
import com.telvovia.desktop.generated.resources.trial_feature_widgets
import com.telvovia.desktop.support.contentMaxWidth
import com.telvovia.domain.UpgradeOffer
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Maps each TrialFeature to its display string. The when has no else branch, so adding a
 * TrialFeature value will not compile until it gets a string here.
 */
internal fun featureName(feature: TrialFeature): StringResource = when (feature) {
    TrialFeature.PLAN -> Res.string.trial_feature_plan
    TrialFeature.SYNC -> Res.string.trial_feature_sync
    TrialFeature.GOALS -> Res.string.trial_feature_goals
    TrialFeature.WIDGETS -> Res.string.trial_feature_widgets
    TrialFeature.WATCH -> Res.string.trial_feature_watch
    TrialFeature.LOCK -> Res.string.trial_feature_app_lock
    TrialFeature.CATEGORIES -> Res.string.trial_feature_categories
    TrialFeature.HISTORY -> Res.string.trial_feature_history
    TrialFeature.MILESTONES -> Res.string.trial_feature_milestones
    TrialFeature.RECURRING -> Res.string.trial_feature_recurring
    TrialFeature.RECURRING_PLANS -> Res.string.trial_feature_recurring_plans
}

/**
 * One upgrade page, chosen by [OfferContext.page], with its pinned bottom bar and
 * scrolling content.
 */
@Composable
internal fun OfferPageView(c: OfferContext, scroll: ScrollState) {
    // rows decides which options and labels the offer shows, and every page below reads it, either
    // directly or through the pinned bars. pricesKnown is false only when prices are null and
    // pricesFailed is set; with null prices and no failure recorded it stays true.
    val rows = UpgradeOffer.rows(
        inFirstTimeFlow = c.entry == OfferEntry.FIRST_TIME,
        firstYearOfferAvailable = c.prices != null || !c.pricesFailed,
        firstYearOfferEnded = c.firstYearEnded,
        cardTrialUsed = c.cardTrialUsed,
    )
    // pinnedSave is true only when the pay-now label is SAVE_25. It picks the save label's wording
    // and is passed to every pinned plan or buy button, so they use the same wording.
    val pinnedSave = rows.payNowLabel == UpgradeOffer.PayNowLabel.SAVE_25
    val saveLabel = saveLabel(pinnedSave)
    // The result of topFour on the turned-on features is shared by FeatureGrid and FeatureList on
    // every page, so both show the same features.
    val gridFeatures = topFour(c.turnedOn)
    // A null or blank goal name counts as no goal, so a name of only spaces falls back to the
    // plain keep-moving wording rather than putting empty text into the title.
    val maybeGoal = c.goalName?.takeIf(String::isNotBlank)
    val keepMoving = if (maybeGoal != null) stringResource(Res.string.offer_keep_moving, maybeGoal)
    else stringResource(Res.string.offer_keep_moving_plain)
    val carryOn = stringResource(Res.string.tapped_carry_on)
    // This repeats the blank test for the subtitle: with a goal the subtitle names it, otherwise
    // the milestone wording is used.
    val subtitleGoal = c.goalName?.takeIf(String::isNotBlank)
    val somewhere = if (subtitleGoal != null) stringResource(Res.string.offer_somewhere_goal, subtitleGoal)
    else stringResource(Res.string.milestone_give_it_somewhere)

    // All strings are resolved before branching, so every page draws from the same keepMoving,
    // carryOn and gridFeatures values.
    when (c.page) {
        // TAPPED builds its own layout and gets only the context, the rows and the shared scroll
        // state.
        OfferPage.TAPPED -> TappedFeaturePage(c, rows, scroll)

        // OFFER and PRICES share one content body and differ only in the bottom bar and the
        // account links. Maybe later here moves to TRIAL instead of closing, so dismissing either
        // page leads on to the trial page.
        OfferPage.OFFER, OfferPage.PRICES -> {
            // showPrices is true on OFFER, where the bar sends the user on to PRICES. On PRICES
            // the plans themselves are pinned and the account links appear under the content.
            val showPrices = c.page == OfferPage.OFFER
            // The positional third argument, !showPrices, is true only on PRICES.
            UpgradeScaffold(
                !showPrices,
                scroll = scroll,
                pinned = { space ->
                    when {
                        // With no loaded prices the OFFER bar shows PricesMissing in place of the
                        // save button.
                        showPrices && c.prices == null -> PinnedBar { PricesMissing(c) }
                        showPrices -> PinnedButton(saveLabel, "see_plans_bottom") {
                            // Reports save_bottom first and then switches the page to PRICES.
                            c.onAction("save_bottom", null); c.onGoTo(OfferPage.PRICES)
                        }
                        else -> PinnedPlans(c, rows, space, pinnedSave)
                    }
                },
                content = {
                    UpgradeTitle(keepMoving)
                    GoalPicture(c.photo)
                    UpgradeSub(somewhere)
                    FeatureGrid(gridFeatures)
                    CarryOnHeader(carryOn)
                    FeatureList(gridFeatures)
                    MaybeLater { c.onAction("maybe_later", null); c.onGoTo(OfferPage.TRIAL) }
                    if (!showPrices) AccountLinks(c)
                },
            )
        }

        // TRIAL pins a single pay-now option and offers the alerts button and hint only while
        // alertsOn is false. Its Maybe later closes the offer rather than moving to another page.
        OfferPage.TRIAL -> UpgradeScaffold(
            false,
            scroll = scroll,
            pinned = { space ->
                PinnedBar {
                    // The width is capped at contentMaxWidth and centred, so on wide windows the
                    // bar's contents line up with the page content.
                    Column(
                        Modifier
                            .widthIn(max = contentMaxWidth)
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // With no prices the bar shows PricesMissing. Otherwise it offers only the
                        // pay-now option.
                        if (c.prices == null) PricesMissing(c)
                        else {
                            BuyButton(c, OfferOption.PAY_NOW, pinnedSave)
                            // trialWording is false, so the terms line matches the pay-now button
                            // above it. space.openLegal comes from the scaffold's bottom slot.
                            TermsLine(OfferOption.PAY_NOW, false, c.onAction, space.openLegal)
                        }
                    }
                }
            },
            content = {
                UpgradeTitle(stringResource(Res.string.offer_trial_title))
                GoalPicture(c.photo)
                UpgradeSub(stringResource(Res.string.offer_trial_sub))
                FeatureGrid(gridFeatures)
                Letter(
                    *arrayOf(
                        stringResource(Res.string.offer_trial_letter_1),
                        stringResource(Res.string.offer_trial_letter_2),
                        stringResource(Res.string.offer_trial_letter_3),
                    ),
                )
                if (!c.alertsOn) AlertsButton { c.onAction("turn_on_alerts", null); c.onTurnOnAlerts() }
                if (!c.alertsOn) AlertsDeniedHint()
                MaybeLater { c.onAction("maybe_later", null); c.onClose() }
                CarryOnHeader(carryOn)
                FeatureList(gridFeatures)
            },
        )

        // DAY3 always pins the plans and puts its letter before the feature grid.
        // Its Maybe later closes the offer, and it ends with the account links.
        OfferPage.DAY3 -> UpgradeScaffold(
            true,
            scroll = scroll,
            pinned = { space -> PinnedPlans(c, rows, space, pinnedSave) },
            content = {
                UpgradeTitle(keepMoving)
                GoalPicture(c.photo)
                UpgradeSub(stringResource(Res.string.offer_day3_sub))
                Letter(
                    *arrayOf(
                        stringResource(Res.string.offer_day3_letter_1),
                        stringResource(Res.string.offer_day3_letter_2),
                        stringResource(Res.string.offer_day3_letter_3),
                    ),
                )
                FeatureGrid(gridFeatures)
                CarryOnHeader(carryOn)
                FeatureList(gridFeatures)
                MaybeLater { c.onAction("maybe_later", null); c.onClose() }
                AccountLinks(c)
            },
        )
    }
}

/** Links to sign in or to unlock with a phone code. */
@Composable
private fun AccountLinks(c: OfferContext) {
    // Each link passes its own action key, sign_in or use_phone_code, together with the matching
    // callback from the context.
    LinkButton(stringResource(Res.string.premium_already_subscribed_sign_in), "sign_in", c.onSignIn)
    LinkButton(stringResource(Res.string.premium_unlock_with_phone_code), "use_phone_code", c.onUsePhone)
}

/**
 * A white photo border lifted off the page with a soft shadow, set at a slight angle.
 * The photo, when there is one, fills the grey area inside it.
 */
@Composable
internal fun PolaroidFrame(photo: ImageBitmap?) {
    // The outer full-width box only centres the frame horizontally.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // rotate is applied first, so the shadow, the white border and the photo all tilt together
        // by two degrees. The bottom padding of 18 dp, against 6 dp on the other sides, gives the
        // frame its deeper lower edge.
        Box(
            Modifier
                .rotate(-2f)
                .shadow(3.dp)
                .background(Color.White)
                .padding(start = 6.dp, top = 6.dp, end = 6.dp, bottom = 18.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The photo area is a fixed 150 by 104 dp whatever the image size, and its tinted
            // background is what shows when there is no photo.
            Box(
                Modifier.size(150.dp, 104.dp).background(Color(0xFFC9D8C8)),
                contentAlignment = Alignment.Center,
            ) {
                // ContentScale.Crop fills the whole area and trims the overflow, so a photo of any
                // aspect ratio keeps the frame's shape.
                if (photo != null) {
                    Image(
                        bitmap = photo,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
    }
}

/** Offer headline: the goal title once something was kept for it, otherwise the kept total. */
@Composable
internal fun defaultOfferHeadline(goal: UnlockGoal?, keptCount: Int, keptAmount: String): String =
    when {
        // For example, a goal with hasKept true gives the goal title built from its name and
        // amount.
        goal != null && goal.hasKept -> stringResource(Res.string.offer_goal_title, goal.name, goal.amount)
        // A goal with nothing kept yet falls through to keptTitle with its own keptTotal and name.
        // With no goal at all, the caller's keptAmount is used and no name is passed.
        goal != null -> keptTitle(goal.keptTotal, keptCount, goal.name)
        else -> keptTitle(keptAmount, keptCount, null)
    }
