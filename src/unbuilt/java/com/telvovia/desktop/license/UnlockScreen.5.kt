/*
 * Links this desktop app to a license by showing a code that the user types on their phone. An
 * effect keyed on an attempt counter asks the LicenseClient for a code off the UI thread. It then
 * polls every two seconds until the client reports a link, reports expiry, or the code's lifetime
 * runs out. The shared states working, code and message pick one of three views: a spinner, the
 * code with instructions, or a message with a retry button.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.premium_back
import com.telvovia.desktop.generated.resources.premium_code_expired
import com.telvovia.desktop.generated.resources.premium_something_went_wrong
import com.telvovia.desktop.generated.resources.premium_try_again
import com.telvovia.desktop.generated.resources.premium_unlock_type_code_body
import com.telvovia.desktop.generated.resources.premium_unlock_with_phone_body
import com.telvovia.desktop.generated.resources.premium_unlock_with_your_phone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

/**
 * onLinked runs only after a poll returns Linked, and onBack is wired only to the back button, so
 * the caller decides where each exit leads.
 */
@Composable
private fun LinkFromPhone(
    client: LicenseClient,
    onLinked: () -> Unit,
    onBack: () -> Unit,
) {
    // Start in a working state so the "requesting" spinner shows on first paint.
    var code by remember { mutableStateOf<String?>(null) }
    // Holds either the client's failure text or the expiry text; when it is null, the error view
    // falls back to the generic string.
    var message by remember { mutableStateOf<String?>(null) }
    var working by remember { mutableStateOf(true) }
    // Bumped by the retry button to request a fresh device code.
    var attempt by remember { mutableStateOf(0) }

    // Resolved during composition because stringResource is composable and cannot be called inside
    // the effect's coroutine.
    val codeExpiredMessage = stringResource(Res.string.premium_code_expired)

    // Changing attempt cancels any running effect and launches a new one, so each retry requests a
    // new code from a clean state.
    LaunchedEffect(attempt) {
        // Resetting all three states first makes a retry show the spinner instead of the old code
        // or message.
        working = true
        message = null
        code = null

        // Runs on the IO dispatcher so a blocking client call does not hold the UI thread.
        val started = withContext(Dispatchers.IO) { client.startFromPhone() }
        when (started) {
            is LicenseClient.StartResult.Ready -> {
                code = started.code
                working = false
                // The deadline uses the monotonic nanoTime, so changes to the wall clock do not
                // matter; the L suffix makes the product a Long, and 600 seconds gives
                // 600_000_000_000 ns.
                val expiresAt = System.nanoTime() + started.expiresInSeconds * 1_000_000_000L
                var linked = false
                while (System.nanoTime() < expiresAt) {
                    // The delay comes after the deadline check, so the last poll can land up to
                    // two seconds past expiry.
                    delay(2_000L)
                    val result = withContext(Dispatchers.IO) { client.pollFromPhone(started) }
                    // Any result other than Linked or Expired keeps the loop polling.
                    if (result == LicenseClient.PollResult.Linked) {
                        linked = true
                        break
                    }
                    if (result == LicenseClient.PollResult.Expired) break
                }
                // A client Expired result and the local deadline both end here with the same
                // message, and clearing code sends the layout to the retry view.
                if (linked) onLinked() else {
                    message = codeExpiredMessage
                    code = null
                }
            }
            is LicenseClient.StartResult.Failed -> {
                // Setting working to false while code stays null sends the layout to the error
                // branch with the client's message.
                working = false
                message = started.message
            }
        }
    }

    Box(Modifier.fillMaxSize().background(Theme.background), contentAlignment = Alignment.Center) {
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .widthIn(max = 520.dp)
                .padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(Res.string.premium_unlock_with_your_phone),
                color = Theme.ink, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Serif,
            )
            Text(
                stringResource(Res.string.premium_unlock_with_phone_body),
                color = Theme.inkSoft, fontSize = 15.sp, textAlign = TextAlign.Center,
            )
            // Order matters: working is checked first, so a stale code never shows during a new
            // request.
            when {
                working -> CircularProgressIndicator(color = Theme.accent)
                code != null -> {
                    Box(
                        Modifier.clip(RoundedCornerShape(12.dp))
                            .background(Theme.surface)
                            .padding(horizontal = 28.dp, vertical = 18.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The delegated property cannot be smart-cast, so !! is used here; the
                        // branch condition was checked in the same composition.
                        Text(code!!, color = Theme.ink, fontSize = 34.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
                    }
                    Text(
                        stringResource(Res.string.premium_unlock_type_code_body),
                        color = Theme.inkSoft, fontSize = 14.sp, textAlign = TextAlign.Center,
                    )
                }
                else -> {
                    Text(
                        message ?: stringResource(Res.string.premium_something_went_wrong),
                        color = Theme.inkSoft, fontSize = 15.sp, textAlign = TextAlign.Center,
                    )
                    // Incrementing attempt is the only way to restart the request-and-poll effect.
                    Button(
                        onClick = { attempt++ },
                        colors = ButtonDefaults.buttonColors(containerColor = Theme.accent, contentColor = Theme.onAccent),
                        modifier = Modifier.defaultMinSize(minHeight = 44.dp),
                    ) { Text(stringResource(Res.string.premium_try_again)) }
                }
            }
            // Adds 4.dp of extra gap on top of the column's 14.dp spacing.
            Box(Modifier.height(4.dp))
            // Shown in every state, and leaving this screen also cancels the polling effect.
            TextButton(onClick = onBack, modifier = Modifier.defaultMinSize(minHeight = 44.dp)) {
                Text(stringResource(Res.string.premium_back), color = Theme.inkSoft)
            }
        }
    }
}
