package com.telvovia.desktop

import androidx.compose.ui.window.ApplicationScope

/** Tray menu action that quits the application. */
fun ApplicationScope.exitApplicationAction(): () -> Unit = this::exitApplication
