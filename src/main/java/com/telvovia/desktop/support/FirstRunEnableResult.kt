/*
 * Computes the panel state after enabling alerts by running AlertsPanelRules.enable on the IO
 * dispatcher, off the caller's thread.
 */
package com.telvovia.desktop.support

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun firstRunEnableResult(
    before: AlertsPanelState,
    permission: AlertsPermission,
): AlertsPanelState = withContext(Dispatchers.IO) {
    AlertsPanelRules.enable(before, permission)
}
