/*
 * Builds the checkout variant of the shared install-link form. The email field is always on, the
 * accessibility prefix is "checkout", and both the form's own send path and the custom button call
 * onSend. The state lives in the passed form, and this composable only supplies callbacks, a label
 * and the button.
 */
package com.telvovia.desktop.checkout

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.checkout_send_email
import com.telvovia.desktop.support.InstallLinkFields
import com.telvovia.desktop.support.InstallLinkForm
import org.jetbrains.compose.resources.stringResource

// Email install-link form for checkout, at most 440dp wide. A trailing "maybe later"
// action is shown only when maybeLaterInside is given.
@Composable
fun CheckoutEmailBlock(
    form: InstallLinkForm,
    onSend: () -> Unit,
    onFocus: () -> Unit,
    maybeLaterInside: (() -> Unit)?,
) {
    // widthIn sets a cap and fillMaxWidth then grows the column up to it. A 600dp parent gives
    // 440dp, and a 300dp parent gives 300dp.
    Column(modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth()) {
        // The send label is resolved here, while the composable is running, and passed down as a
        // plain string.
        val sendEmailLabel = stringResource(Res.string.checkout_send_email)
        // trailingAction is null when maybeLaterInside is null. The send button's label and
        // enabled state come from InstallLinkFields, not from this scope.
        InstallLinkFields(
            form = form,
            onSend = onSend,
            showEmail = true,
            accessibilityPrefix = "checkout",
            textColoredPlaceholder = true,
            trailingAction = maybeLaterInside?.let { later ->
                @Composable {
                    // This text is fixed in the code, unlike the send label, which comes from a
                    // string resource.
                    TextButton(onClick = later) { Text("Maybe later") }
                }
            },
            onEmailFieldFocus = onFocus,
            sendEmailLabel = sendEmailLabel,
            sendButton = { label: String, enabled: Boolean ->
                Button(onClick = onSend, enabled = enabled) { Text(label) }
            },
        )
    }
}
