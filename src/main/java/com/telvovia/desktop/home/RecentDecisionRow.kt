/*
 * Renders one saved decision as a list row in two styles: a tinted, bordered card and a
 * receipt-style row with a category picture tile. Both take the title from the decision's label,
 * or from kindFallbackTitle when the label is null or empty. Both build a secondary line from a
 * relative date and an automatic marker; the card row can also add the category name. The receipt
 * row turns into a tracked button only when given an onOpen callback, and it can show a trailing
 * chevron.
 */
package com.telvovia.desktop.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.date_today
import com.telvovia.desktop.generated.resources.date_yesterday
import com.telvovia.desktop.generated.resources.decision_automatic
import com.telvovia.desktop.generated.resources.decision_kind_reduced_recurring
import com.telvovia.desktop.generated.resources.decision_kind_skipped
import com.telvovia.desktop.generated.resources.decision_kind_spent_less
import com.telvovia.desktop.generated.resources.decision_kind_swapped
import com.telvovia.desktop.generated.resources.open_diff_hint
import com.telvovia.desktop.support.AmountDisplay
import com.telvovia.desktop.support.CategoryOption
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.ReceiptPictureArt
import com.telvovia.desktop.support.ReceiptPicture
import com.telvovia.desktop.support.RelativeDateFormatting
import com.telvovia.desktop.support.receiptGreen
import com.telvovia.desktop.support.receiptInk
import com.telvovia.desktop.support.receiptSoft
import com.telvovia.desktop.support.trackedClickable
import com.telvovia.domain.Decision
import com.telvovia.domain.DecisionKind
import com.telvovia.domain.Money
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun RecentDecisionRow(decision: Decision, showsCategory: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Theme.categoryTint(if (showsCategory) decision.categoryKey else null))
            .border(1.dp, Theme.hairline, RoundedCornerShape(16.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // An empty label is treated like a missing one; for example, label "" with kind
            // SKIPPED shows the decision_kind_skipped string.
            Text(
                text = decision.label?.takeIf { it.isNotEmpty() } ?: kindFallbackTitle(decision.kind),
                color = Theme.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
            val categoryName = if (showsCategory) CategoryOption.displayName(decision.categoryKey) else null
            // All three strings are read on every composition, even when the decision has no
            // recurring rule and the automatic label is dropped.
            val automaticLabel = stringResource(Res.string.decision_automatic)
            val today = stringResource(Res.string.date_today)
            val yesterday = stringResource(Res.string.date_yesterday)
            // listOfNotNull drops absent parts, so separators only appear between present pieces:
            // hidden category plus a recurring rule gives "<date> · <automatic>", and neither
            // gives just the date.
            val line = listOfNotNull(
                RelativeDateFormatting.string(
                    decision.occurredAt,
                    today,
                    yesterday,
                ),
                categoryName,
                automaticLabel.takeIf { decision.recurringRuleId != null },
            ).joinToString(" · ")
            Text(text = line, color = Theme.inkSoft, fontSize = 13.sp)
        }
        // Always shows diffCents, split into display parts; unlike ReceiptRecentRow, this row
        // cannot show a different amount.
        AmountDisplay(
            parts = MoneyFormatting.signedParts(decision.diffCents),
            digitsFontSize = 16.sp,
            color = Theme.accent,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
internal fun kindFallbackTitle(kind: DecisionKind): String = when (kind) {
    DecisionKind.SKIPPED -> stringResource(Res.string.decision_kind_skipped)
    DecisionKind.SPENT_LESS -> stringResource(Res.string.decision_kind_spent_less)
    DecisionKind.SWAPPED -> stringResource(Res.string.decision_kind_swapped)
    DecisionKind.REDUCED_RECURRING -> stringResource(Res.string.decision_kind_reduced_recurring)
}

/**
 * Receipt-style recent row. When [onOpen] is supplied the row becomes
 * a tracked button.
 */
@Composable
internal fun ReceiptRecentRow(
    decision: Decision,
    amountCents: Money = decision.diffCents,
    onOpen: (() -> Unit)? = null,
    trackArea: String = "home",
    showsChevron: Boolean = false,
) {
    // Only these five keys get their own picture; any other key, including an unrecognised one,
    // falls back to OTHER.
    val picture = when (decision.categoryKey) {
        "coffee" -> ReceiptPicture.COFFEE
        "dining" -> ReceiptPicture.DINING
        "shopping" -> ReceiptPicture.SHOPPING
        "entertainment" -> ReceiptPicture.FUN
        "transportation" -> ReceiptPicture.RIDES
        else -> ReceiptPicture.OTHER
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (onOpen != null) {
                    // trackArea is passed through as given and defaults to "home"; the action name
                    // is fixed for every row.
                    Modifier.trackedClickable(
                        area = trackArea,
                        button = "open_diff",
                        label = stringResource(Res.string.open_diff_hint),
                        role = Role.Button,
                        onClick = onOpen,
                    )
                } else {
                    Modifier
                }
            )
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 42dp tile coloured by the picture, with the 26dp art centred inside it.
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(picture.tile),
            contentAlignment = Alignment.Center,
        ) {
            ReceiptPictureArt(picture, Modifier.size(26.dp))
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = decision.label?.takeIf { it.isNotEmpty() } ?: kindFallbackTitle(decision.kind),
                color = receiptInk,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
            // Unlike the card row, this line never includes the category name; the category shows
            // only through the picture tile.
            val line = listOfNotNull(
                RelativeDateFormatting.string(
                    decision.occurredAt,
                    stringResource(Res.string.date_today),
                    stringResource(Res.string.date_yesterday),
                ),
                if (decision.recurringRuleId != null) stringResource(Res.string.decision_automatic) else null,
            ).joinToString(" · ")
            Text(text = line, color = receiptSoft, fontSize = 13.sp)
        }
        // Shows amountCents, which defaults to the decision's diff but can be overridden by the
        // caller, as a single formatted string.
        Text(
            text = MoneyFormatting.signedString(amountCents),
            color = receiptGreen,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        if (showsChevron) {
            // The chevron has no content description, so it is left out of the spoken label; the
            // open hint comes from the clickable's label.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = receiptSoft,
            )
        }
    }
}
