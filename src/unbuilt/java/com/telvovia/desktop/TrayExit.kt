package com.telvovia.desktop

import androidx.compose.ui.window.ApplicationScope

/**
 * The tray menu action that fully quits the process by calling Compose's
 * exitApplication.
 */
fun exitItemAction(scope: ApplicationScope): () -> Unit = scope::exitApplication
