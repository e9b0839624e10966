/*
 * Shows the plan form's category grid, which glows only at the category step; picking records the
 * category and may prefill the label. The two handlers copy edited text into the shared model.
 */
package com.telvovia.desktop.support

import androidx.compose.runtime.Composable

@Composable
private fun planFormCategories(model: FirstRunModel) {
    CategoryGrid(
        model = model,
        glow = model.planStep == PlanStep.CATEGORY,
        enabled = true,
        onPick = { kind ->
            val label = model.categoryLabels.getOrNull(kind.ordinal) ?: ""
            // Only overwrite a label that is empty or still one of the category defaults.
            if (model.planLabel.isEmpty() || model.planLabel in model.categoryLabels) {
                model.planLabel = label
            }
            model.picked = kind
        },
    )
}

private fun onPlanLabelChanged(model: FirstRunModel, text: String) {
    model.planLabel = text
}

private fun onPlanAmountChanged(model: FirstRunModel, text: String) {
    model.planAmountText = text
}
