/*
 * Copies edited text into FirstRunModel and wraps the goal target field in a box that shows a
 * currency-prefixed example target until goalTargetText holds text.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

private fun onGoalNameChange(model: FirstRunModel, it: String) { model.goalName = it }

/**
 * Any non-empty value stored here hides the placeholder that GoalTargetBox draws.
 */
private fun onGoalTargetTextChange(model: FirstRunModel, it: String) { model.goalTargetText = it }

@Composable
private fun GoalTargetBox(model: FirstRunModel, inner: @Composable () -> Unit) =
    Box(Modifier.fillMaxWidth()
        .defaultMinSize(minHeight = pt(40f))
        .padding(start = pt(44f)),
        Alignment.Center
    ) {
        // Shows the example target as a placeholder while the field is empty.
        if (model.goalTargetText.isEmpty()) Text(
            MoneyFormatting.currencySymbol + model.exampleGoalTarget,
            Modifier, color = placeholderGrey, fontSize = ptSp(15f), fontWeight = FontWeight.SemiBold
        )
        // Drawn after the placeholder, so the field sits on top of it within the same centred Box.
        inner()
    }
