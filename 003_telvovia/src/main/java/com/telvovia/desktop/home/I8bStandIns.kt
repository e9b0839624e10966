// Compile stand-in until home/DiffDetailScreen.kt is built: the real DiffDetailHost lives there.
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
