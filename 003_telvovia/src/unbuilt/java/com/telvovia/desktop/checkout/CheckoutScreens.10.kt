/*
 * Renders a checkout screen that shows a star rating with a review link, an email form, or both,
 * depending on the AreYouSure value. The screen keeps no state of its own. The form and every
 * action come from the caller and are only passed on to the shared pieces: StarsAndReviewLink,
 * CheckoutEmailBlock, MaybeLaterBar and BackButton.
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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.checkout_email_ask
import com.telvovia.desktop.generated.resources.checkout_review_ask
import com.telvovia.desktop.generated.resources.checkout_sure_email_ask
import com.telvovia.desktop.generated.resources.checkout_sure_sub
import com.telvovia.desktop.generated.resources.checkout_sure_title
import com.telvovia.desktop.support.InstallLinkForm
import org.jetbrains.compose.resources.stringResource

/**
 * onMaybeLater is always reachable: either CheckoutEmailBlock or MaybeLaterBar receives it. onSend
 * and onEmailFocus are used only in the branches that show the email block.
 */
@Composable
fun AreYouSureScreen(
    kind: AreYouSure,
    form: InstallLinkForm,
    onBack: () -> Unit,
    onMaybeLater: () -> Unit,
    onStars: () -> Unit,
    onReviewLink: () -> Unit,
    onSend: () -> Unit,
    onEmailFocus: () -> Unit,
) {
    // The Box lets BackButton overlay the scrolling column. Because it is drawn after the column,
    // it stays on top and does not scroll with the content.
    Box(Modifier.fillMaxSize().background(Theme.background)) {
        // verticalScroll comes before padding, so the insets scroll with the content.
        // Arrangement.Center centres short content, and taller content scrolls. With a font scale
        // of 1.5 the top inset is 96.dp, while at 0.85 it stays at 64.dp.
        Column(
            // The top inset grows with the font scale, but never shrinks below 64.dp.
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(start = 24.dp, top = 64.dp * LocalDensity.current.fontScale.coerceAtLeast(1f), end = 24.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Caps the content at 520.dp on wide windows and fills the width on narrower ones.
            Column(Modifier.widthIn(max = 520.dp).fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                when (kind) {
                    // Only this branch shows a title, at 28.sp. The review prompt comes before the
                    // email prompt.
                    AreYouSure.NEITHER -> {
                        BalancedText(stringResource(Res.string.checkout_sure_title), style = titleStyle.copy(fontSize = 28.sp))
                        Spacer(Modifier.height(10.dp))
                        BalancedText(stringResource(Res.string.checkout_sure_sub), style = bodyStyle)
                        Spacer(Modifier.height(12.dp))
                        StarsAndReviewLink(onStars, onReviewLink)
                        Spacer(Modifier.height(22.dp))
                        BalancedText(stringResource(Res.string.checkout_sure_email_ask), style = bodyStyle)
                        Spacer(Modifier.height(16.dp))
                        CheckoutEmailBlock(form, onSend, onEmailFocus, onMaybeLater)
                    }
                    AreYouSure.EMAIL_ONLY -> {
                        BalancedText(stringResource(Res.string.checkout_email_ask), style = bodyStyle)
                        Spacer(Modifier.height(16.dp))
                        CheckoutEmailBlock(form, onSend, onEmailFocus, onMaybeLater)
                    }
                    // There is no email block here to carry the maybe-later action, so
                    // MaybeLaterBar is added directly at a narrower 440.dp.
                    AreYouSure.REVIEW_ONLY -> {
                        BalancedText(stringResource(Res.string.checkout_review_ask), style = bodyStyle)
                        Spacer(Modifier.height(14.dp))
                        StarsAndReviewLink(onStars, onReviewLink)
                        Spacer(Modifier.height(22.dp))
                        Box(Modifier.widthIn(max = 440.dp)) { MaybeLaterBar(onMaybeLater) }
                    }
                }
            }
        }
        BackButton(onBack, Modifier.align(Alignment.TopStart).padding(16.dp))
    }
}
