/*
 * Renders the account-attach step of checkout as one full-screen composable whose only own state
 * is the scroll position. The state value picks between a success view and an offer view, and
 * every user action goes out through the callbacks. The busy flag gates only the attach action. An
 * error line appears only in the FAILED state, and it shows the caller's failure text or a
 * localized message built from the paid e-mail.
 */
package com.telvovia.desktop.checkout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.isDark
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.checkout_attach_body
import com.telvovia.desktop.generated.resources.checkout_attach_done
import com.telvovia.desktop.generated.resources.checkout_attach_done_line
import com.telvovia.desktop.generated.resources.checkout_attach_done_title
import com.telvovia.desktop.generated.resources.checkout_attach_failed
import com.telvovia.desktop.generated.resources.checkout_attach_title
import com.telvovia.desktop.generated.resources.checkout_attach_yes
import com.telvovia.desktop.support.trackedClickable
import org.jetbrains.compose.resources.stringResource

// Offers to attach the paid e-mail to the signed-in account, then shows the result.
@Composable
fun AttachEmailScreen(
    state: AttachState,
    paidEmail: String,
    signedInEmail: String,
    failure: String?,
    busy: Boolean,
    onYes: () -> Unit,
    onMaybeLater: () -> Unit,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    // The back button is declared after the scrolling Column, so it draws on top of it and stays
    // pinned at the top-left while the content scrolls underneath.
    Box(
        Modifier.fillMaxSize().background(Theme.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // Top padding grows with font scale but never shrinks. A fontScale of 1.5 gives 96dp,
        // while 0.8 is coerced to 1 and keeps 64dp.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(start = 24.dp, end = 24.dp, top = 64.dp * LocalDensity.current.fontScale.coerceAtLeast(1f), bottom = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // One contained column, top-aligned and capped at 520dp wide.
            Column(
                Modifier.widthIn(max = 520.dp).fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // Only SUCCESS gets the done view. Every other state, FAILED included, shows the
                // offer again with its attach button, so the user can try again after a failure.
                if (state == AttachState.SUCCESS) {
                    BalancedText(stringResource(Res.string.checkout_attach_done_title), getTitleStyle().copy(fontSize = 28.sp))
                    Spacer(Modifier.height(14.dp))
                    // The success line is formatted with the paid e-mail only.
                    BalancedText(stringResource(Res.string.checkout_attach_done_line, paidEmail), getBodyStyle())
                    Spacer(Modifier.height(22.dp))
                    Box(Modifier.widthIn(max = 440.dp)) {
                        // The done bar is always passed true and is never gated by busy.
                        AccentBar(stringResource(Res.string.checkout_attach_done), true, Modifier.trackedClickable("checkout", "done", role = Role.Button, onClick = onDone))
                    }
                } else {
                    BalancedText(stringResource(Res.string.checkout_attach_title), getTitleStyle().copy(fontSize = 28.sp))
                    Spacer(Modifier.height(14.dp))
                    // The arguments go in as paid e-mail first, then signed-in e-mail, matching
                    // the resource's argument order.
                    BalancedText(stringResource(Res.string.checkout_attach_body, paidEmail, signedInEmail), getBodyStyle())
                    if (state == AttachState.FAILED) {
                        Spacer(Modifier.height(12.dp))
                        // Error text colour follows the colour scheme.
                        val failColor = if (isDark()) Color(0xFFF0B070) else Color(0xFF9A3412)
                        // A non-null failure replaces the stock message; with null, the localized
                        // text naming the paid e-mail is shown.
                        Text(
                            failure ?: stringResource(Res.string.checkout_attach_failed, paidEmail),
                            color = failColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                        )
                    }
                    Spacer(Modifier.height(22.dp))
                    // The action bars are capped at 440dp, narrower than the 520dp text column.
                    // Within that width they are start-aligned and 12dp apart.
                    Column(Modifier.widthIn(max = 440.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                        // The bar's flag and the click's enabled flag both come from !busy, so
                        // while busy is true, taps don't reach onYes.
                        AccentBar(stringResource(Res.string.checkout_attach_yes), !busy, Modifier.trackedClickable("checkout", "attach_email", enabled = !busy, role = Role.Button, onClick = onYes))
                        // Maybe-later is not gated by busy, so it stays usable while an attach is
                        // in progress.
                        MaybeLaterBar(onMaybeLater)
                    }
                }
            }
        }
        // The 16dp padding is applied after align, so it insets the button from the screen corner.
        BackButton(onBack, Modifier.align(Alignment.TopStart).padding(16.dp))
    }
}
