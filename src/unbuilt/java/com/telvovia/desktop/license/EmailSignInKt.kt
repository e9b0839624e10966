/*
 * Renders a two-step email sign-in form: the user requests a code for an address, then enters a
 * six-digit code to sign in. Local state decides the step, since a non-null sentTo switches the
 * view from the address field to the code field. Both network calls run in IO-context coroutines
 * and set busy around the call, so the active button stays disabled while a request is in flight.
 * Failures and offline results appear as inline text, and only a successful sign-in reaches
 * onSignedIn.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.email_sign_in_action
import com.telvovia.desktop.generated.resources.email_sign_in_back
import com.telvovia.desktop.generated.resources.email_sign_in_code_placeholder
import com.telvovia.desktop.generated.resources.email_sign_in_code_sent
import com.telvovia.desktop.generated.resources.email_sign_in_placeholder
import com.telvovia.desktop.generated.resources.email_sign_in_send_code
import com.telvovia.desktop.generated.resources.premium_offline
import com.telvovia.desktop.support.localizedFallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

/**
 * 邮箱签入。两步：①填邮箱→要验证码；②填 6 位验证码→签入。
 * 网络在 IO 线程跑；过程提示内联展示；成功回调 [onSignedIn]（含是否已有权益）。
 */
@Composable
fun EmailSignIn(account: AccountClient, onSignedIn: (hasPremium: Boolean) -> Unit) {
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var sentTo by remember { mutableStateOf<String?>(null) }   // 已发码的邮箱；非空即进入第二步
    // busy disables both primary buttons during a call; message holds the inline text and is
    // cleared on every edit or action.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Resolved during composition because stringResource cannot be called inside the coroutine
    // that later needs it.
    val offlineMsg = stringResource(Res.string.premium_offline)

    Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
        if (sentTo == null) {
            Field(value = email, onChange = { email = it; message = null }, placeholder = stringResource(Res.string.email_sign_in_placeholder))
            val validEmail = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(email.trim())
            PrimaryButton(
                label = stringResource(Res.string.email_sign_in_send_code), enabled = !busy && validEmail,
                onClick = {
                    val addr = email.trim(); busy = true; message = null
                    scope.launch {
                        // A null result means the code was sent; any non-null value is treated as
                        // a message to show.
                        val e = withContext(Dispatchers.IO) { account.requestCode(addr) }
                        // Cleared before branching, so the button re-enables on both success and
                        // failure.
                        busy = false
                        // Any previous code is cleared, so it cannot carry over to the new
                        // address.
                        if (e == null) { sentTo = addr; code = "" } else message = e
                    }
                },
            )
        } else {
            // In this branch sentTo is non-null, and it shows the trimmed address the code went
            // to.
            Text(stringResource(Res.string.email_sign_in_code_sent, sentTo!!), color = Theme.inkSoft, fontSize = 14.sp)
            Field(
                value = code, onChange = { code = it.filter(Char::isDigit).take(6); message = null },
                placeholder = stringResource(Res.string.email_sign_in_code_placeholder),
            )
            PrimaryButton(
                label = stringResource(Res.string.email_sign_in_action), enabled = !busy && code.length == 6,
                onClick = {
                    val addr = sentTo!!; busy = true; message = null
                    scope.launch {
                        val r = withContext(Dispatchers.IO) { account.signIn(addr, code) }
                        busy = false
                        // The when covers SignedIn, Refused and Offline; only SignedIn leaves this
                        // form, through the callback.
                        when (r) {
                            is AccountClient.SignInResult.SignedIn -> onSignedIn(r.hasAccess)
                            is AccountClient.SignInResult.Refused -> message = r.message
                            AccountClient.SignInResult.Offline -> message = offlineMsg
                        }
                    }
                },
            )
            // Returns to step one with the typed email kept, and requesting again clears the code.
            TextButton(onClick = { sentTo = null; message = null }, modifier = Modifier.defaultMinSize(minHeight = 44.dp)) {
                Text(stringResource(Res.string.email_sign_in_back))
            }
        }
        // Shown under either step and passed through localizedFallback before display.
        message?.let { Text(localizedFallback(it), color = Theme.inkSoft, fontSize = 14.sp) }
    }
}

/**
 * Single-line, full-width outlined text field with theme colours, shared by the email and code
 * inputs.
 */
@Composable
private fun Field(value: String, onChange: (String) -> Unit, placeholder: String) {
    OutlinedTextField(
        value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder) }, singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Theme.ink, unfocusedTextColor = Theme.ink,
            focusedBorderColor = Theme.accent, unfocusedBorderColor = Theme.hairline,
        ),
    )
}

/**
 * Full-width accent-coloured button with a minimum height of 44dp, used for both the send and
 * sign-in actions.
 */
@Composable
private fun PrimaryButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick, modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp), enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = Theme.accent, contentColor = Theme.onAccent),
    ) { Text(label) }
}
