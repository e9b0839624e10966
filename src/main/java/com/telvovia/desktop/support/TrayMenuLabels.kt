package com.telvovia.desktop.support

/**
 * The already-translated labels for every user-visible [TrayMenu] item. Decouples the pure
 * [TrayMenu.items] builder from the Compose runtime so it stays trivially testable and reusable.
 */
data class TrayMenuLabels(
    val upgradeToPlus: String,
    val logADiff: String,
    val openApp: String,
    val hideWidget: String,
    val showWidget: String,
    val sync: String,
    val rate: String,
    val share: String,
    val lock: String,
    val whatsNew: String,
    val visitWebsite: String,
    val language: String,
    val welcomeGuide: String,
    val reportBug: String,
    val requestFeature: String,
    val quit: String,
)
