/*
 * Builds two stateless Compose pieces of the add-decision form: a goal entry for a dropdown menu,
 * and a two-line stamp that shows a difference amount. The menu row takes all its state from
 * parameters and reports taps through onClick, so the caller decides which goal is chosen and
 * whether choosing is allowed. The stamp switches between a real amount and a faded placeholder
 * based only on whether shown is null.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.form_diff_word
import com.telvovia.desktop.support.receiptGreen
import com.telvovia.domain.Goal
import org.jetbrains.compose.resources.stringResource

@Composable
private fun GoalMenuRow(
    title: String,
    goal: Goal?,
    selected: Boolean,
    locked: Boolean,
    onClick: () -> Unit
) {
    // Passing enabled = !locked makes a locked row ignore clicks. The row still draws its check
    // mark, because selection is rendered separately from enabled.
    DropdownMenuItem(
        text = {
            Row(
                modifier = Modifier.widthIn(min = 220.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null goal draws no thumbnail, so the title then starts at the row's leading
                // edge.
                if (goal != null) {
                    GoalThumb(goal, 32.dp)
                }
                // weight(1f) gives the title all the width left after the thumbnail and check
                // mark, which pushes the check mark to the far edge of a row at least 220.dp wide.
                Text(title, Modifier.weight(1f), color = Theme.ink)
                // Check mark on the currently chosen goal.
                if (selected) {
                    Icon(Icons.Filled.Check, contentDescription = null, tint = Theme.accent)
                }
            }
        },
        onClick = onClick,
        enabled = !locked
    )
}

/**
 * When localized is non-null it is shown as is. Otherwise the headline is lead, then a space, then
 * the diff-word resource. gap sets the vertical spacing between the headline and the stamp.
 */
@Composable
internal fun DiffStamp(
    lead: String,
    localized: String?,
    shown: String?,
    placeholder: String,
    notShown: String,
    gap: Dp
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(gap)
    ) {
        SelectionContainer {
            Text(
                text = localized ?: (lead + " " + stringResource(Res.string.form_diff_word)),
                modifier = Modifier.semantics(mergeDescendants = true) {},
                color = Theme.ink,
                style = Theme.hero(19.sp).copy(textAlign = TextAlign.Center)
            )
        }
        // Screen readers hear notShown when there is no amount, while sighted users see
        // placeholder. The modifiers run in order: the text is rotated 2 degrees counterclockwise,
        // the border is drawn on the rotated box, and the padding sits inside the border.
        SelectionContainer {
            // Faded stamp until there is an amount to show.
            Text(
                text = shown ?: placeholder,
                modifier = Modifier
                    .semantics { contentDescription = shown ?: notShown }
                    .rotate(-2f)
                    .border(BorderStroke(2.dp, receiptGreen), RoundedCornerShape(6.dp))
                    .padding(horizontal = 20.dp, vertical = 2.dp),
                color = if (shown != null) receiptGreen else receiptGreen.copy(alpha = 0.4f),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif,
                maxLines = 1
            )
        }
    }
}
