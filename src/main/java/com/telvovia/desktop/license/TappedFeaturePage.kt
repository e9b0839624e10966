/*
 * Lays out the tapped-feature upgrade page inside UpgradeScaffold, with PinnedPlans fixed as the
 * footer. The offer context's reason chooses both the copy and the picture, and its callbacks
 * handle closing and sign-in.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.premium_already_subscribed_sign_in
import com.telvovia.desktop.generated.resources.tapped_carry_on
import com.telvovia.desktop.generated.resources.tapped_lee_hi
import com.telvovia.domain.UpgradeOffer
import org.jetbrains.compose.resources.stringResource

/**
 * The tapped-feature page, shown for a Pro-only feature: title, picture and sub from the
 * reason's copy, Lee's note, the feature list, then "maybe later" and sign-in.
 */
@Composable
fun TappedFeaturePage(c: OfferContext, rows: UpgradeOffer.Rows, scroll: ScrollState) {
    // The title, sub and lee lines below all come from this one lookup on the reason.
    val copy = c.reason.copyFor()
    UpgradeScaffold(
        true,
        scroll = scroll,
        pinned = { space -> PinnedPlans(c, rows, space, false) },
    ) {
        UpgradeTitle(stringResource(copy.title))
        // The picture comes from the reason itself, with a separate dark variant, not from the
        // copy.
        UpgradePicture(c.reason.picture, c.reason.pictureDark)
        UpgradeSub(stringResource(copy.sub))
        LetterText(stringResource(Res.string.tapped_lee_hi))
        Avatar(size = 64.dp)
        LetterText(stringResource(copy.lee))
        CarryOnHeader(stringResource(Res.string.tapped_carry_on))
        FeatureList()
        // Keyed on c, remember keeps the same lambda until the context changes. The lambda reports
        // maybe_later with a null payload before closing, so the action is recorded first.
        MaybeLater(remember(c) { { c.onAction("maybe_later", null); c.onClose() } })
        LinkButton(
            text = stringResource(Res.string.premium_already_subscribed_sign_in),
            "sign_in",
            c.onSignIn,
        )
    }
}
