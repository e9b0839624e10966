/*
 * Arranges the baseline and actual input fields to suit the available width, passing the same
 * plan, focus requesters and text states to both layouts so the field content and its focus wiring
 * stay the same whichever layout is chosen.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.telvovia.domain.Plan

// Lays out the two decision fields: side by side in a row when the available width allows it,
// otherwise stacked in a column.
@Composable
private fun BoxWithConstraintsScope.DecisionFieldsLayout(
    plan: Plan,
    baselineFocusRequester: FocusRequester,
    actualFocusRequester: FocusRequester,
    baselineText: MutableState<String>,
    actualText: MutableState<String>,
) {
    // The test is inclusive: a width of exactly 330dp still gets two columns, while 329dp falls
    // back to stacking.
    val twoColumns = maxWidth >= 330.dp
    if (twoColumns) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Equal weights split what remains after the 8dp gap, so at 330dp each field gets
            // 161dp.
            Box(Modifier.weight(1f)) {
                // The first field receives the actual field's focus requester as well as its own,
                // the same one the second field gets.
                firstFieldContent(plan, baselineFocusRequester, actualFocusRequester, baselineText)
            }
            Box(Modifier.weight(1f)) {
                secondFieldContent(actualFocusRequester, actualText)
            }
        }
    } else {
        // Stacked fields are spaced by the shared form gap rather than the fixed 8dp used between
        // columns.
        Column(verticalArrangement = Arrangement.spacedBy(FormRhythm.sectionGap), horizontalAlignment = Alignment.Start) {
            firstFieldContent(plan, baselineFocusRequester, actualFocusRequester, baselineText)
            secondFieldContent(actualFocusRequester, actualText)
        }
    }
}
