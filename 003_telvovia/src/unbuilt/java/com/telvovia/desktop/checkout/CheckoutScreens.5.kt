/*
 * Two private composables draw the checkout screen's close and back buttons with the same rounded,
 * padded box shape and a bold, centred, localized label. They differ only in colours, label text
 * and the second tag passed to trackedClickable. The caller's modifier comes first in each chain,
 * so the styling here is added after whatever the caller supplies.
 */
package com.telvovia.desktop.checkout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.support.trackedClickable
import org.jetbrains.compose.resources.stringResource

// The close and back buttons: each is a tappable, rounded box with a
// centred label.
@Composable
private fun CloseButton(onClick: () -> Unit, modifier: Modifier) {
  // Order matters: clip comes before background and click handling, so the fill and click area
  // follow the rounded corners. Padding comes last, so it sits inside the clickable area. The
  // 64×44 dp minimum keeps a short label from shrinking the button.
  Box(
      modifier =
          modifier.defaultMinSize(minWidth = 64.dp, minHeight = 44.dp)
              .clip(RoundedCornerShape(12.dp))
              .background(Theme.accent)
              .trackedClickable("checkout", "close", role = Role.Button, onClick = onClick)
              .padding(horizontal = 18.dp, vertical = 8.dp),
      contentAlignment = Alignment.Center,
  ) {
    // The label is looked up through stringResource during composition, so it follows the current
    // locale.
    Text(
        text = stringResource(Res.string.action_close),
        color = Theme.onAccent,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
    )
  }
}

/**
 * Mirrors CloseButton's layout, with a sage fill and accent-coloured text.
 */
@Composable
private fun BackButton(onClick: () -> Unit, modifier: Modifier) {
  Box(
      modifier =
          modifier.defaultMinSize(minWidth = 64.dp, minHeight = 44.dp)
              .clip(RoundedCornerShape(12.dp))
              .background(Theme.sage)
              .trackedClickable("checkout", "back", role = Role.Button, onClick = onClick)
              .padding(horizontal = 18.dp, vertical = 8.dp),
      contentAlignment = Alignment.Center,
  ) {
    // Text uses Theme.accent, the close button's fill colour, against the sage background.
    Text(
        text = stringResource(Res.string.checkout_back),
        color = Theme.accent,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
    )
  }
}
