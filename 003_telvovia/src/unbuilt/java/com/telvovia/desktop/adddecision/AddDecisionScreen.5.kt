/*
 * Builds pieces of the add-decision form. The two-pane content stacks the details, amounts and
 * goal blocks in a column and adds a centered recurrence line when one exists. The whole column
 * runs through a caller-supplied `frozen` wrapper, which can be RevealOverlay, so a revealed state
 * can block clicks.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.support.AppModel
import com.telvovia.domain.Plan

/**
 * Takes in every pointer event so the fields underneath cannot be clicked.
 */
private val FrozenPointerHandler = PointerInputEventHandler {
    awaitPointerEventScope {
        // The loop never returns on its own. It suspends on each event until the pointerInput
        // coroutine is cancelled.
        while (true) {
            awaitPointerEvent()
        }
    }
}

/**
 * Draws the body and, while revealed, covers it with a layer that blocks pointer input.
 */
@Composable
private fun RevealOverlay(
    isRevealed: Boolean,
    body: @Composable () -> Unit,
) {
    Box(contentAlignment = Alignment.TopStart) {
        body()
        // When isRevealed turns false, the cover leaves composition, its handler is cancelled, and
        // input reaches the body again.
        if (isRevealed) {
            // matchParentSize sizes the cover to the body without changing the Box's size. The
            // Unit key keeps the same handler across recompositions.
            Box(modifier = Modifier.matchParentSize().pointerInput(Unit, FrozenPointerHandler))
        }
    }
}

@Composable
private fun CategorySection(categoryBlock: @Composable () -> Unit) {
    categoryBlock()
}

@Composable
private fun ColumnScope.TwoPaneContent(
    appModel: AppModel,
    plan: Plan?,
    detailsBlock: @Composable () -> Unit,
    amountsBlock: @Composable () -> Unit,
    goalBlock: @Composable () -> Unit,
    frozen: @Composable (@Composable () -> Unit) -> Unit,
) {
    frozen {
        // sectionGap spaces the three blocks and the optional recurrence text evenly.
        Column(verticalArrangement = Arrangement.spacedBy(FormRhythm.sectionGap)) {
            detailsBlock()
            amountsBlock()
            goalBlock()

            // A null plan, a null template or a null recurrence skips the text entirely.
            plan?.let(appModel::template)?.recurrence?.let { rule ->
                Text(
                    RecurrenceWords.detail(rule),
                    Modifier.fillMaxWidth(),
                    color = Theme.inkSoft,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
