package com.telvovia.desktop

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.review_prompt_not_now
import com.telvovia.desktop.generated.resources.review_prompt_open
import com.telvovia.desktop.generated.resources.update_prompt_install
import com.telvovia.desktop.generated.resources.update_prompt_later
import com.telvovia.desktop.generated.resources.update_prompt_title
import com.telvovia.desktop.support.WebsiteLink
import com.telvovia.desktop.update.UpdateCheckResult
import java.awt.Desktop
import java.net.URI
import org.jetbrains.compose.resources.stringResource

@Composable
private fun updateInstallButton(
    updateAvailable: UpdateCheckResult.UpdateAvailable,
    startInstall: (UpdateCheckResult.UpdateAvailable) -> Unit,
    updatePromptDismissedFor: MutableState<String?>,
) {
    // The click lambda is remembered, keyed on the update and the install callback, so
    // recompositions reuse it until either one changes.
    Button(
        onClick = remember(updateAvailable, startInstall) {
            {
                updateInstallClick(updateAvailable, startInstall, updatePromptDismissedFor)
            }
        },
        colors = ButtonDefaults.buttonColors(
            containerColor = Theme.accent,
            contentColor = Theme.onAccent,
        ),
        content = { Text(stringResource(Res.string.update_prompt_install)) },
    )
}

@Composable
private fun updateLaterButton(
    updateAvailable: UpdateCheckResult.UpdateAvailable,
    updatePromptDismissedFor: MutableState<String?>,
) {
    // Keyed only on updateAvailable, so the lambda is rebuilt only when a different update is
    // offered.
    TextButton(
        onClick = remember(updateAvailable) {
            {
                dismissUpdatePrompt(updateAvailable, updatePromptDismissedFor)
            }
        },
        content = { Text(stringResource(Res.string.update_prompt_later)) },
    )
}

@Composable
private fun updateTitleText(updateAvailable: UpdateCheckResult.UpdateAvailable) {
    // The update's version fills the format argument of the title string.
    Text(stringResource(Res.string.update_prompt_title, updateAvailable.version))
}

@Composable
private fun reviewAppButton(close: () -> Unit) {
    // close() runs before browse, so the prompt closes even when opening the browser fails.
    // Desktop.getDesktop() also throws on platforms without desktop support, and runCatching
    // absorbs that too.
    Button(
        // Failures to open the browser are ignored.
        onClick = remember { { close(); runCatching { Desktop.getDesktop().browse(URI(WebsiteLink.review())) } } },
        colors = ButtonDefaults.buttonColors(containerColor = Theme.accent, contentColor = Theme.onAccent),
        content = { Text(stringResource(Res.string.review_prompt_open)) }
    )
}

@Composable
private fun closeButton(close: () -> Unit) {
    TextButton(onClick = close, content = { Text(stringResource(Res.string.review_prompt_not_now)) })
}
