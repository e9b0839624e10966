package com.telvovia.desktop.support

/** The alerts panel's choice state. */
data class AlertsPanelState(
    val on: Boolean = false,
    val asked: Boolean = false,
    val denied: Boolean = false,
    val hint: Boolean = false,
    val maybeLaterDone: Boolean = false,
)
