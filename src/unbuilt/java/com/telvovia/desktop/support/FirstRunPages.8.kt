/*
 * Defines a first-run page composable that keeps a replay counter and two on/off flags in
 * remembered state. It also builds a pill-shaped replay button whose click goes through
 * trackedClickable, tagged "notifications" and "replay_alerts". The click handler is a remembered
 * lambda, so one instance is reused across recompositions, and it still increments the live
 * counter.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.fr_replay
import org.jetbrains.compose.resources.stringResource

/**
 * The alerts page of the first-run walkthrough: two toggle cards and a replay pill that
 * restarts the card walkthrough by bumping `playId`.
 */
@Composable
fun AlertsPage() {
    // The counter starts at 0 each time the page enters composition and survives recomposition.
    // Because the click handler writes it through the state delegate, any reader of playId
    // recomposes after a click, so 0 becomes 1, then 2.
    var playId by remember { mutableIntStateOf(0) }
    // Both flags start false and keep their values across recompositions.
    var card1 by remember { mutableStateOf(false) }
    var card2 by remember { mutableStateOf(false) }

    // The "replay" pill under the cards; each click increments playId.
    val replayButton: @Composable () -> Unit = {
        val shape = RoundedCornerShape(50)
        Box(
            modifier = Modifier
                .defaultMinSize(minHeight = 44.dp)
                .clip(shape)
                .trackedClickable(
                    "notifications",
                    "replay_alerts",
                    onClick = remember { { playId++ } },
                    role = Role.Button,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The outer Box sets a 44.dp minimum height, which can be taller than the 32-unit
            // minimum of this bordered Row. The clickable area can therefore extend beyond the
            // visible pill, and the clip with the same 50-percent shape keeps touch feedback
            // inside the rounded bounds.
            Row(
                modifier = Modifier
                    .border(2f.pt, Theme.Accent, shape)
                    .defaultMinSize(minWidth = 120f.pt, minHeight = 32f.pt)
                    .padding(horizontal = 14f.pt),
                horizontalArrangement = Arrangement.spacedBy(7f.pt, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The description is null because the Text beside the icon already labels the
                // button.
                Icon(Icons.Filled.Refresh, contentDescription = null, tint = Theme.Accent, modifier = Modifier.size(16f.pt))
                Text(
                    stringResource(Res.string.fr_replay),
                    color = Theme.Accent,
                    fontSize = 15.8f.ptSp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }

    replayButton()
}
