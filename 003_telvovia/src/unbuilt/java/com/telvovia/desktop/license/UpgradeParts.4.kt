/*
 * Composable pieces for an upgrade screen: a full-width header framed by two arrow icons, and a
 * cell that stacks a feature's art above its label. The cell's label comes from featureWords,
 * which swaps in a grid-specific string only for the history feature when grid wording is on. Both
 * use Theme colours.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.trial_feature_history_grid
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** Header text in bold serif accent colour, flanked by down arrows. */
@Composable
fun CarryOnHeader(text: String) {
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description is given, so accessibility services treat the arrow as
        // decoration.
        Icon(Icons.Filled.KeyboardArrowDown, null,
            Modifier.size(28.dp), tint = Theme.accent)
        // weight(1f) gives the text all width left after the two fixed 28dp icons, keeping the
        // arrows at the row's edges while long text wraps centred between them.
        Text(
            text,
            modifier = Modifier.weight(1f).padding(horizontal = 6.dp),
            color = Theme.accent,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
            textAlign = TextAlign.Center,
            lineHeight = 27.sp,
        )
        // The same arrow as the left one, so the header stays symmetric.
        Icon(Icons.Filled.KeyboardArrowDown, null,
            Modifier.size(28.dp), tint = Theme.accent)
    }
}

/** With grid wording, the history feature gets its own label; others use their normal name. */
private fun featureWords(f: TrialFeature, gridWords: Boolean): StringResource =
    if (gridWords && f == TrialFeature.HISTORY) Res.string.trial_feature_history_grid
    else featureName(f)

/**
 * The caller's modifier is extended with 4dp padding on every side, and gridWords only passes
 * through to featureWords.
 */
@Composable
private fun FeatureCell(f: TrialFeature, modifier: Modifier, gridWords: Boolean) {
    Column(
        modifier.padding(horizontal = 4.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        FeatureArt(f, 40.dp)
        Spacer(Modifier.height(4.dp))
        // HISTORY with gridWords true shows trial_feature_history_grid. With gridWords false, or
        // for any other feature, it shows featureName's string.
        Text(
            text = stringResource(featureWords(f, gridWords)),
            color = Theme.ink,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
    }
}
