package com.telvovia.desktop.license

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.telvovia.desktop.Theme

/** Small badge with one shape and two colourings: [PlanPill.call] uses the theme accent,
 *  [PlanPill.saving] the plan gold. */
data class PlanPill(val text: String, val fill: Color, val color: Color) {
    companion object {
        /**
         * Must be called during composition; saving uses fixed PlanStyle colours, so it works
         * anywhere.
         */
        @Composable fun call(text: String): PlanPill = PlanPill(text, Theme.accent, Theme.onAccent)
        fun saving(text: String): PlanPill = PlanPill(text, PlanStyle.gold, PlanStyle.goldText)
    }
}
