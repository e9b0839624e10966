/*
 * Shows a passcode prompt, sends the typed passcode to gate.verify, and turns the Correct,
 * Incorrect or Throttled result into three pieces of remembered state: the passcode text, an
 * optional message and a wait countdown. A LaunchedEffect keyed on the countdown lowers it by one
 * each second until it reaches zero. While the countdown is above zero, the text field and the
 * unlock button are disabled and attempt() returns at once. Messages that mention a wait put
 * formatWait output into localized templates with String.format, and typing in the field clears
 * any message.
 */
package com.telvovia.desktop.lock

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.lock_enter_passcode
import com.telvovia.desktop.generated.resources.lock_locked_title
import com.telvovia.desktop.generated.resources.lock_unlock_button
import com.telvovia.desktop.generated.resources.lock_wait_before_trying_again
import com.telvovia.desktop.generated.resources.lock_wrong_passcode
import com.telvovia.desktop.generated.resources.lock_wrong_passcode_wait
import com.telvovia.desktop.support.AppLockGate
import com.telvovia.desktop.support.LockStore
import java.util.Locale
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource

/**
 * Passcode prompt for a locked app. After a wrong or throttled attempt the input
 * stays disabled while a per-second countdown runs.
 */
@Composable
fun LockGateScreen(gate: AppLockGate) {
    val passcode = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    // Seconds left before another attempt is accepted; zero or below means input is enabled.
    val waitSeconds = remember { mutableStateOf(0L) }
    // These strings are resolved here during composition because attempt() runs from a click
    // handler, outside composition, where the composable stringResource cannot be called.
    val wrongPasscodeWaitTemplate = stringResource(Res.string.lock_wrong_passcode_wait)
    val wrongPasscodeMessage = stringResource(Res.string.lock_wrong_passcode)
    val waitBeforeTryingAgainTemplate = stringResource(Res.string.lock_wait_before_trying_again)

    // The effect is keyed on the countdown, so each decrement restarts it; each run waits one
    // second and lowers the value once, e.g. 3 becomes 2, then 1, then 0 over about three seconds.
    // At zero the effect returns at once.
    LaunchedEffect(waitSeconds.value) {
        if (waitSeconds.value <= 0L) return@LaunchedEffect
        delay(1_000L)
        waitSeconds.value = waitSeconds.value - 1L
    }

    // The guard mirrors the button's enabled condition. Every branch below clears the typed
    // passcode, so a rejected entry must be typed again.
    fun attempt() {
        if (passcode.value.isEmpty() || waitSeconds.value > 0L) return
        when (val r = gate.verify(passcode.value)) {
            // This branch only resets local state; the screen does not navigate anywhere itself.
            LockStore.VerifyResult.Correct -> {
                passcode.value = ""
                message.value = null
            }
            is LockStore.VerifyResult.Incorrect -> {
                passcode.value = ""
                // Setting a positive wait disables input and starts the one-second chain in the
                // LaunchedEffect above.
                waitSeconds.value = r.waitSeconds
                // A zero wait shows the plain wrong-passcode text; a positive wait fills the
                // template, e.g. 90 seconds is shown as "1:30".
                message.value = if (r.waitSeconds > 0) String.format(
                    Locale.getDefault(), wrongPasscodeWaitTemplate,
                    formatWait(r.waitSeconds),
                ) else wrongPasscodeMessage
            }
            is LockStore.VerifyResult.Throttled -> {
                passcode.value = ""
                waitSeconds.value = r.waitSeconds
                // Unlike Incorrect, this branch always uses the wait template, whatever the wait
                // value.
                message.value =
                    String.format(
                        Locale.getDefault(), waitBeforeTryingAgainTemplate,
                        formatWait(r.waitSeconds),
                    )
            }
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Theme.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier =
                Modifier
                    .widthIn(max = 420.dp)
                    .padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(Res.string.lock_locked_title),
                color = Theme.ink,
                fontSize = 24.sp,
                fontFamily = FontFamily.Serif,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Text(
                stringResource(Res.string.lock_enter_passcode),
                color = Theme.inkSoft,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(4.dp))
            OutlinedTextField(
                value = passcode.value,
                onValueChange = { passcode.value = it; message.value = null },
                modifier = Modifier.fillMaxWidth(),
                enabled = waitSeconds.value <= 0L,
                placeholder = { Text("••••") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                colors =
                    OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Theme.ink,
                        unfocusedTextColor = Theme.ink,
                        focusedBorderColor = Theme.accent,
                        unfocusedBorderColor = Theme.hairline,
                    ),
            )
            // The message line is shown only when a result has set a message and it has not been
            // cleared by typing.
            message.value?.let {
                Text(
                    it,
                    color = Theme.inkSoft,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
            Button(
                onClick = { attempt() },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 48.dp),
                enabled = waitSeconds.value <= 0L && passcode.value.isNotEmpty(),
                shape = RoundedCornerShape(12.dp),
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = Theme.accent,
                        contentColor = Theme.onAccent,
                    ),
            ) {
                Text(
                    stringResource(Res.string.lock_unlock_button),
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Values below 60 are shown as seconds, e.g. 45 gives "45s". Larger values are shown as minutes
 * and zero-padded seconds, e.g. 125 gives 2 and 5, shown as "2:05".
 */
private fun formatWait(totalSeconds: Long): String =
    if (totalSeconds < 60) "${totalSeconds}s"
    else {
        val m = totalSeconds / 60
        // The padding keeps two digits for the seconds, so 61 is shown as "1:01" rather than
        // "1:1".
        val s = totalSeconds % 60
        "${m}:${s.toString().padStart(2, '0')}"
    }
