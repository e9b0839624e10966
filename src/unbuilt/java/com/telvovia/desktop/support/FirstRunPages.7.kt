/*
 * Renders a single-choice question page: a title, an icon, a prompt, and then every HeardFrom
 * value as a tappable tile. The page keeps no selection state of its own. The caller passes in the
 * current choice, receives taps through onSelect, and is expected to recompose the page with the
 * new value. All sizes go through pt and ptSp, so spacing, tiles and text scale together.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.width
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
import com.telvovia.desktop.generated.resources.fr_heard_q
import com.telvovia.desktop.generated.resources.fr_last_question
import com.telvovia.desktop.generated.resources.welcome_icon
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

// The question about how the user heard of the app, with a welcome icon and a grid of
// selectable options.

@Composable
fun HeardPage(selected: HeardFrom?, onSelect: (HeardFrom) -> Unit) {
    // The header pieces are centred horizontally. The grid below is a fixed 660pt wide, so it is
    // centred as a block while its tiles align to its own start edge.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(pt(26f)))
        Text(stringResource(Res.string.fr_last_question), color = Theme.ink, fontSize = ptSp(28.2f),
            fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(pt(12f)))
        // Welcome icon.
        Image(painter = painterResource(Res.drawable.welcome_icon),
            contentDescription = null, modifier = Modifier.size(pt(68f)).clip(RoundedCornerShape(pt(16f))))
        Spacer(Modifier.height(pt(12f)))
        Text(stringResource(Res.string.fr_heard_q), color = Theme.ink, fontSize = ptSp(20f), fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(pt(18f)))
        // 2-column grid: rows of two, the options of a row sharing its width equally.
        Column(Modifier.width(pt(660f)), verticalArrangement = Arrangement.spacedBy(pt(12f)), horizontalAlignment = Alignment.Start) {
            // chunked(2) pairs the entries in declaration order. With an odd count, for example 5
            // entries, the last row holds one tile. Because that tile carries weight(1f) alone, it
            // spans the whole row rather than half of it.
            HeardFrom.entries.chunked(2).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(pt(12f)), verticalAlignment = Alignment.Top) {
                    row.forEach { h ->
                        val shape = RoundedCornerShape(pt(16f))
                        // on is true only for the entry equal to selected, so a null selection
                        // highlights no tile. This one flag switches the fill colour, the border
                        // width (3 versus 1) and the border colour together.
                        val on = selected == h
                        // Clipping comes before background, so the fill follows the rounded shape.
                        // Padding comes after trackedClickable, so the padded area is part of the
                        // tap target. trackedClickable gets the label "heard_from", the id
                        // "heard_" plus the entry's wire value, and Role.RadioButton.
                        Box(
                            Modifier
                                .weight(1f)
                                .defaultMinSize(minHeight = pt(74f))
                                .clip(shape)
                                .background(if (on) Color(0xFFF7E6C4) else PaperWhite)
                                .border(if (on) pt(3f) else pt(1f), if (on) Theme.accent else Color(0xFFE3E1D8), shape)
                                .trackedClickable("heard_from", "heard_" + h.wire, role = Role.RadioButton) { onSelect(h) }
                                .padding(8.dp, 8.dp),
                            contentAlignment = Alignment.Center,
                        ) { Text(label(h), color = Theme.ink, fontSize = ptSp(20f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
                    }
                }
            }
        }
    }
}
