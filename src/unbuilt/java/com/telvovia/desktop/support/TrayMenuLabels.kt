package com.telvovia.desktop.support

/**
 * The menu entries, translated.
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
    val sendFeedback: String,
    val lock: String,
    val whatsNew: String,
    val visitWebsite: String,
    val language: String,
    val welcomeGuide: String,
    val quit: String,
)
