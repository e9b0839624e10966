/*
 * Renders an email entry form with a send button, sized one of two ways: settings style uses fixed
 * dp/sp values, otherwise sizes are scaled through pt()/ptSp(). The shared InstallLinkForm is both
 * input and output: edits go through installLinkFieldsEmailChanged, and its email, sent, valid and
 * sending flags decide what is shown. The caller draws the button itself through sendButton and
 * only gets back its label and enabled flag. Status states can go above the button, or below it
 * after any optional belowButton content.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.fr_devices_fine_print
import com.telvovia.desktop.generated.resources.fr_email_address
import com.telvovia.desktop.generated.resources.fr_send
import com.telvovia.desktop.generated.resources.fr_send_again
import com.telvovia.desktop.generated.resources.fr_sent
import kotlin.comparisons.maxOf
import org.jetbrains.compose.resources.stringResource

/**
 * The default onEmailFocus is remembered per statsSource, so the same lambda is kept across
 * recompositions until statsSource changes.
 */
@Composable
fun InstallLinkFields(
    form: InstallLinkForm,
    onSend: () -> Unit,
    settingsStyle: Boolean,
    statsSource: String,
    /** When true, the states render above the send button instead of below it. */
    statesAboveButton: Boolean = false,
    belowButton: (@Composable () -> Unit)? = null,
    onEmailFocus: (() -> Unit)? = remember(statsSource) { { InstallLinkStats.emailFocus(statsSource) } },
    sendLabel: String? = null,
    sendButton: @Composable (label: String, enabled: Boolean) -> Unit,
) {
    val gap = if (settingsStyle) 10.dp else 10f.pt()
    val emailFontSp = if (settingsStyle) 16.sp else 16f.ptSp()
    // In point mode the field is never shorter than 44.dp; if 50f.pt() works out smaller, 44.dp is
    // used instead.
    val emailHeight = if (settingsStyle) 56.dp else maxOf(50f.pt(), 44.dp)
    // The states call is wrapped in a lambda so it can be placed in either of two spots below
    // without duplicating its arguments.
    val renderStates = @Composable {
        installLinkFieldsStates(settingsStyle, form)
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The Box lets the sent badge overlap the end of the text field rather than take its own
        // row.
        Box(Modifier.fillMaxWidth()) {
            PanelTextField(
                value = form.email,
                onValueChange = { installLinkFieldsEmailChanged(form, it) },
                placeholder = stringResource(Res.string.fr_email_address),
                imeAction = ImeAction.Send,
                onSubmit = onSend,
                fontSizesp = emailFontSp,
                heightDp = emailHeight,
                leadingPad = true,
                onFocusGained = onEmailFocus,
            )
            // The background comes before the inner padding, so the tinted rounded shape covers
            // the padding; the earlier end padding keeps the badge 14.dp in from the field's edge.
            if (form.sent) Text(
                stringResource(Res.string.fr_sent),
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 14.dp)
                    .background(
                        Theme.sage,
                        RoundedCornerShape(if (settingsStyle) 8.dp else 8f.pt()),
                    )
                    .padding(
                        horizontal = if (settingsStyle) 9.dp else 9f.pt(),
                        vertical = if (settingsStyle) 3.dp else 3f.pt(),
                    ),
                color = Theme.accent,
                fontSize = if (settingsStyle) 12.sp else 12f.ptSp(),
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(gap))
        if (statesAboveButton) {
            renderStates()
            Spacer(Modifier.height(gap))
        }
        // A custom label only applies until the link has been sent.
        val sendResolved = sendLabel?.takeIf { !form.sent }
            ?: stringResource(if (form.sent) Res.string.fr_send_again else Res.string.fr_send)
        // The button stays disabled while a send is in progress, which blocks repeated submits
        // until sending clears.
        sendButton(sendResolved, form.valid && !form.sending)
        Spacer(Modifier.height(gap))
        // belowButton adds its trailing gap only when present, so an absent slot leaves no extra
        // space.
        belowButton?.let {
            it()
            Spacer(Modifier.height(gap))
        }
        // In the default layout the states come after the belowButton content, not directly under
        // the button.
        if (!statesAboveButton) renderStates()
        Spacer(Modifier.height(if (settingsStyle) 12.dp else 6f.pt()))
        Text(
            stringResource(Res.string.fr_devices_fine_print),
            modifier = Modifier.fillMaxWidth(),
            color = Theme.inkSoftOnSage,
            fontSize = if (settingsStyle) 12.5.sp else 13f.ptSp(),
            textAlign = TextAlign.Center,
            lineHeight = if (settingsStyle) 17.sp else 17.55f.ptSp(),
        )
    }
}
