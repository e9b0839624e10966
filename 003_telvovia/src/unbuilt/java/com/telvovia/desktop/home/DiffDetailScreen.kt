/*
 * Shows one decision's screen. It looks the decision up in the app model on every recomposition
 * and leaves through onClose once it is gone. Otherwise a remembered flag picks the read-only
 * detail screen or the edit screen, drawn over the theme background; the detail screen sets the
 * flag and the edit screen clears it.
 */
package com.telvovia.desktop.home

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.telvovia.desktop.Theme
import com.telvovia.desktop.license.UpgradeReason
import com.telvovia.desktop.support.AppModel
import com.telvovia.domain.Decision

// Switches between the detail view and the edit view for one decision; closes when the
// decision no longer exists.
@Composable
fun DiffDetailHost(
    appModel: AppModel,
    decisionId: String,
    onClose: () -> Unit,
    onUnlock: (UpgradeReason) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the chosen mode survives recomposition; it starts in the detail view.
    var editing by remember { mutableStateOf(false) }
    val decision = appModel.decision(decisionId)
    if (decision == null) {
        // Keyed on Unit, so onClose runs once, after composition rather than during it, and
        // nothing is drawn meanwhile.
        LaunchedEffect(Unit) { onClose() }
        return
    }
    Box(modifier.fillMaxSize().background(Theme.background)) {
        if (editing) {
            DiffEditScreen(appModel, decision, { editing = false }, onUnlock)
        } else {
            // Unlock requests from here always carry EDIT_DIFFS, while the edit screen gets
            // onUnlock directly and picks its own reason.
            DiffDetailScreen(
                appModel,
                decision,
                onClose,
                { editing = true },
                { onUnlock(UpgradeReason.EDIT_DIFFS) },
            )
        }
    }
}

// Red for deletions, lighter on dark backgrounds.
@Composable
private fun deleteRed(): Color = if (isSystemInDarkTheme()) Color(0xFFFF8A80) else Color(0xFFB3261F)
