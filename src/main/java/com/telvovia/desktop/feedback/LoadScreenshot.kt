/*
 * Loads a chosen image into dialog state, running the file work on the IO dispatcher and writing
 * both holders back on the caller's dispatcher.
 */
package com.telvovia.desktop.feedback

import androidx.compose.runtime.MutableState
import com.telvovia.desktop.support.FeedbackClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Reads an image file off the calling dispatcher and stores it as a prepared
 * screenshot, or marks it rejected when no bytes come back.
 */
suspend fun loadScreenshot(
    file: File,
    screenshot: MutableState<ByteArray?>,
    screenshotRejected: MutableState<Boolean>
) {
    val bytes = withContext(Dispatchers.IO) { FeedbackClient.prepareScreenshot(file) }
    // A null result also clears any earlier screenshot.
    screenshot.value = bytes
    screenshotRejected.value = bytes == null
}
