/*
 * Renders the log tab of the first-run panel, where a goal row, a details field and side-by-side
 * ready and spent amount fields feed their edits into the model's draft properties through small
 * change handlers. Each input glows when model.logStep names its step, which leads the user
 * through DETAILS, READY, SPENT and SHOW. The locked flag disables every input at once. Below the
 * inputs, a diff row shows model.firstDiff or dashed text, followed by a button that logs the
 * diff. Once model.loggedDiff is set, the button is replaced by a bordered message that takes no
 * clicks.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.fr_add_label
import com.telvovia.desktop.generated.resources.fr_caption_details
import com.telvovia.desktop.generated.resources.fr_caption_goals_menu
import com.telvovia.desktop.generated.resources.fr_logged
import com.telvovia.desktop.generated.resources.fr_show_my_savings
import com.telvovia.desktop.generated.resources.walkthrough_actually_spent
import com.telvovia.desktop.generated.resources.walkthrough_ready_to_spend
import com.telvovia.desktop.generated.resources.walkthrough_your_diff
import kotlin.comparisons.maxOf
import org.jetbrains.compose.resources.stringResource

/**
 * Stores the text exactly as typed, with no numeric filtering, because this is the free-text
 * details field.
 */
private fun logTabItemChanged(model: FirstRunModel, text: String) {
    model.itemDraftText = text
}

/** Filters non-numeric input. */
private fun logTabReadyChanged(model: FirstRunModel, text: String) {
    val filtered = MoneyFormatting.filterNumericInput(text)
    // A null result discards the keystroke, so the draft and the field keep their previous value
    // instead of being cleared.
    if (filtered == null) return
    model.readyDraft = filtered
}

/** Filters non-numeric input. */
private fun logTabSpentChanged(model: FirstRunModel, text: String) {
    val filtered = MoneyFormatting.filterNumericInput(text)
    // As with the ready amount, a rejected edit leaves spentDraft unchanged.
    if (filtered == null) return
    model.spentDraft = filtered
}

@Composable
private fun LogTabContent(
    model: FirstRunModel,
    locked: Boolean,
    focusManager: FocusManager
) {
    // One gap value is shared by all the vertical spacers, so the sections stay evenly spaced.
    val fieldGap = pt(12f)

    PanelCaption(stringResource(Res.string.fr_caption_goals_menu))
    GoalRow(model = model)

    Spacer(Modifier.height(fieldGap))

    PanelCaption(stringResource(Res.string.fr_caption_details))
    // The change lambda is remembered per model, so the field gets the same callback instance
    // across recompositions. Pressing done moves focus to the next focusable field instead of
    // submitting.
    PanelTextField(
        model.itemText,
        remember(model) { { text: String -> logTabItemChanged(model, text) } },
        stringResource(Res.string.fr_add_label),
        enabled = !locked,
        glow = model.logStep == LogStep.DETAILS,
        onDone = remember(focusManager) { { focusManager.moveFocus(FocusDirection.Next) } }
    )

    Spacer(Modifier.height(fieldGap))

    // Ready + Spent side by side, each taking an equal share of the row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(pt(10f)),
        verticalAlignment = Alignment.Top
    ) {
        Column(Modifier.weight(1f)) {
            PanelCaption(stringResource(Res.string.walkthrough_ready_to_spend))
            PanelAmountField(
                model.readyText,
                remember(model) { { text: String -> logTabReadyChanged(model, text) } },
                "30",
                enabled = !locked,
                glow = model.logStep == LogStep.READY
            )
        }
        Column(Modifier.weight(1f)) {
            PanelCaption(stringResource(Res.string.walkthrough_actually_spent))
            PanelAmountField(
                model.spentText,
                remember(model) { { text: String -> logTabSpentChanged(model, text) } },
                "0",
                enabled = !locked,
                glow = model.logStep == LogStep.SPENT
            )
        }
    }

    Spacer(Modifier.height(fieldGap))

    // Placeholder value until a first diff is available.
    val youDiffLabel = stringResource(Res.string.walkthrough_your_diff)
    // Reading firstDiff once into a local lets the null check and the smart cast in the let block
    // see the same value.
    val firstDiffVal = model.firstDiff
    // With a diff of 5, the row shows the signed formatted amount. With no diff and a currency
    // symbol of "$", it shows "+$---". The last argument to YourDiffRow is true only when a real
    // diff exists.
    val youDiffValue = firstDiffVal?.let { MoneyFormatting.signedString(it) }
        ?: ("+" + MoneyFormatting.currencySymbol + "---")
    YourDiffRow(youDiffLabel, youDiffValue, model.firstDiff != null)

    val loggedDiffVal = model.loggedDiff
    // While nothing is logged, the action button is shown. After logTheDiff produces a logged
    // value, this branch gives way to the read-only message.
    if (loggedDiffVal == null) {
        val showMyText = stringResource(Res.string.fr_show_my_savings)
        // Drop focus, then log the diff.
        val showMyOnDone = remember(focusManager, model) {
            {
                focusManager.clearFocus()
                model.logTheDiff()
            }
        }
        // The button stays disabled until firstDiff is non-null, so logTheDiff can only run once a
        // diff has been computed.
        PanelButton(
            text = showMyText,
            itsId = "goal_and_diff",
            action = "log_the_diff",
            kind = PanelButtonKind.MAIN,
            enabled = model.firstDiff != null,
            glow = model.logStep == LogStep.SHOW,
            modifier = Modifier.defaultMinSize(minHeight = pt(46f)),
            fontSize = ptSp(16.8f),
            itemPadding = pt(12f),
            onClick = showMyOnDone
        )
    } else {
        // Once logged: an accent-bordered box showing the logged sentence, taking no click.
        val base = Modifier.fillMaxWidth().defaultMinSize(
            minHeight = maxOf(panelButtonHeight, pt(46f))
        )
        // The minimum height is the larger of panelButtonHeight and the button's 46pt minimum, so
        // this box is never shorter than the button it replaces.
        Box(
            modifier = base
                .border(2.dp, Theme.accent, RoundedCornerShape(pt(12f)))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            // fr_logged receives the signed, formatted logged diff as its format argument.
            Text(
                text = stringResource(Res.string.fr_logged, MoneyFormatting.signedString(loggedDiffVal)),
                color = Theme.accent,
                fontSize = ptSp(16f),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
    }
}
