/*
 * Computes new alerts panel states for the enable and maybe-later actions, querying an
 * AlertsPermission and prompting the user only while the system status is still NOT_ASKED. Each
 * action returns a copy, and apply folds an access answer into on and denied, leaving NOT_ASKED
 * unchanged.
 */
package com.telvovia.desktop.support

object AlertsPanelRules {
    fun enable(state: AlertsPanelState, permission: AlertsPermission): AlertsPanelState {
        // Once denied, enable only shows the hint and never queries the system.
        if (state.denied) return state.copy(hint = true)
        val status = permission.status()
        if (status == AlertsAccess.TURNED_OFF) return state.copy(hint = true, denied = true, asked = true)
        // An already decided status is applied without prompting, so ALLOWED gives asked and on.
        return state.copy(asked = true).apply(if (status == AlertsAccess.NOT_ASKED) permission.ask() else status)
    }

    fun maybeLater(
        state: AlertsPanelState,
        permission: AlertsPermission,
    ): MaybeLaterResult {
        // Already asked or dismissed: collapse with the state unchanged.
        if (state.asked || state.maybeLaterDone) return MaybeLaterResult(state, advance = true)
        if (permission.status() != AlertsAccess.NOT_ASKED) return MaybeLaterResult(state.copy(maybeLaterDone = true), advance = true)
        // Prompts here and leaves the panel expanded.
        return MaybeLaterResult(
            state.copy(asked = true, maybeLaterDone = true).apply(permission.ask()),
            advance = false,
        )
    }

    private fun AlertsPanelState.apply(access: AlertsAccess): AlertsPanelState = when (access) {
        AlertsAccess.ALLOWED, AlertsAccess.NO_SYSTEM_SETTING -> copy(on = true)
        AlertsAccess.TURNED_OFF -> copy(denied = true, on = false)
        AlertsAccess.NOT_ASKED -> this
    }
}
