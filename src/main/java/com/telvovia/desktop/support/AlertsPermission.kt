/*
 * Defines the status and ask contract and picks an implementation from os.name: Windows when its
 * lowercase form contains "win", macOS when it starts with "Mac", otherwise NoAlertsPermission.
 */
package com.telvovia.desktop.support

/** Asks the system whether alerts may be shown and reports what comes back. */
interface AlertsPermission {
    /** The current decision, without asking the user anything. */
    fun status(): AlertsAccess

    /** Asks for permission and reports the result. */
    fun ask(): AlertsAccess

    companion object {
        fun forThisComputer(): AlertsPermission = when {
            System.getProperty("os.name").orEmpty().lowercase().contains("win") ->
                WindowsAlertsPermission(helper = DesktopPush.windowsHelper())

            System.getProperty("os.name").orEmpty().startsWith("Mac") ->
                MacAlertsPermission(helper = DesktopPush.macHelper())

            else -> NoAlertsPermission
        }
    }
}
