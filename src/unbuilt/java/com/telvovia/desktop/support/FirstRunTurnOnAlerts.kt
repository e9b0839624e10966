/*
 * Computes the enabled alerts state off the caller's thread, then shows that state on the model.
 */
package com.telvovia.desktop.support

internal suspend fun firstRunTurnOnAlerts(
    before: AlertsPanelState,
    permission: AlertsPermission,
    model: FirstRunModel,
) {
    firstRunFlowShow(model, firstRunEnableResult(before, permission))
}
