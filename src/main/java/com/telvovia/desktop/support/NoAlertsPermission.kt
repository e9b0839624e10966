/*
 * Answers every status check and every permission request with NO_SYSTEM_SETTING, without
 * consulting any system setting.
 */
package com.telvovia.desktop.support

/** Stand-in that reports there is no system notification setting to check or request. */
object NoAlertsPermission : AlertsPermission {
    override fun status() = AlertsAccess.NO_SYSTEM_SETTING
    override fun ask() = AlertsAccess.NO_SYSTEM_SETTING
}
