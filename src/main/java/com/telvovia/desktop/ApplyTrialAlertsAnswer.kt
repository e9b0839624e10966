/*
 * Asks the alerts-panel rules on the IO dispatcher to enable alerts from the switch's current
 * value, then acts on the result back on the caller's context.
 */
package com.telvovia.desktop

import androidx.compose.runtime.MutableState
import com.telvovia.desktop.license.TrialAlertsHint
import com.telvovia.desktop.support.AlertsPanelRules
import com.telvovia.desktop.support.AlertsPanelState
import com.telvovia.desktop.support.AlertsPermission
import com.telvovia.desktop.support.TrialStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns trial alerts on through the shared alerts-panel rules; a denied
 * or hinted answer shows the trial alerts hint instead.
 */
internal suspend fun applyTrialAlertsAnswer(
    trialStore: TrialStore,
    trialAlertsPermission: AlertsPermission,
    trialAlertsOn: MutableState<Boolean>,
) {
    val answered = withContext(Dispatchers.IO) {
        AlertsPanelRules.enable(
            AlertsPanelState(trialAlertsOn.value),
            trialAlertsPermission,
        )
    }
    // When on is set, the trial store is written and then the switch flips. When on is not set but
    // denied or hint is, only the global hint flag rises. When none of the three is set, nothing
    // changes.
    if (answered.on) {
        trialStore.trialAlertsOn = true
        trialAlertsOn.value = true
    } else if (answered.denied || answered.hint) {
        TrialAlertsHint.show = true
    }
}
