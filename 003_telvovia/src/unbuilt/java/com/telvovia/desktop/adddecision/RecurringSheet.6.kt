/*
 * Draws one full-width, tappable row for a monthly repeat day; a tap calls onClick and reports the
 * fixed action "choose_repeat_month_day" with the given area and value, and the selected flag
 * changes the row's fill, text and spoken state.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.a11y_not_selected
import com.telvovia.desktop.generated.resources.a11y_selected
import com.telvovia.desktop.support.trackedClickable
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

// One selectable month-day row, styled as a radio button.
@Composable
private fun MonthlyRow(
    phrase: String,
    selected: Boolean,
    area: String,
    value: String,
    onClick: () -> Unit,
) {
    // Default locale drives the first-letter capitalization below, so "on day 3" shows as "On day
    // 3" under the user's casing rules.
    val locale = Locale.getDefault()
    // Both strings are read here because stringResource is composable and cannot run inside the
    // semantics lambda.
    val selectedText = stringResource(Res.string.a11y_selected)
    val notSelectedText = stringResource(Res.string.a11y_not_selected)

    // Selected rows get the sage fill; the others blend with the surface.
    val rowBg = if (selected) Theme.sage else Theme.surface
    // Background comes before padding, so the rounded fill and click target span the whole row of
    // at least 44dp, not just the text.
    val rowModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 44.dp)
        .background(rowBg, RoundedCornerShape(12.dp))
        .trackedClickable(
            area = area,
            button = "choose_repeat_month_day",
            value = value,
            role = Role.RadioButton,
            onClick = onClick,
        )
        .semantics { stateDescription = if (selected) selectedText else notSelectedText }
        .padding(vertical = 4.dp)

    // Center inside full row width
    Box(modifier = rowModifier, contentAlignment = Alignment.Center) {
        // Colour and weight repeat the selection cue, so it does not rest on the fill colour
        // alone.
        Text(
            text = phrase.replaceFirstChar { it.uppercase(locale) },
            color = if (selected) Theme.accent else Theme.ink,
            fontSize = 16.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
        )
    }
}
