/*
 * Renders the body of the delete-diff confirmation dialog as a rounded, scrollable column with a
 * serif title, a block of soft-ink explanation lines and a pair of actions. The caller supplies
 * the formatted total, an optional goal line, the area label and the two callbacks, which are
 * passed straight to the button content functions and are not called here. The layout of the
 * actions is recomputed on each composition from the current density's font scale.
 */
package com.telvovia.desktop.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.diff_delete_title
import com.telvovia.desktop.generated.resources.diff_delete_total
import com.telvovia.desktop.generated.resources.diff_delete_undone
import org.jetbrains.compose.resources.stringResource

// Part of the delete-diff dialog's content: the title, the totals text, the
// optional goal line and the keep and delete buttons, laid out in a column or
// a row depending on the font scale. The button content functions are declared
// elsewhere in the file:
//   @Composable private fun keepButtonContent(area: String, onKeep: () -> Unit, m: Modifier)
//   @Composable private fun deleteButtonContent(area: String, onDelete: () -> Unit, red: Color, m: Modifier)
@Composable
private fun DeleteDiffDialogContent(
    totalDown: String,
    goalLine: String?,
    area: String,
    onKeep: () -> Unit,
    onDelete: () -> Unit,
    red: Color,
) {
    // Modifier order matters here. Clip comes before background so the fill follows the 20 dp
    // rounded corners. Padding comes before verticalScroll so the 20 dp inset stays fixed while
    // the content scrolls inside it, which lets a tall dialog at large font scales still reach its
    // buttons.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Theme.background)
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(Res.string.diff_delete_title),
            color = Theme.ink,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
            textAlign = TextAlign.Center,
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The totalDown string is substituted into the diff_delete_total resource as its
            // format argument, so the resource controls the wording around the number.
            Text(
                text = stringResource(Res.string.diff_delete_total, totalDown),
                color = Theme.inkSoft,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
            // Any non-null goalLine gets its own line between the total and the warning; null
            // leaves out both the line and the 6 dp gap it would add.
            if (goalLine != null) {
                Text(text = goalLine, color = Theme.inkSoft, fontSize = 15.sp, textAlign = TextAlign.Center)
            }
            Text(
                text = stringResource(Res.string.diff_delete_undone),
                color = Theme.inkSoft,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
        }
        // The comparison is inclusive: a font scale of exactly 1.5 stacks the buttons, while 1.3
        // keeps them side by side.
        val stacked = LocalDensity.current.fontScale >= 1.5f
        if (stacked) {
            // Large font scale: stack the two actions in a column, each at full width.
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                keepButtonContent(area, onKeep, Modifier.fillMaxWidth())
                deleteButtonContent(area, onDelete, red, Modifier.fillMaxWidth())
            }
        } else {
            // Height IntrinsicSize.Min together with fillMaxHeight on each button makes both as
            // tall as the taller one's minimum intrinsic height. Weight 1f splits the width left
            // after the 10 dp gap equally, so a 400 dp row gives each button 195 dp.
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                keepButtonContent(area, onKeep, Modifier.weight(1f).fillMaxHeight())
                deleteButtonContent(area, onDelete, red, Modifier.weight(1f).fillMaxHeight())
            }
        }
    }
}
