// Compile stand-in for i8b's worktree only: the real DiffDetailHost is built by the home area
// (i8a). Delete this file when it lands.
package com.telvovia.desktop.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telvovia.desktop.license.UpgradeReason
import com.telvovia.desktop.support.AppModel

@Composable
fun DiffDetailHost(
    appModel: AppModel,
    decisionId: String,
    onClose: () -> Unit,
    onUnlock: (UpgradeReason) -> Unit,
    modifier: Modifier = Modifier,
) {}
