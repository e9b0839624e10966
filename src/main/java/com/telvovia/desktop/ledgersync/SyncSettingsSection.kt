/*
 * Renders the sync settings block and drives a LedgerSyncCoordinator from it. A clickable row
 * turns pairing on or off through coordinator.disable and coordinator.enable. A successful enable,
 * an ask-to-join and a confirmed restart each start a sync round on the IO dispatcher. Remembered
 * local state holds the switch position, a status message and whether the restart dialog is open.
 * The subtitle, key-wait section and dialog read coordinator.state and signedInEmail each time the
 * block recomposes, and the row sits inside PremiumLocked, which receives the paywall callback.
 */
package com.telvovia.desktop.ledgersync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.sync_across_devices
import com.telvovia.desktop.generated.resources.sync_encryption_body
import com.telvovia.desktop.generated.resources.sync_off_body
import com.telvovia.desktop.generated.resources.sync_off_subtitle
import com.telvovia.desktop.generated.resources.sync_on_for_this_computer
import com.telvovia.desktop.generated.resources.sync_title
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.MirroredSwitch
import com.telvovia.desktop.support.PremiumLocked
import com.telvovia.desktop.support.SlipColumn
import com.telvovia.desktop.support.SlipHeading
import com.telvovia.desktop.support.localizedFallback
import com.telvovia.desktop.support.localizedFallbackOrNull
import com.telvovia.desktop.support.premiumLockedControl
import com.telvovia.desktop.support.trackedClickable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.compose.resources.stringResource

/** Settings → Sync across devices: the on/off switch, the key wait section and the restart dialog. */
@Composable
fun SyncSettingsSection(appModel: AppModel, coordinator: LedgerSyncCoordinator, onOpenPaywall: () -> Unit) {
    // Seeded once from coordinator.isPaired. After that, remember keeps it, so it changes only
    // through clicks on this row and not when pairing changes elsewhere.
    var enabled by remember { mutableStateOf(coordinator.isPaired) }
    var message by remember { mutableStateOf<String?>(null) }
    var showingRestart by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val premium = appModel.capabilities.allowsCrossDeviceSync
    // Resolved during composition because stringResource is composable and cannot be called inside
    // the click lambda below.
    val syncOffMessage = stringResource(Res.string.sync_off_body)

    Column {
        SlipHeading(stringResource(Res.string.sync_title))
        SlipColumn {
            PremiumLocked(isLocked = !premium, area = "settings", button = "toggle_sync", onLockedTap = onOpenPaywall) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .trackedClickable("settings", "toggle_sync", if (enabled) "off" else "on") {
                            if (enabled) {
                                coordinator.disable()
                                enabled = false
                                message = syncOffMessage
                            } else {
                                // A null result means success; any other value is failure text. On
                                // failure the switch stays off and that text becomes the message.
                                val failure = coordinator.enable()
                                if (failure != null) {
                                    message = failure
                                } else {
                                    enabled = true
                                    message = null
                                    // The round runs on Dispatchers.IO. Each fix it hands back is
                                    // relaunched with scope.launch, so the fix runs in the
                                    // composition's scope rather than in the IO context.
                                    scope.launch { withContext(Dispatchers.IO) { coordinator.runRound(appModel) { fix -> scope.launch { fix() } } } }
                                }
                            }
                        }
                        .padding(vertical = 14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(Res.string.sync_across_devices), color = Theme.ink, fontSize = 15.sp)
                        // When enabled with state Problem, the localized problem message is shown.
                        // If the state is any other kind, or the localized message comes back
                        // null, the text falls back to sync_on_for_this_computer.
                        val subtitle = when {
                            !enabled -> stringResource(Res.string.sync_off_subtitle)
                            else -> (coordinator.state as? LedgerSyncCoordinator.State.Problem)?.message
                                .localizedFallbackOrNull() ?: stringResource(Res.string.sync_on_for_this_computer)
                        }
                        Text(subtitle, color = Theme.inkSoft, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))
                    }
                    // The switch only mirrors enabled; toggling is handled by the row's click.
                    MirroredSwitch(enabled, colors = Theme.switchColors, modifier = Modifier.premiumLockedControl())
                }
            }

            (coordinator.state as? LedgerSyncCoordinator.State.NeedsKey)?.takeIf { enabled }?.let { needs ->
                SyncKeyWaitSection(
                    wait = needs.wait,
                    signedIn = coordinator.signedInEmail != null,
                    onAsk = {
                        scope.launch { withContext(Dispatchers.IO) { coordinator.askToJoin(); coordinator.runRound(appModel) { fix -> scope.launch { fix() } } } }
                    },
                    onRestart = { showingRestart = true },
                )
            }
            // Both dialog callbacks clear the flag first, but only onRestarted starts a new round.
            if (showingRestart) {
                RestartSyncDialog(
                    coordinator = coordinator,
                    email = coordinator.signedInEmail.orEmpty(),
                    onRestarted = {
                        showingRestart = false
                        scope.launch { withContext(Dispatchers.IO) { coordinator.runRound(appModel) { fix -> scope.launch { fix() } } } }
                    },
                    onDismiss = { showingRestart = false },
                )
            }
            // The encryption note appears only while sync is off.
            if (!enabled) {
                Text(stringResource(Res.string.sync_encryption_body), color = Theme.inkSoft, fontSize = 13.sp)
            }
            // The message stays until the next click on the row. Disabling sets the off text, a
            // failed enable sets its failure text, and a successful enable clears it.
            message?.let { Text(it.localizedFallback(), color = Theme.inkSoft, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp)) }
        }
    }
}
