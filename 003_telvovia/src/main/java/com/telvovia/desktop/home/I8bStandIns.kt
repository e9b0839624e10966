// Compile stand-in until home/DiffDetailScreen.kt is built: the real DiffDetailHost lives there.
package com.telvovia.desktop.home

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telvovia.desktop.license.UpgradeReason
import com.telvovia.desktop.support.AppModel
import com.telvovia.domain.Decision
import com.telvovia.domain.Money

@Composable
fun DiffDetailHost(
    appModel: AppModel,
    decisionId: String,
    onClose: () -> Unit,
    onUnlock: (UpgradeReason) -> Unit,
    modifier: Modifier = Modifier,
) {}
