/*
 * Builds the shared frame of the upgrade pages and the feature lists that the offer pane draws
 * from. GROUPS sorts trial features into three titled folders, and leaves milestones out while
 * their flag is off. topFour always puts PLAN first, then the enabled features, then the fallback
 * order, with duplicates removed and only four kept. UpgradeScaffold measures the window and picks
 * a wide side-by-side layout or a single stacked one. It gives the page content, the offer pane
 * and the pinned footer one UpgradeSpace, which also opens legal pages in an in-app window.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.background
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.offer_group_every_device
import com.telvovia.desktop.generated.resources.offer_group_goals
import com.telvovia.desktop.generated.resources.offer_group_history
import com.telvovia.desktop.support.FeatureFlags
import com.telvovia.desktop.support.InAppLegalWindow
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.StringResource
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.telvovia.desktop.isDark
import com.telvovia.desktop.generated.resources.lee_sign_round
import com.telvovia.desktop.generated.resources.upgrade_goals
import com.telvovia.desktop.generated.resources.upgrade_goals_dark
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import com.telvovia.desktop.generated.resources.offer_cheers
import org.jetbrains.compose.resources.stringResource
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import com.telvovia.desktop.generated.resources.trial_feature_history_grid
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import com.telvovia.desktop.generated.resources.fr_alerts_denied_hint_linux
import com.telvovia.desktop.generated.resources.fr_alerts_denied_hint_mac
import com.telvovia.desktop.generated.resources.fr_alerts_denied_hint_windows
import com.telvovia.desktop.generated.resources.offer_alerts_button
import com.telvovia.desktop.support.DesktopOs
import com.telvovia.desktop.support.hintBrown
import com.telvovia.desktop.support.trackedClickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.platform.LocalDensity
import com.telvovia.desktop.generated.resources.action_try_again
import com.telvovia.desktop.generated.resources.offer_prices_unavailable
import com.telvovia.domain.UpgradeOffer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.zIndex
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import com.telvovia.desktop.generated.resources.tapped_privacy_policy
import com.telvovia.desktop.generated.resources.tapped_terms_annual
import com.telvovia.desktop.generated.resources.tapped_terms_link
import com.telvovia.desktop.generated.resources.tapped_terms_links
import com.telvovia.desktop.generated.resources.tapped_terms_of_service
import com.telvovia.desktop.generated.resources.tapped_terms_trial
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.MutableState
import com.telvovia.desktop.support.contentMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.text.style.TextDecoration
import com.telvovia.desktop.checkout.TextLinkRow
import com.telvovia.desktop.generated.resources.offer_no_thanks
import com.telvovia.desktop.generated.resources.upgrade_group_compare
import com.telvovia.desktop.generated.resources.upgrade_group_detection
import com.telvovia.desktop.generated.resources.upgrade_group_export
import com.telvovia.desktop.generated.resources.upgrade_group_undo_history
import com.telvovia.desktop.generated.resources.upgrade_group_workflow
import java.util.Locale
import com.telvovia.desktop.generated.resources.offer_save_20
import com.telvovia.desktop.generated.resources.offer_save_25
import com.telvovia.desktop.generated.resources.premium_badge_pay_once
import com.telvovia.desktop.generated.resources.premium_badge_trial
import com.telvovia.desktop.generated.resources.tapped_card_annual
import com.telvovia.desktop.generated.resources.tapped_card_lifetime
import com.telvovia.desktop.generated.resources.tapped_card_monthly
import com.telvovia.desktop.generated.resources.tapped_per_month
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import com.telvovia.desktop.support.ButtonTags

/** The three feature folders of the offer pane, in display order. */
val GROUPS: List<Pair<StringResource, List<TrialFeature>>> = listOf(
    Res.string.offer_group_every_device to listOf(
        TrialFeature.SYNC, TrialFeature.WIDGETS, TrialFeature.WATCH, TrialFeature.LOCK,
    ),
    Res.string.offer_group_goals to listOf(
        TrialFeature.PLAN, TrialFeature.RECURRING_PLANS, TrialFeature.GOALS,
        TrialFeature.MILESTONES, TrialFeature.CATEGORIES,
    ).filter { it != TrialFeature.MILESTONES || FeatureFlags.milestonesEnabled },
    Res.string.offer_group_history to listOf(TrialFeature.HISTORY, TrialFeature.RECURRING),
)

/** Fallback order of the features offered by [topFour]. */
private val topFeatures = listOf(
    TrialFeature.PLAN, TrialFeature.SYNC, TrialFeature.GOALS, TrialFeature.WIDGETS,
    TrialFeature.LOCK, TrialFeature.CATEGORIES, TrialFeature.HISTORY,
)

/**
 * One pane's width; two of them plus 96dp of gaps set the width at which the scaffold switches to
 * side by side.
 */
private val paneWidth = 420.dp

/**
 * Defaults to false outside a scaffold; the scaffold sets it to true only when the layout is not
 * wide.
 */
private val LocalInPane: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** Plan first, then the enabled options, then the rest of the fallback order. */
fun topFour(enabled: List<TrialFeature>): List<TrialFeature> =
    (listOf(TrialFeature.PLAN) + enabled + topFeatures)
        .distinct()
        .take(4)

/** Page heading of the upgrade pages; announced as heading. */
@Composable
fun UpgradeTitle(text: String) = Text(
    text,
    Modifier.fillMaxWidth().semantics { heading() },
    color = Theme.ink,
    fontSize = 28.sp,
    fontWeight = FontWeight.Bold,
    fontFamily = FontFamily.Serif,
    textAlign = TextAlign.Center,
    lineHeight = 34.sp,
)

/**
 * A centred line in the softer ink that sits under UpgradeTitle, without the heading semantics the
 * title has.
 */
@Composable
fun UpgradeSub(text: String) =
    Text(text, Modifier.fillMaxWidth(), color = Theme.inkSoft, fontSize = 16.sp, textAlign = TextAlign.Center)

/*
 * Compose pieces for the upgrade letter: centered letter paragraphs, framed pictures that switch
 * to a dark variant, a goal picture that prefers a supplied photo, and a round portrait.
 * GoalPicture falls back to UpgradePicture, and both go through pictureFrame, so a user photo and
 * the bundled illustration get the same corners and border. Theme colors and the dark-scheme check
 * are read during composition.
 */
/** A full-width, centered paragraph of the letter with a looser line height. */
@Composable
fun LetterText(text: String) {
    // fillMaxWidth makes the text box as wide as its parent, so TextAlign.Center centers each line
    // across the whole column rather than within a box that wraps the text; 23.sp on a 16.sp font
    // gives about 1.44 line spacing.
    Text(
        text,
        modifier = Modifier.fillMaxWidth(),
        color = Theme.ink,
        fontSize = 16.sp,
        textAlign = TextAlign.Center,
        lineHeight = 23.sp,
    )
}

/** The rounded, bordered frame shared by the upgrade pictures and the
 *  goal photo. */
@Composable
private fun pictureFrame(): androidx.compose.ui.Modifier {
    // One shape is used for both clip and border so the border follows the rounded corners of the
    // clipped image exactly.
    val shape = RoundedCornerShape(12.dp)
    // The border is inkSoft at 30% alpha, a faint 1.dp outline.
    return androidx.compose.ui.Modifier
        .fillMaxWidth()
        .clip(shape)
        .border(BorderStroke(1.dp, Theme.inkSoft.copy(alpha = 0.3f)), shape)
}

/**
 * The picture beside the goal line: the given photo when there is one,
 * otherwise the bundled goals illustration.
 */
@Composable
fun GoalPicture(photo: ImageBitmap?) {
    // With no photo the bundled illustration is shown instead, so a picture always appears here.
    if (photo != null) {
        // FillWidth scales the photo to the frame's width and keeps its aspect ratio, so the
        // height follows the photo's proportions.
        Image(
            bitmap = photo,
            contentDescription = null,
            modifier = pictureFrame(),
            contentScale = ContentScale.FillWidth,
        )
    } else {
        UpgradePicture(Res.drawable.upgrade_goals, Res.drawable.upgrade_goals_dark)
    }
}

/** Shows [dark] in the dark scheme and [picture] otherwise, inside the picture frame. */
@Composable
fun UpgradePicture(picture: DrawableResource, dark: DrawableResource) {
    // The scheme check picks which resource to load.
    Image(
        painter = painterResource(if (isDark()) dark else picture),
        contentDescription = null,
        modifier = pictureFrame(),
        contentScale = ContentScale.FillWidth,
    )
}

/** The round portrait at the given size, always cropped to a circle. */
@Composable
fun Avatar(size: Dp) {
    // Crop fills the size-by-size box before the circle clip, so a non-square source is trimmed
    // rather than stretched.
    Image(
        painter = painterResource(Res.drawable.lee_sign_round),
        contentDescription = null,
        modifier = androidx.compose.ui.Modifier.size(size).clip(CircleShape),
        contentScale = ContentScale.Crop,
    )
}

/*
 * Renders an offer letter as one centered column: each paragraph string goes through LetterText in
 * the order given, and a row pairing a localized cheers line with an avatar comes last.
 */
/** The offer letter, its paragraphs, then a cheers line + avatar. */
@Composable
fun Letter(vararg paragraphs: String) {
    // spacedBy(12.dp) puts 12dp between neighbours, so two paragraphs plus the cheers row give two
    // 12dp gaps.
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With no paragraphs nothing is drawn here and only the cheers row remains.
        for (p in paragraphs) LetterText(p)
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Text comes from string resources, so it follows the current locale.
            Text(
                stringResource(Res.string.offer_cheers),
                color = Theme.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Sits 10dp right of the cheers text, vertically centered against it.
            Avatar(72.dp)
        }
    }
}

/*
 * Composable pieces for an upgrade screen: a full-width header framed by two arrow icons, and a
 * cell that stacks a feature's art above its label. The cell's label comes from featureWords,
 * which swaps in a grid-specific string only for the history feature when grid wording is on. Both
 * use Theme colours.
 */
/** Header text in bold serif accent colour, flanked by down arrows. */
@Composable
fun CarryOnHeader(text: String) {
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description is given, so accessibility services treat the arrow as
        // decoration.
        Icon(Icons.Filled.KeyboardArrowDown, null,
            Modifier.size(28.dp), tint = Theme.accent)
        // weight(1f) gives the text all width left after the two fixed 28dp icons, keeping the
        // arrows at the row's edges while long text wraps centred between them.
        Text(
            text,
            modifier = Modifier.weight(1f).padding(horizontal = 6.dp),
            color = Theme.accent,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
            textAlign = TextAlign.Center,
            lineHeight = 27.sp,
        )
        // The same arrow as the left one, so the header stays symmetric.
        Icon(Icons.Filled.KeyboardArrowDown, null,
            Modifier.size(28.dp), tint = Theme.accent)
    }
}

/** With grid wording, the history feature gets its own label; others use their normal name. */
private fun featureWords(f: TrialFeature, gridWords: Boolean): StringResource =
    if (gridWords && f == TrialFeature.HISTORY) Res.string.trial_feature_history_grid
    else featureName(f)

/**
 * The caller's modifier is extended with 4dp padding on every side, and gridWords only passes
 * through to featureWords.
 */
@Composable
private fun FeatureCell(f: TrialFeature, modifier: Modifier, gridWords: Boolean) {
    Column(
        modifier.padding(horizontal = 4.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        FeatureArt(f, 40.dp)
        Spacer(Modifier.height(4.dp))
        // HISTORY with gridWords true shows trial_feature_history_grid. With gridWords false, or
        // for any other feature, it shows featureName's string.
        Text(
            text = stringResource(featureWords(f, gridWords)),
            color = Theme.ink,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/*
 * Lays out trial features as a grid on a rounded themed panel. FeatureGrid draws the padded
 * surface and a column with 8dp gaps, while FeatureRows fills it with centred rows and hands each
 * feature to FeatureCell with a width modifier and the gridWords flag.
 */
/**
 * Feature list in rows of at most 2, via `chunked(2)`. A lone feature left over
 * in the last row takes half the width; all others share their row equally.
 */
@Composable
private fun FeatureRows(features: List<TrialFeature>, gridWords: Boolean) {
    // Five features give rows of 2, 2 and 1, and an empty list gives no rows at all.
    for (pair in features.chunked(2)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            for (f in pair) {
                // With Arrangement.Center, a lone half-width cell sits centred, about as wide as
                // one of two equally weighted cells.
                val cellMod = if (pair.size == 1) Modifier.fillMaxWidth(0.5f) else Modifier.weight(1f)
                FeatureCell(f, cellMod, gridWords)
            }
        }
    }
}

/** The feature grid on a rounded surface, 2 per row via FeatureRows. */
@Composable
fun FeatureGrid(features: List<TrialFeature>) {
    // The clip comes before the background so the fill takes the rounded corners, and the padding
    // comes after so the rows sit inside the surface.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Theme.surface)
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) { FeatureRows(features, gridWords = true) }
}

/*
 * Compose pieces for the upgrade screen: an amber button that turns on alerts, a hint shown
 * beneath it, and a general accent-colored upgrade button. Both buttons give their click handler
 * to trackedClickable together with "upgrade" and a button id, so each click is reported under
 * that pair. The hint reads the shared TrialAlertsHint.show flag and DesktopOs.current on each
 * composition and emits nothing while the flag is off, so callers can place it under AlertsButton
 * unconditionally.
 */
/**
 * Uses fixed colors rather than Theme, with a fixed id "turn_on_alerts" and no value.
 */
@Composable
fun AlertsButton(onClick: () -> Unit) {
    // clip comes before background so the fill takes the 14dp rounded shape; reversing them would
    // paint square corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 52.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFFE3A82B))
            .trackedClickable(
                "upgrade",
                "turn_on_alerts",
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(Res.string.offer_alerts_button),
            modifier = Modifier.padding(8.dp),
            color = Color(0xFF14211A),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Short, OS-specific hint under the alerts button, shown only while [TrialAlertsHint.show] is set.
 */
@Composable
fun AlertsDeniedHint() {
    if (!TrialAlertsHint.show) return
    // This when has no else, so it compiles only while these three branches cover every DesktopOs
    // value; adding a value requires a matching hint string here.
    val textRes = when (DesktopOs.current) {
        DesktopOs.MAC -> Res.string.fr_alerts_denied_hint_mac
        DesktopOs.WINDOWS -> Res.string.fr_alerts_denied_hint_windows
        DesktopOs.LINUX -> Res.string.fr_alerts_denied_hint_linux
    }
    Text(
        text = stringResource(textRes),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 0.dp),
        color = hintBrown,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}

/**
 * value defaults to null and goes to trackedClickable unchanged, next to the caller's id.
 */
@Composable
fun UpgradeButton(text: String, id: String, value: String? = null, onClick: () -> Unit) {
    // padding comes after background and trackedClickable, so the 16dp/10dp inset is both colored
    // and clickable.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 48.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Theme.accent)
            .trackedClickable(
                "upgrade", id, value = value,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text = text, color = Theme.onAccent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center) }
}

/*
 * Compose pieces for the upgrade offer screen: a buy button, a placeholder for when plan prices
 * are not available, and a plans bar pinned under the scroll area. Each reads its prices, failure
 * flag and callbacks from the shared OfferContext.
 */
/**
 * The click lambda is remembered per context, option and save flag, so it is rebuilt only when one
 * of them changes. It reports the "buy" action before calling onBuy.
 */
@Composable
internal fun BuyButton(c: OfferContext, option: OfferOption, save25: Boolean) =
    UpgradeButton(
        saveLabel(save25), "buy_plan", option.name.lowercase(),
        remember(c, option, save25) { { c.onAction("buy", option); c.onBuy(option, save25) } },
    )

/**
 * Shown in place of the plans while prices load: a spinner, or, once the price fetch has
 * failed, a notice with a Try again link.
 */
@Composable
fun PricesMissing(c: OfferContext) = Column(
    Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    // While pricesFailed is false the spinner stays up; nothing here times it out.
    if (c.pricesFailed) {
        Text(stringResource(Res.string.offer_prices_unavailable), color = Theme.inkSoft, fontSize = 14.sp,
            textAlign = TextAlign.Center)
        // The notice stays until the context clears pricesFailed after onRetryPrices runs.
        LinkButton(stringResource(Res.string.action_try_again), "retry_prices", c.onRetryPrices)
    } else CircularProgressIndicator(color = Theme.accent)
}

/**
 * The plans bar pinned under the scroll area. Unless [space] is inline, the bar's height is
 * capped at the space's max height.
 */
@Composable
internal fun PinnedPlans(
    c: OfferContext, rows: UpgradeOffer.Rows, space: UpgradeSpace, save25: Boolean, otherWays: Boolean = false,
) {
    // Density supplies fontScale. For example, a 300dp row gives (300 − 16) / 3 ≈ 94.7dp, under
    // 96dp, so the plans stack. A 320dp row gives ≈ 101.3dp, so the plans stay side by side at
    // scale 1.0 but stack at scale 1.1, where the limit is 105.6dp.
    val density = LocalDensity.current
    // Stack the plans once a third of the row is narrower than 96dp scaled by the font scale.
    val stacked = (space.rowWidth - 16.dp) / 3 < 96.dp * density.fontScale
    // An inline space gets no height cap, so the bar grows to fit its content.
    PinnedBar(modifier = if (space.inline) Modifier else Modifier.heightIn(max = space.maxHeight)) {
        PinnedPlansContent(c.prices, c, rows, save25, space, stacked)
    }
}

/*
 * Draws one selectable plan card for the upgrade screen, with an optional badge that straddles the
 * card's top border. The badge reports only half its height to the layout, so its lower half
 * overlaps the card below it. Its full height is stored in pillHeight. That value comes back as
 * pillHalf and becomes extra top padding, so the card's text clears the overlap. The caller's `on`
 * flag controls the border emphasis, and each click is tracked before it is passed to onClick.
 */
@Composable
private fun PlanCard(
    plan: PlanData,
    filledPill: Boolean,
    big: Boolean,
    reservePill: Boolean,
    on: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // One shape is shared by clip, background and border so that the fill, the click area and the
    // outline all follow the same corners.
    val shape = RoundedCornerShape(14.dp)
    // Measured height of the pill, used to push the card body below it.
    var pillHeight by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // Integer halving rounds down: a 21px pill gives 10px, which is 5dp at density 2. In the first
    // frame pillHeight is still 0, so the body uses only 5dp of top padding until onSizeChanged
    // reports a height.
    val pillHalf = with(density) { (pillHeight / 2).toDp() }
    // Large typography only on big cards while the font scale stays below 1.35.
    val roomy = if (big) LocalDensity.current.fontScale < 1.35f else false
    // For example, a big card at fontScale 1.2 gets a 24sp price on a 28sp line. At 1.4, or on any
    // small card, it falls back to 18sp on 22sp.
    val priceSize = (if (roomy) 24 else 18).sp
    val priceLine = (if (roomy) 28 else 22).sp
    val nameSize = (if (roomy) 15 else 13).sp
    val perSize = (if (roomy) 13 else 11).sp

    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Cards without a pill can reserve an invisible one so their tops line up.
        val label = plan.pill ?: if (reservePill) "\u00a0" else null
        // With no pill and no reservation, no Text is emitted. pillHeight then stays 0 and the
        // body gets no extra top offset.
        if (label != null) {
            Text(
                label,
                Modifier
                    .zIndex(1f)
                    // Reports half its height so the pill straddles the card's top border.
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(constraints)
                        // A 20px-tall pill reports 10px but is still placed at full size, so it
                        // overflows into the card below. zIndex(1f) draws it over that card's
                        // border.
                        layout(placeable.width, placeable.height / 2) {
                            placeable.place(0, 0)
                        }
                    }
                    // Only a real pill gets its rounded fill and accent border.
                    .then(
                        if (plan.pill != null) {
                            // Clipping before background rounds the fill, and the border is drawn
                            // on the same 50% shape so the outline matches the fill.
                            Modifier
                                .clip(RoundedCornerShape(50))
                                .background(if (filledPill) Theme.accent else Theme.background)
                                .border(BorderStroke(1.5.dp, Theme.accent), RoundedCornerShape(50))
                        } else {
                            // The reserved non-breaking space is measured like real text, so it
                            // takes up pill height while drawing nothing visible.
                            Modifier
                        },
                    )
                    .padding(horizontal = 10.dp, vertical = 2.dp)
                    .onSizeChanged { pillHeight = it.height },
                fontSize = 12.sp,
                color = if (filledPill) Theme.onAccent else Theme.accent,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
        // weight(1f) applies in the outer Column's scope, so it only stretches the card if the
        // caller's modifier gives that column a bounded height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                // Big cards keep their natural height; the others share the remaining space.
                .then(if (big) Modifier else Modifier.weight(1f))
                .clip(shape)
                .background(Theme.surface, shape)
                .border(
                    BorderStroke(
                        if (on) 3.dp else 1.dp,
                        if (on) Theme.accent else Theme.inkSoft.copy(alpha = 0.45f),
                    ),
                    shape,
                )
                .trackedClickable("upgrade", "choose_plan", plan.option.name.lowercase(), role = Role.RadioButton, onClick = onClick)
                .padding(start = 6.dp, top = pillHalf + 5.dp, end = 6.dp, bottom = 6.dp)
                .heightIn(min = if (big) 52.dp else 44.dp),
            verticalArrangement = if (big) Arrangement.Center else Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                plan.name,
                fontSize = nameSize,
                color = Theme.ink,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 17.sp,
            )
            // The price line height grows with the price size, which keeps the large price from
            // clipping against the name above it.
            Text(plan.price, fontSize = priceSize, color = Theme.ink, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, lineHeight = priceLine)
            // Without a per-month line, big cards stay centred by Arrangement.Center and small
            // cards simply end after the price.
            if (plan.perMonth != null) {
                Text(
                    plan.perMonth,
                    fontSize = perSize,
                    color = Theme.inkSoft,
                    textAlign = TextAlign.Center,
                    lineHeight = 14.sp,
                )
            }
        }
    }
}

/*
 * Builds the small centered legal footer for an upgrade offer. It starts with an optional
 * commitment sentence chosen by the offer option, then a localized sentence with a clickable terms
 * link, plus a privacy link when privacy is true. Both links come from termsLineLink, which
 * receives the accent color, both callbacks and a tag.
 */
@Composable
fun TermsLine(option: OfferOption, privacy: Boolean, onTap: (String, OfferOption?) -> Unit, onOpenLegal: (String) -> Unit) {
    val accent = Theme.accent
    val commitmentLine = when (option) {
        OfferOption.PAY_NOW, OfferOption.MONTHLY -> stringResource(Res.string.tapped_terms_annual)
        OfferOption.TRIAL -> stringResource(Res.string.tapped_terms_trial)
        // LIFETIME yields an empty string, so the builder skips the commitment sentence and its
        // trailing space.
        OfferOption.LIFETIME -> ""
    }
    val tosLabel = stringResource(Res.string.tapped_terms_of_service)
    val privacyLabel = stringResource(Res.string.tapped_privacy_policy)
    // The privacy template needs two format arguments; the terms-only template uses just the
    // first.
    val template = if (privacy) Res.string.tapped_terms_links else Res.string.tapped_terms_link
    // Control characters mark where the link labels are spliced into the template.
    val legal = stringResource(template, "\u0001", "\u0002")
    val annotated = buildAnnotatedString {
        if (commitmentLine.isNotEmpty()) { append(commitmentLine); append(" ") }
        // indexOf gives -1 for a missing marker, and substring(0, -1) would throw, so every
        // template must contain the first marker.
        val termsAt = legal.indexOf('\u0001')
        val privacyAt = legal.indexOf('\u0002')
        append(legal.substring(0, termsAt))
        withLink(termsLineLink(accent, onTap, onOpenLegal, "https://vendor.example/terms", "terms_of_service")) { append(tosLabel) }
        if (privacyAt > 0) {
            append(legal.substring(termsAt + 1, privacyAt))
            withLink(termsLineLink(accent, onTap, onOpenLegal, "https://vendor.example/privacy", "privacy_policy")) { append(privacyLabel) }
            append(legal.substring(privacyAt + 1))
        } else append(legal.substring(termsAt + 1))
    }
    Text(
        text = annotated,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
        color = Theme.inkSoft,
        fontSize = 11.sp,
        textAlign = TextAlign.Center,
        lineHeight = 15.sp,
    )
}

/*
 * Lays out the upgrade screen body as one vertically scrolling column, centering an inner block
 * capped at contentMaxWidth, and wraps reads and writes of a string state holder.
 */
/**
 * Both lambdas get the same space; when inline is false, pinned is never called here, and the
 * scroll is chained onto the caller's modifier.
 */
@Composable
private fun ScaffoldBody(
    space: UpgradeSpace,
    inline: Boolean,
    scroll: ScrollState,
    pinned: @Composable (UpgradeSpace) -> Unit,
    content: @Composable ColumnScope.(UpgradeSpace) -> Unit,
    modifier: Modifier,
) {
    Column(modifier = modifier.verticalScroll(scroll), horizontalAlignment = Alignment.CenterHorizontally) {
        // widthIn precedes fillMaxWidth, so the block fills the width only up to the cap, and the
        // padding applies inside that width.
        Column(
            modifier = Modifier.widthIn(max = contentMaxWidth).fillMaxWidth().padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { content(space) }
        // When inline, the pinned area scrolls along below the content.
        if (inline) pinned(space)
    }
}

private fun readLegalUrl(state: MutableState<String>): String = state.value

private fun writeLegalUrl(state: MutableState<String>, value: String) { state.value = value }

/*
 * Picks the upgrade screen's layout from window size and font scale. On a wide window the pinned
 * block sits in a fixed-width side pane. Otherwise it sits below the scrolling page, or inside
 * that page when text is very large. Every layout shares one UpgradeSpace value and one
 * ScrollState, so the page composable is built once and either branch places it.
 */
// This file shows part of the upgrade screen's scaffold. It lays out the
// pinned sheet and the page side by side on a wide pane, or stacked in a column otherwise.

/** Lays out the scrolling page together with the pinned block, either beside it in a pane or below it. */
@Composable
internal fun UpgradeScaffold(
    allowPane: Boolean,
    scroll: ScrollState,
    pinned: @Composable (UpgradeSpace) -> Unit,
    content: @Composable ColumnScope.(UpgradeSpace) -> Unit,
) {
    // Written only through the callback passed into UpgradeSpace. Because it is remembered, the
    // value survives recomposition.
    var legalUrl by remember { mutableStateOf<String?>(null) }
    // A legal link opens its page in the app's legal window until that is closed.
    legalUrl?.let { url -> InAppLegalWindow(url, onClose = { legalUrl = null }) }

    BoxWithConstraints(Modifier.fillMaxWidth().fillMaxHeight()) {
        // Larger text gets a taller share of the height for the bottom sheet.
        val sheetMax = maxHeight * (if (LocalDensity.current.fontScale >= 1.35f) 0.7f else 0.62f)
        // At very large text the pinned block scrolls with the page instead.
        val inline = LocalDensity.current.fontScale >= 1.5f
        // The side pane needs a wide, landscape-ish window and normal text size.
        val pane = allowPane && !inline && maxWidth >= 860.dp && maxWidth >= maxHeight * 1.15f
        // In the pane the block gets the full height, otherwise sheetMax. Width is the pane width,
        // or the window width capped by contentMaxWidth, minus 40dp. A 600dp window under a larger
        // cap gives 560dp.
        val space = UpgradeSpace(
            if (pane) maxHeight else sheetMax,
            (if (pane) paneWidth else minOf(maxWidth, contentMaxWidth)) - 40.dp,
            inline,
            { legalUrl = it },
        )
        // Shared by both branches so the content and any inline pinned block scroll together under
        // the same ScrollState.
        val page: @Composable (Modifier) -> Unit = { modifier ->
            Column(modifier.verticalScroll(scroll)) {
                content(space)
                if (inline) pinned(space)
            }
        }

        // At 1000×800dp the window is at least 860dp wide and at least 920dp (800 × 1.15), so it
        // gets the pane. At 900×800dp it misses 920dp and stacks.
        if (pane) {
            Row(Modifier.fillMaxSize()) {
                // weight(1f) gives the page all the width left after the fixed-width pane.
                page(Modifier.weight(1f).fillMaxHeight())
                Box(
                    Modifier.width(paneWidth).fillMaxHeight().background(Theme.background),
                    contentAlignment = Alignment.Center,
                ) {
                    // Only this branch provides true, so the pinned content can tell it is in the
                    // pane.
                    CompositionLocalProvider(LocalInPane provides true) { pinned(space) }
                    // Hairline dividing the pane from the page.
                    Spacer(
                        Modifier.align(Alignment.CenterStart).fillMaxHeight().width(1.dp)
                            .background(Theme.inkSoft.copy(alpha = 0.35f)),
                    )
                }
            }
        } else {
            Column(Modifier.fillMaxSize()) {
                page(Modifier.weight(1f).fillMaxWidth())
                // When inline, the page already holds the block, so skipping it here avoids
                // drawing it twice.
                if (!inline) pinned(space)
            }
        }
    }
}

/*
 * Places one upgrade button in a pinned bar, inside a padded column no wider than the shared
 * content width.
 */
/** A single upgrade button in a pinned bar, kept within the reading width. */
@Composable
fun PinnedButton(text: String, id: String, onClick: () -> Unit) {
    PinnedBar {
        // widthIn comes before fillMaxWidth, so the column fills narrow windows but stops at
        // contentMaxWidth on wide ones.
        Column(
            Modifier
                .widthIn(max = contentMaxWidth)
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 10.dp)
        ) {
            // The id and onClick pass straight through without being read here.
            UpgradeButton(text, id, onClick = onClick)
        }
    }
}

/*
 * Draws the plan-picking part of the upgrade screen: the plan cards, then a footer with an
 * optional message, a buy button and a terms line. When prices are present, plans(...) builds the
 * annual plan, the smaller plans and the chosen plan once, and that one result drives every card's
 * selected state and the footer. Tapping a card only calls c.onSelect with that card's option;
 * this function keeps no selection state of its own. In a parent column, unweighted children are
 * measured first, so the footer always gets its full height and the weighted plans block is
 * limited to what is left.
 */
// Pinned layout: the plan cards scroll unless the space is inline; the message, buy button and
// terms line below them stay fixed.

@Composable
private fun ColumnScope.PinnedPlansContent(
    prices: OfferPrices?,
    c: OfferContext,
    rows: UpgradeOffer.Rows,
    save25: Boolean,
    space: UpgradeSpace,
    stacked: Boolean,
) {
    // With no prices there are no plans to build, so PricesMissing replaces everything, and the
    // early return also skips the footer, so no buy button or terms line appears.
    if (prices == null) {
        PricesMissing(c)
        return
    }
    // p.chosen is the single source for which card shows as on and which option BuyButton and
    // TermsLine act on, so they can never disagree.
    val p = plans(c, prices, rows, save25)
    // The outer column takes the remaining height and scrolls the plans when not inline; the inner
    // column caps the width of the plans block and pads it.
    Column(
        Modifier
            .fillMaxWidth()
            .then(if (space.inline) Modifier else Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = contentMaxWidth)
                .fillMaxWidth()
                .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 2.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Annual plan card on its own row, above the smaller plan cards.
            PlanCard(
                plan = p.annual,
                filledPill = true,
                big = true,
                reservePill = false,
                on = p.chosen.option == p.annual.option,
                modifier = Modifier.fillMaxWidth(),
            ) { c.onSelect(p.annual.option) }

            // Smaller plans: stacked full width, or side by side in one row.
            if (stacked) {
                // Stacked cards each get a full row, so all are drawn big and none reserves pill
                // space.
                p.small.forEach { plan ->
                    PlanCard(
                        plan = plan,
                        filledPill = false,
                        big = true,
                        reservePill = false,
                        on = p.chosen.option == plan.option,
                        modifier = Modifier.fillMaxWidth(),
                    ) { c.onSelect(plan.option) }
                }
            } else if (p.small.isNotEmpty()) {
                // The else-if test means no Row is added at all when there are no smaller plans.
                Row(
                    // fillMaxHeight() stretches each card to this row's height; IntrinsicSize.Max makes
                    // that the tallest card's height, so the cards are equal.
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The flag is shared by every card in the row: if even one small plan has a
                    // pill, all get reservePill = true. For example, with two small plans where
                    // only one has a pill, both get true, and with neither, both get false.
                    val reservePill = p.small.any { it.pill != null }
                    p.small.forEach { plan ->
                        PlanCard(
                            plan = plan,
                            filledPill = false,
                            big = false,
                            reservePill = reservePill,
                            on = p.chosen.option == plan.option,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        ) { c.onSelect(plan.option) }
                    }
                }
            }
        }
    }

    // Footer: message + CTA + terms stay pinned regardless of scrolling.
    Column(
        modifier = Modifier
            .widthIn(max = contentMaxWidth)
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null message adds nothing, so the buy button moves up to sit directly under the plans.
        c.message?.let {
            Text(
                it,
                modifier = Modifier.fillMaxWidth(),
                color = Theme.inkSoft,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp,
            )
        }
        // save25 goes to the buy button here just as it went into plans(...) above, so the prices
        // on the cards and the purchase both use the same discount choice.
        BuyButton(c, p.chosen.option, save25)
        TermsLine(
            p.chosen.option,
            true,
            c.onAction,
            space.openLegal,
        )
    }
}

/**
 * The feature list, grouped: each group gets an uppercased header label and a
 * thin rule above its rows. Features in [excluding] are left out, and a group
 * left with no features is skipped entirely.
 */
@Composable
fun FeatureList(excluding: List<TrialFeature> = emptyList()) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        for ((header, all) in GROUPS) {
            val features = all - excluding.toSet()
            if (features.isEmpty()) continue
            // The group header. Locale.ROOT keeps the uppercasing identical in any locale.
            Text(
                stringResource(header).uppercase(Locale.ROOT),
                color = Theme.inkSoft,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.2.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    // A heading, for screen readers.
                    .semantics(mergeDescendants = false) { heading() },
            )
            // A quiet rule between bundles: inkSoft at quarter strength.
            Spacer(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Theme.inkSoft.copy(alpha = 0.25f)),
            )
            FeatureRows(features, gridWords = false)
        }
    }
}

/** Decline. A low-key, underlined "no thanks" link. */
@Composable
fun MaybeLater(onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth()
            .heightIn(min = 48.dp)
            .trackedClickable(
                "upgrade", "maybe_later",
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            stringResource(Res.string.offer_no_thanks),
            color = Theme.accent,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            textDecoration = TextDecoration.Underline,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The centred text-link row for the upgrade screen.
 */
@Composable
fun LinkButton(text: String, button: String, onClick: () -> Unit) =
    TextLinkRow(text, area = "upgrade", button = button, onClick = onClick)

/**
 * A view's pinned bottom bar. Outside a pane it draws a hairline above [content]; inside a pane the rule is dropped.
 * Place [PinnedButton] (or any footer control) in [content].
 */
@Composable
fun PinnedBar(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier
            .fillMaxWidth()
            .background(Theme.background),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Reads the flag at composition time, so the rule follows whichever value the nearest
        // provider sets.
        if (!LocalInPane.current) {
            // Muted-ink hairline separating the pinned bar from the content above it.
            Spacer(Modifier.fillMaxWidth().height(1.dp).background(Theme.inkSoft.copy(alpha = 0.35f)))
        }
        // Content is placed below the optional rule and centered horizontally by the column.
        content()
    }
}

/**
 * A composable because stringResource reads the current composition; true selects the 25% label,
 * false the 20% label.
 */
@Composable
fun saveLabel(save25: Boolean): String =
    stringResource(if (save25) Res.string.offer_save_25 else Res.string.offer_save_20)

// Builds the annual card, the optional trial/lifetime/monthly cards and the currently selected one (annual if none matches).
@Composable
private fun plans(c: OfferContext, prices: OfferPrices, rows: UpgradeOffer.Rows, save25: Boolean): Plans {
    // With save25, the annual card shows firstYear when it is non-null and payNow otherwise;
    // without save25 it always shows payNow.
    val annualPrice = if (save25) (prices.firstYear ?: prices.payNow) else prices.payNow
    // The per-month line is derived from the same price the card displays, so the two figures stay
    // consistent.
    val annual = PlanData(OfferOption.PAY_NOW, stringResource(Res.string.tapped_card_annual), saveLabel(save25), prices.money(annualPrice), stringResource(Res.string.tapped_per_month, prices.perMonth(annualPrice)))
    val small = buildList {
        // The trial card reuses the annual title and is marked by the trial badge.
        if (rows.cardTrial) add(PlanData(OfferOption.TRIAL, stringResource(Res.string.tapped_card_annual), stringResource(Res.string.premium_badge_trial), prices.money(prices.trial), stringResource(Res.string.tapped_per_month, prices.perMonth(prices.trial))))
        // Lifetime and monthly cards pass null for the per-month line.
        if (rows.lifetime) add(PlanData(OfferOption.LIFETIME, stringResource(Res.string.tapped_card_lifetime), stringResource(Res.string.premium_badge_pay_once), prices.money(prices.lifetime), null))
        if (rows.monthly) add(PlanData(OfferOption.MONTHLY, stringResource(Res.string.tapped_card_monthly), null, prices.money(prices.monthly), null))
    }
    // Annual comes first, so find matches it before any small card; an unmatched selection falls
    // back to annual.
    val selected = (listOf(annual) + small).find { it.option == c.selected } ?: annual
    return Plans(annual, small, selected)
}

/**
 * One link of the terms line: underlined in [accent]; a tap records the button, reports it to
 * [onTap] with no option, then opens [url] through [onOpenLegal].
 */
private fun termsLineLink(
    accent: Color,
    onTap: (String, OfferOption?) -> Unit,
    onOpenLegal: (String) -> Unit,
    url: String,
    button: String,
): LinkAnnotation.Clickable =
    LinkAnnotation.Clickable(
        button,
        TextLinkStyles(SpanStyle(color = accent, fontWeight = FontWeight.SemiBold, textDecoration = TextDecoration.Underline)),
    ) {
        ButtonTags.record("upgrade", button)
        onTap(button, null)
        onOpenLegal(url)
    }
