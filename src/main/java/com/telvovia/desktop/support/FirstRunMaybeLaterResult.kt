/*
 * Runs AlertsPanelRules.maybeLater on the IO dispatcher and returns its result, keeping that work
 * off the caller's thread.
 */
package com.telvovia.desktop.support

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun firstRunMaybeLaterResult(
    before: AlertsPanelState,
    permission: AlertsPermission,
): MaybeLaterResult = withContext(Dispatchers.IO) {
    AlertsPanelRules.maybeLater(before, permission)
}
