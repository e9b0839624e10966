/*
 * Draws the first-run category picker, turning every ReceiptPicture entry into a tile and laying
 * the tiles out three per row. Tapping a tile only reports that entry through onPick. The
 * highlight comes from model.picked, so the caller must update the model before the border moves
 * to the new tile. The glow flag styles the panel surface, and the enabled flag switches the tile
 * clicks on or off.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.category_picker_title
import org.jetbrains.compose.resources.stringResource

// Category grid: a caption, then rows of three tappable category tiles with their art and short names.
@Composable
private fun CategoryGrid(model: FirstRunModel, glow: Boolean, enabled: Boolean, onPick: (ReceiptPicture) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        PanelCaption(stringResource(Res.string.category_picker_title))
        Column(
            modifier = Modifier.fillMaxWidth()
                .panelSurface(Color.Transparent, pt(18f), glow)
                .padding(pt(10f)),
            verticalArrangement = Arrangement.spacedBy(pt(8f)),
        ) {
            // chunked(3) makes rows of at most three entries, so seven entries give rows of 3, 3
            // and 1. Each tile's weight applies only within its own row, so tiles in a shorter
            // last row grow wider than the tiles above them.
            ReceiptPicture.entries.chunked(3).forEach { row ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(pt(8f)),
                    verticalAlignment = Alignment.Top,
                ) {
                    // picked holds a single value and each entry appears once, so at most one tile
                    // gets the accent border.
                    row.forEach { kind ->
                        val chosen = model.picked == kind
                        // The same shape is used for the clip and the border, so the outline
                        // follows the rounded corners.
                        val shape = RoundedCornerShape(pt(14f))
                        // Modifier order matters here: clipping comes before the background so the
                        // tile colour is rounded, and the click handler comes before the padding
                        // so the padded area can also be tapped. The controlId is built from the
                        // lowercased entry name, so renaming an entry changes its tracked id.
                        Box(
                            Modifier.weight(1f).defaultMinSize(minHeight = pt(120f))
                                .clip(shape)
                                .background(kind.tile)
                                .let { if (chosen) it.border(pt(2f), Theme.accent, shape) else it }
                                .trackedClickable(
                                    screenId = "goal_and_diff",
                                    controlId = "category_${kind.name.lowercase()}",
                                    enabled = enabled,
                                    role = Role.Button,
                                    onClick = { onPick(kind) },
                                )
                                .padding(vertical = 4.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                ReceiptPictureArt(kind, Modifier.size(pt(34f)))
                                Spacer(Modifier.height(pt(8f)))
                                // With softWrap off and maxLines set to 1, a long short name is
                                // cut off instead of making the tile taller.
                                Text(shortCategoryName(kind), color = Color(0xFF4A4438),
                                    fontSize = ptSp(12.8f), fontWeight = FontWeight.ExtraBold,
                                    textAlign = TextAlign.Center,
                                    softWrap = false, maxLines = 1)
                            }
                        }
                    }
                }
            }
        }
    }
}
