package com.telvovia.desktop.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.update_ready
import com.telvovia.desktop.support.contentMaxWidth
import org.jetbrains.compose.resources.stringResource

/**
 * The update surface. Exactly one of three things shows:
 *  - the installer status line while an install is in progress;
 *  - an "update available" row with an Install action;
 *  - nothing (update checks disabled, a failed check, or already up to date).
 *
 * Full-width bar with content centered to the readable column ([contentMaxWidth]).
 *
 * The "Update ready" text uses the ink role, the Install button the accent role.
 */
@Composable
fun UpdateBanner(
    state: UpdateCheckResult,
    installStatus: String?,
    onInstall: (UpdateCheckResult.UpdateAvailable) -> Unit,
) {
    // Install progress is checked first, so while an install runs the status line replaces the
    // Install button even if an update is still available.
    when {
        installStatus != null -> BannerRow {
            Text(
                text = installStatus,
                color = Theme.ink,
                fontSize = 13.sp,
                modifier = Modifier.align(Alignment.CenterVertically),
            )
        }
        // The smart cast on the parameter lets the click handler pass state as UpdateAvailable.
        state is UpdateCheckResult.UpdateAvailable -> BannerRow {
            // Text aligns itself to the vertical center, overriding the row's Top alignment so it
            // lines up with the taller button.
            Text(
                text = stringResource(Res.string.update_ready, state.version),
                color = Theme.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.align(Alignment.CenterVertically),
            )
            // Accent container + onAccent content colors with an 8.dp corner.
            Button(
                onClick = { onInstall(state) },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Theme.accent,
                    contentColor = Theme.onAccent,
                ),
            ) {
                Text("Install", fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
        }
        else -> Unit
    }
}

/** Full-width strip, content centered to the readable column. */
@Composable
private fun BannerRow(content: @Composable RowScope.() -> Unit) {
    // On windows wider than contentMaxWidth, TopCenter keeps the capped row centered.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        // widthIn comes before fillMaxWidth so the row fills the window only up to
        // contentMaxWidth; the padding sits inside that cap.
        Row(
            modifier = Modifier
                .widthIn(max = contentMaxWidth)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}
