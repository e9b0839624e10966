package com.telvovia.desktop.settings

import androidx.compose.runtime.MutableState
import com.telvovia.desktop.support.ProblemReporting
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the screenshot on IO; appends it only when it is not null. */
private suspend fun MutableState<List<ByteArray>>.addScreenshot(file: File) {
    val bytes = withContext(Dispatchers.IO) { ProblemReporting.screenshot(file) }
    // Assigns a new list rather than mutating the old one, so the state registers a change.
    if (bytes != null) value = value + bytes
}
