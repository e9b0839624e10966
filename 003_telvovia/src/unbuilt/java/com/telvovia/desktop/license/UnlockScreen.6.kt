/*
 * Shows the screen for unlocking premium with a phone: it asks LicenseClient for a link code,
 * shows the code, and polls until the phone links it or the code runs out. One LaunchedEffect does
 * the network work, and the render reads its results from four remembered states. The spinner
 * shows first, then the code, and otherwise a message with a retry button. Retry changes the
 * effect's key, and that starts the whole flow again. Back to plans is shown in every state.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.premium_back_to_plans
import com.telvovia.desktop.generated.resources.premium_code_expired
import com.telvovia.desktop.generated.resources.premium_something_went_wrong
import com.telvovia.desktop.generated.resources.premium_try_again
import com.telvovia.desktop.generated.resources.premium_unlock_with_phone_body
import com.telvovia.desktop.generated.resources.premium_unlock_with_your_phone
import com.telvovia.desktop.support.tracked
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

// Starts a phone link, shows its code and polls every two seconds until it is
// linked or the code expires. Each retry bumps `attempt` to restart the flow.
@Composable
private fun LinkFromPhone(client: LicenseClient, onLinked: () -> Unit, onBack: () -> Unit) {
    // Non-null only while a live code should be displayed; it is cleared on any expiry so the
    // render falls through to the message branch.
    var code by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Starts true so the first frame shows the spinner before the effect has run.
    var working by remember { mutableStateOf(true) }
    // Key of the LaunchedEffect below; changing it cancels any running coroutine and launches a
    // fresh one.
    var attempt by remember { mutableStateOf(0) }
    // Resolved here because stringResource is composable and cannot be called from inside the
    // coroutine.
    val codeExpiredMessage = stringResource(Res.string.premium_code_expired)
    LaunchedEffect(attempt) {
        // Resets all three states so a retry goes back to the spinner without a stale code or
        // message.
        working = true
        message = null
        code = null
        // The blocking call runs on the IO dispatcher, and the coroutine resumes afterwards to
        // update state.
        val started = withContext(Dispatchers.IO) { client.startLink() }
        when (started) {
            is LicenseClient.StartResult.Failed -> {
                // With working false and code still null, the render shows this failure message
                // and the Try again button.
                working = false
                message = started.message
                return@LaunchedEffect
            }
            is LicenseClient.StartResult.Ready -> {
                code = started.code
                working = false
                // Converts seconds to nanoseconds, so expiresInSeconds of 300 gives a deadline
                // 300,000,000,000 ns ahead, which allows roughly 150 polls at two-second spacing.
                val deadline = System.nanoTime() + started.expiresInSeconds * 1_000_000_000L
                // System.nanoTime is monotonic, so changes to the wall clock cannot stretch or cut
                // the window.
                while (System.nanoTime() < deadline) {
                    // Waits before each poll, so the first check comes two seconds after the code
                    // appears.
                    delay(2_000)
                    val result = withContext(Dispatchers.IO) { client.pollLink(started.code) }
                    // Only Linked and Expired end the loop; any other result polls again until the
                    // deadline.
                    when (result) {
                        LicenseClient.PollResult.Linked -> {
                            // Control passes to the caller, and the return stops any further
                            // polling.
                            onLinked()
                            return@LaunchedEffect
                        }
                        LicenseClient.PollResult.Expired -> {
                            message = codeExpiredMessage
                            code = null
                            return@LaunchedEffect
                        }
                        else -> Unit // keep polling
                    }
                }
                // The local deadline passed without the server reporting expiry, and the screen
                // shows it the same way.
                message = codeExpiredMessage
                code = null
            }
        }
    }

    Box(Modifier.fillMaxSize().background(Theme.background), contentAlignment = Alignment.Center) {
        Column(
            modifier =
                Modifier.verticalScroll(rememberScrollState()).widthIn(max = 520.dp).padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(Res.string.premium_unlock_with_your_phone),
                color = Theme.ink,
                fontSize = 26.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Serif,
            )
            Text(
                text = stringResource(Res.string.premium_unlock_with_phone_body),
                color = Theme.inkSoft,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
            // Order matters: the spinner wins over a code, and a code wins over the message.
            when {
                working -> CircularProgressIndicator(color = Theme.accent)
                // The non-null assertion is needed because a delegated var cannot be smart-cast
                // after the null check.
                code != null -> PhoneCodeBlock(code!!)
                else -> {
                    // Falls back to generic text when no message was set.
                    Text(
                        text = message ?: stringResource(Res.string.premium_something_went_wrong),
                        color = Theme.inkSoft,
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                    )
                    // Incrementing attempt is all a retry needs, since the effect is keyed on it.
                    val onTry = tracked("upgrade", "try_again") { attempt++ }
                    Button(
                        onClick = onTry,
                        modifier = Modifier.defaultMinSize(minHeight = 44.dp),
                        colors =
                            ButtonDefaults.buttonColors(
                                containerColor = Theme.accent,
                                contentColor = Theme.onAccent,
                            ),
                    ) {
                        Text(stringResource(Res.string.premium_try_again))
                    }
                }
            }
            // Adds 4 dp on top of the column's 14 dp spacing before the back link.
            Box(Modifier.height(4.dp))
            val onBackClick = tracked("upgrade", "back_to_plans", onClick = onBack)
            TextButton(
                onClick = onBackClick,
                modifier = Modifier.defaultMinSize(minHeight = 44.dp),
            ) { Text(stringResource(Res.string.premium_back_to_plans), color = Theme.inkSoft) }
        }
    }
}
