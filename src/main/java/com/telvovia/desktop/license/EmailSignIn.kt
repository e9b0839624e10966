/*
 * Two-step email sign-in form: the user enters an address and requests a one-time code, then
 * enters a six-digit code to sign in. All state lives in remembered values inside EmailSignIn, and
 * whether sentTo is null decides which step renders. Network calls run on Dispatchers.IO from a
 * composition-scoped coroutine, and busy disables the buttons meanwhile. Field, PrimaryButton and
 * EmailSignInCodeNotice are the shared styled pieces both steps use.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import com.telvovia.desktop.support.tracked
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

/**
 * Reports the outcome only through callbacks: onSignedIn with the access flag, or onPending;
 * errors stay inside the form as a message.
 */
@Composable
fun EmailSignIn(
    account: AccountClient,
    onPending: () -> Unit = {},
    onSignedIn: (hasAccess: Boolean) -> Unit,
) {
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // Address the code was sent to; while non-null, the code step shows and signIn uses this
    // value, not the email field.
    val sentTo = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Error text under the form; every edit and every new attempt clears it first.
    val message = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Resolve on the composition thread, reused as the fallback below.
    val offlineError = stringResource(Res.string.premium_offline)

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        val target = sentTo.value
        if (target == null) {
            Field(
                value = email.value,
                onChange = { email.value = it; message.value = null },
                placeholder = stringResource(Res.string.email_sign_in_placeholder),
            )
            PrimaryButton(
                button = "send_code",
                label = stringResource(Res.string.email_sign_in_send_code),
                enabled = !busy.value && email.value.trim().matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")),
                onClick = {
                    val address = email.value.trim()
                    busy.value = true
                    message.value = null
                    scope.launch {
                        // requestCode returns null on success, otherwise an error string; address
                        // was trimmed before launch, so the coroutine uses the value from the
                        // click.
                        val error = withContext(Dispatchers.IO) { account.requestCode(address) }
                        busy.value = false
                        if (error == null) {
                            sentTo.value = address
                            // Clears digits left from an earlier attempt so the verify button
                            // starts disabled.
                            code.value = ""
                        } else {
                            message.value = error
                        }
                    }
                },
            )
        } else {
            EmailSignInCodeNotice(target)
            // Input keeps digits only and caps at six, so pasting "12-34 567" yields "123456";
            // verify enables at exactly six.
            Field(
                value = code.value,
                onChange = { code.value = it.filter(Char::isDigit).take(6); message.value = null },
                placeholder = stringResource(Res.string.email_sign_in_code_placeholder),
            )
            PrimaryButton(
                button = "verify_email",
                label = stringResource(Res.string.email_sign_in_action),
                enabled = !busy.value && code.value.length == 6,
                onClick = {
                    busy.value = true
                    message.value = null
                    scope.launch {
                        val result = withContext(Dispatchers.IO) {
                            account.signIn(target, code.value)
                        }
                        busy.value = false
                        // Exhaustive over the SignInResult variants; Offline is matched by
                        // equality, and the others carry data.
                        when (result) {
                            is AccountClient.SignInResult.SignedIn -> onSignedIn(result.hasAccess)
                            is AccountClient.SignInResult.Refused -> message.value = result.message
                            is AccountClient.SignInResult.Pending -> onPending()
                            AccountClient.SignInResult.Offline -> message.value = offlineError
                        }
                    }
                },
            )
            // Going back clears sentTo and the message but keeps the typed email; the stale code
            // is reset on the next successful send.
            TextButton(
                onClick = tracked("account", "use_other_email") {
                    sentTo.value = null
                    message.value = null
                },
                modifier = Modifier.defaultMinSize(minHeight = 44.dp),
            ) {
                Text(stringResource(Res.string.email_sign_in_back))
            }
        }

        // Both server errors and the offline text pass through localizedFallback before display.
        message.value?.let { error ->
            Text(error.localizedFallback(), color = Theme.inkSoft, fontSize = 14.sp)
        }
    }
}

/**
 * Single-line outlined input with theme colors; the caller owns the value and filtering.
 */
@Composable
private fun Field(value: String, onChange: (String) -> Unit, placeholder: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        placeholder = { Text(placeholder) },
        modifier = Modifier.fillMaxWidth(),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Theme.ink,
            unfocusedTextColor = Theme.ink,
            focusedBorderColor = Theme.accent,
            unfocusedBorderColor = Theme.hairline,
        ),
    )
}

/**
 * Wraps every click in tracked under the "account" category with the given button name before
 * running onClick.
 */
@Composable
private fun PrimaryButton(button: String, label: String, enabled: Boolean, onClick: () -> Unit) {
    // Standard 44 dp minimum touch target.
    Button(
        onClick = tracked("account", button) { onClick() },
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Theme.accent, contentColor = Theme.onAccent),
    ) {
        Text(label)
    }
}

/**
 * Fills the address into the code-sent string; internal so other screens in the module can show
 * the same notice.
 */
@Composable
internal fun EmailSignInCodeNotice(address: String) {
    Text(
        stringResource(Res.string.email_sign_in_code_sent, address),
        color = Theme.inkSoft,
        fontSize = 14.sp,
    )
}
