/*
 * Builds the dismiss label and the action buttons for the premium screen's keep-free confirmation.
 * Both buttons share caller-owned MutableState holders and write them without reading them. Each
 * button first clears confirmingKeepFree. The buy button then writes to working and message. The
 * keep-free button schedules a FreeNotice reminder and calls onDismiss last.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.premium_keep_using_free
import com.telvovia.desktop.generated.resources.premium_not_now
import com.telvovia.desktop.support.FreeNotice
import org.jetbrains.compose.resources.stringResource

// Label of the dismiss button; wording depends on whether we came from the walkthrough.
@Composable
private fun RowScope.BuyPremiumLabel(fromWalkthrough: Boolean) {
    Text(
        stringResource(
            if (fromWalkthrough) Res.string.premium_keep_using_free
            else Res.string.premium_not_now
        ),
        fontSize = 15.sp, color = Theme.inkSoft,
    )
}

// Buttons shown while confirming that the user wants to keep the free version.
@Composable
private fun BuyPremiumActions(
    onDismiss: () -> Unit,
    confirmingKeepFree: MutableState<Boolean>,
    working: MutableState<String?>,
    message: MutableState<String?>,
) {
    Column(horizontalAlignment = Alignment.End) {
        // The remember call has no keys, so this lambda is built once and keeps the state holders
        // from the first composition.
        TextButton(
            onClick = remember {
                {
                    confirmingKeepFree.value = false
                    // The "annualNow" value and the cleared message are left for the caller to act
                    // on.
                    working.value = "annualNow"
                    message.value = null
                }
            },
            modifier = Modifier.defaultMinSize(minHeight = 44.dp),
        ) {
            Text("Buy annual")
        }
        TextButton(
            onClick = remember(onDismiss) {
                {
                    confirmingKeepFree.value = false
                    // Schedule a later reminder before leaving.
                    FreeNotice.schedule()
                    // The call comes after the flag reset and the reminder, so both happen before
                    // the caller leaves.
                    onDismiss()
                }
            },
            modifier = Modifier.defaultMinSize(minHeight = 44.dp),
        ) {
            Text("Keep using free")
        }
    }
}
