/*
 * Holds the observable state of the install-link email form and submits it. The entered address is
 * checked through InstallLinkClient, and the request runs in a coroutine on the caller's scope.
 * `sending` blocks a second submit while one is in flight. The result then sets `sent` or
 * `failed`, and a success outside Settings is also recorded as continued setup.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.fr_devices_fine_print
import com.telvovia.desktop.generated.resources.fr_devices_thanks
import com.telvovia.desktop.generated.resources.fr_email_address
import com.telvovia.desktop.generated.resources.fr_message_not_sent
import com.telvovia.desktop.generated.resources.fr_send
import com.telvovia.desktop.generated.resources.fr_send_again
import com.telvovia.desktop.generated.resources.fr_sent
import kotlin.comparisons.maxOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * An email form for sending an install link: the address field, its
 * validation, an in-flight guard, and the sent/failed states.
 */
class InstallLinkForm {
    var email by mutableStateOf("")
    var sent by mutableStateOf(false)
    var sending by mutableStateOf(false)
    var failed by mutableStateOf(false)

    /**
     * Recomputed on every read from the current `email`, so it is never stale after an edit.
     */
    val valid: Boolean
        get() = InstallLinkClient.isValidEmail(email)

    /**
     * True once the person has typed or submitted an address.
     */
    val typed: Boolean
        get() = email.isNotBlank() || sent

    /**
     * Submit. `source` tags the request (for example "settings").
     */
    fun send(scope: CoroutineScope, source: String) {
        // An invalid address or a request already in flight makes this a silent no-op, so repeated
        // clicks send once.
        if (!valid || sending) return
        sending = true
        scope.launch {
            val ok = InstallLinkClient.send(email, source)
            // Cleared before the outcome flags so the guard reopens whatever the result; a later
            // success sets `failed` back to false.
            sending = false
            failed = !ok
            if (ok) {
                sent = true
                // Outside Settings, a successful send also counts as continuing setup.
                if (source != "settings") InstallLinkStats.continued("setup")
            }
        }
    }
}

/*
 * Renders an email entry form with a send button, sized one of two ways: settings style uses fixed
 * dp/sp values, otherwise sizes are scaled through pt()/ptSp(). The shared InstallLinkForm is both
 * input and output: edits go through installLinkFieldsEmailChanged, and its email, sent, valid and
 * sending flags decide what is shown. The caller draws the button itself through sendButton and
 * only gets back its label and enabled flag. Status states can go above the button, or below it
 * after any optional belowButton content.
 */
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
        Box(Modifier.fillMaxWidth().heightIn(min = emailHeight).onFocusChanged { if (it.hasFocus) onEmailFocus?.invoke() }) {
            PanelTextField(
                value = form.email,
                onValueChange = { installLinkFieldsEmailChanged(form, it) },
                placeholder = stringResource(Res.string.fr_email_address),
                onDone = onSend,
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

/** A point of the first-run layout; on the desktop one point is one dp. */
private fun Float.pt(): Dp = dp

/** A point-sized font size; one point is one sp. */
private fun Float.ptSp(): TextUnit = sp

/** An edit of the address: a new address clears the last failure. */
private fun installLinkFieldsEmailChanged(form: InstallLinkForm, email: String) {
    form.email = email
    form.failed = false
}

/** The outcome under the field: thanks once sent, or the retry hint after a failed send. */
@Composable
private fun installLinkFieldsStates(settingsStyle: Boolean, form: InstallLinkForm) {
    val text = when {
        form.sent -> stringResource(Res.string.fr_devices_thanks)
        form.failed -> stringResource(Res.string.fr_message_not_sent)
        else -> return
    }
    Text(
        text,
        modifier = Modifier.fillMaxWidth(),
        color = if (form.failed) Theme.inkSoftOnSage else Theme.accent,
        fontSize = if (settingsStyle) 13.sp else 13f.ptSp(),
        textAlign = TextAlign.Center,
    )
}

// Records once per composition that the install link was shown from the given source.
@Composable
fun InstallLinkShownEffect(source: String) {
    // The Unit key never changes, so recomposition doesn't repeat the report; only re-entering
    // composition does.
    LaunchedEffect(Unit) {
        InstallLinkStats.shown(source)
    }
}

// Replaces the "%1$s" placeholder in the template with the app name drawn in the accent color.
@Composable
fun accentedAppName(
    template: String,
): AnnotatedString {
    val accent = Theme.accent
    // The template must contain the placeholder, and only its first occurrence is replaced.
    val brandIndex = template.indexOf("%1\$s")
    val before = template.substring(0, brandIndex)
    val after = template.substring(brandIndex + "%1\$s".length)
    return buildAnnotatedString {
        append(before)
        withStyle(SpanStyle(color = accent)) { append("Keep the Diff") }
        append(after)
    }
}
