/*
 * Lays out trial features as a grid on a rounded themed panel. FeatureGrid draws the padded
 * surface and a column with 8dp gaps, while FeatureRows fills it with centred rows and hands each
 * feature to FeatureCell with a width modifier and the gridWords flag.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme

/**
 * Feature list in rows of at most 2, via `chunked(2)`. A lone feature left over
 * in the last row takes half the width; all others share their row equally.
 */
@Composable
private fun FeatureRows(features: List<TrialFeature>, gridWords: Boolean) {
    // Five features give rows of 2, 2 and 1, and an empty list gives no rows at all.
    for (pair in features.chunked(2)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            for (f in pair) {
                // With Arrangement.Center, a lone half-width cell sits centred, about as wide as
                // one of two equally weighted cells.
                val cellMod = if (pair.size == 1) Modifier.fillMaxWidth(0.5f) else Modifier.weight(1f)
                FeatureCell(f, cellMod, gridWords)
            }
        }
    }
}

/** The feature grid on a rounded surface, 2 per row via FeatureRows. */
@Composable
fun FeatureGrid(features: List<TrialFeature>) {
    // The clip comes before the background so the fill takes the rounded corners, and the padding
    // comes after so the rows sit inside the surface.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Theme.surface)
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) { FeatureRows(features, gridWords = true) }
}
