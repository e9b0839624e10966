/*
 * Draws one history entry as a locked card, with a title and relative date on the left and the
 * premium word on the right. The title is the decision's own label, or a localized name for its
 * kind. Screen readers hear the title, the date and a locked note as one description, and the note
 * is never drawn on screen.
 */
package com.telvovia.desktop.history

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.date_today
import com.telvovia.desktop.generated.resources.date_yesterday
import com.telvovia.desktop.generated.resources.decision_kind_reduced_recurring
import com.telvovia.desktop.generated.resources.decision_kind_skipped
import com.telvovia.desktop.generated.resources.decision_kind_spent_less
import com.telvovia.desktop.generated.resources.decision_kind_swapped
import com.telvovia.desktop.generated.resources.history_locked_row_body
import com.telvovia.desktop.generated.resources.premium_word
import com.telvovia.desktop.support.RelativeDateFormatting
import com.telvovia.domain.Decision
import com.telvovia.domain.DecisionKind

import org.jetbrains.compose.resources.stringResource

@Composable
fun LockedDecisionRow(decision: Decision) {
    val title = decisionTitle(decision)
    // This note appears only in the spoken description, not in any visible Text.
    val lockedNote = stringResource(Res.string.history_locked_row_body)
    val today = stringResource(Res.string.date_today)
    val yesterday = stringResource(Res.string.date_yesterday)
    // The localized words for today and yesterday are looked up here and handed to the formatter
    // as plain strings.
    val relativeDate = RelativeDateFormatting.string(decision.occurredAt, today, yesterday)
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Theme.surface)
            .border(1.dp, Theme.hairline, RoundedCornerShape(16.dp))
            .padding(14.dp)
            // Accessibility reads the whole row as one combined description.
            .clearAndSetSemantics { contentDescription = "$title, $relativeDate, $lockedNote" },
    ) {
        // A weight of 1 lets the column take all width the premium word leaves, so that word stays
        // at the right edge.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = Theme.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(relativeDate, color = Theme.inkSoft, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))
        }
        Text(
            stringResource(Res.string.premium_word),
            color = Theme.inkSoft,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * This is composable because the kind names come from stringResource, which only works during
 * composition.
 */
@Composable
private fun decisionTitle(decision: Decision): String {
    // A null or empty label falls through to the kind name, so an empty label on a SKIPPED
    // decision shows the skipped text; a label of only spaces is not empty and is kept.
    decision.label?.takeIf { it.isNotEmpty() }?.let { return it }
    // Used as an expression, this when must cover every DecisionKind, so adding a kind fails to
    // compile until it gets a title here.
    return when (decision.kind) {
        DecisionKind.SKIPPED -> stringResource(Res.string.decision_kind_skipped)
        DecisionKind.SPENT_LESS -> stringResource(Res.string.decision_kind_spent_less)
        DecisionKind.SWAPPED -> stringResource(Res.string.decision_kind_swapped)
        DecisionKind.REDUCED_RECURRING -> stringResource(Res.string.decision_kind_reduced_recurring)
    }
}
