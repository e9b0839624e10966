/*
 * Possible answers about whether the system lets alerts be shown.
 */
package com.telvovia.desktop.support

enum class AlertsAccess {
    NOT_ASKED,
    ALLOWED,
    TURNED_OFF,
    NO_SYSTEM_SETTING,
}
