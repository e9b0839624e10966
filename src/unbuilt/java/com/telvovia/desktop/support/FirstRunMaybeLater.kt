/*
 * Applies the maybe-later rule off-thread, shows the resulting panel state on the model, then
 * calls next only when the result says to advance.
 */
package com.telvovia.desktop.support

internal suspend fun firstRunMaybeLater(
    next: () -> Unit,
    before: AlertsPanelState,
    permission: AlertsPermission,
    model: FirstRunModel,
) {
    val result = firstRunMaybeLaterResult(before, permission)
    firstRunFlowShow(model, result.state)
    if (result.advance) next()
}
