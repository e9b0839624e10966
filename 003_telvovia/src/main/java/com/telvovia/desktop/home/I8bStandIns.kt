// Compile stand-ins for i8b's worktree only: the real AppTitleRow, ReceiptRecentRow and
// DiffDetailHost are built by the home area (i8a). Delete this file when those land.
package com.telvovia.desktop.home

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telvovia.desktop.license.UpgradeReason
import com.telvovia.desktop.support.AppModel
import com.telvovia.domain.Decision
import com.telvovia.domain.Money

@Composable
fun AppTitleRow() {}

@Composable
internal fun ReceiptRecentRow(
    decision: Decision,
    amountCents: Money = decision.diffCents,
    onOpen: (() -> Unit)? = null,
    trackArea: String? = "home",
    showsChevron: Boolean = false,
) { Text(decision.label ?: "") }

@Composable
fun DiffDetailHost(
    appModel: AppModel,
    decisionId: String,
    onClose: () -> Unit,
    onUnlock: (UpgradeReason) -> Unit,
    modifier: Modifier = Modifier,
) {}
