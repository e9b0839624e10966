package com.telvovia.desktop.support

/** One row of the tray context menu — a localized action or a divider. */
sealed interface TrayMenuEntry {
    /**
     * Data-class equality includes onClick, so two rows with equal labels differ unless they share
     * the same lambda.
     */
    data class Action(val label: String, val onClick: () -> Unit) : TrayMenuEntry
    data object Separator : TrayMenuEntry
}
