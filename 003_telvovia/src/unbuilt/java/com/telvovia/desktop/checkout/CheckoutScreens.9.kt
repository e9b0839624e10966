/*
 * Builds the thank-you screen shown after checkout as one stateless composable; apart from the
 * scroll position it holds no state. Every callback parameter passes unchanged to a child: stars
 * and review link to StarsAndReviewLink, the email ones to CheckoutEmailBlock, and onClose to
 * CloseButton. The top-to-bottom order of children in the inner column is the visual order. A Box
 * layers the close button over the scrolling column, so the button stays fixed while the content
 * scrolls.
 */
package com.telvovia.desktop.checkout

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.feedback.CheersLee
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.checkout_email_ask
import com.telvovia.desktop.generated.resources.checkout_review_ask
import com.telvovia.desktop.generated.resources.checkout_thanks_hi_named
import com.telvovia.desktop.generated.resources.checkout_thanks_hi_plain
import com.telvovia.desktop.generated.resources.checkout_thanks_title
import com.telvovia.desktop.support.InstallLinkForm
import org.jetbrains.compose.resources.stringResource

// This excerpt holds the thank-you screen of the checkout flow: a scrollable
// centred column with a title, logo, greeting, review and email prompts, and a close
// button in the top corner.
@Composable
fun ThankYouScreen(
    name: String?,
    form: InstallLinkForm,
    onClose: () -> Unit,
    onMaybeLater: () -> Unit,
    onStars: () -> Unit,
    onReviewLink: () -> Unit,
    onSend: () -> Unit,
    onEmailFocus: () -> Unit,
) {
    val c = Theme
    // The Box lets the close button overlay the column, and its background covers the whole window
    // behind the scrolling content.
    Box(modifier = Modifier.fillMaxSize().background(c.background)) {
        // Headroom scales with the user's font size.
        val headroom = 64.dp * LocalDensity.current.fontScale.coerceAtLeast(1f)
        // The top padding uses headroom: a fontScale of 1.5 gives 96dp, and a scale below 1 is
        // raised to 1, so it never drops under 64dp. rememberScrollState keeps the scroll offset
        // across recompositions.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(start = 24.dp, top = headroom, end = 24.dp, bottom = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Caps the content at 520dp on wide windows. fillMaxWidth makes it use the full width
            // up to that cap, and the outer column centres it.
            Column(modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally) {
                BalancedText(
                    text = stringResource(Res.string.checkout_thanks_title),
                    style = titleStyle,
                )

                Spacer(Modifier.height(20.dp))
                // contentDescription is null, so accessibility services treat the logo as
                // decorative. The shadow is applied before the clip so the clipping does not cut
                // it away, and both use the same 20dp corner shape.
                Image(
                    painter = painterResource("icon-window.png"),
                    contentDescription = null,
                    modifier = Modifier.size(88.dp)
                        .shadow(8.dp, RoundedCornerShape(20.dp))
                        .clip(RoundedCornerShape(20.dp)),
                )
                Spacer(Modifier.height(8.dp))
                Text("Keep the Diff", color = c.accent, fontSize = 24.sp,
                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif,
                    textAlign = TextAlign.Center)
                Spacer(Modifier.height(14.dp))
                // A null or blank name, such as "  ", selects the plain greeting, so blank
                // whitespace is never inserted into the named form.
                val hi = if (name.isNullOrBlank()) {
                    stringResource(Res.string.checkout_thanks_hi_plain)
                } else {
                    // Here name is smart-cast to String, because isNullOrBlank returned false.
                    stringResource(Res.string.checkout_thanks_hi_named, name)
                }
                BalancedText(hi, bodyStyle)
                Spacer(Modifier.height(18.dp))

                BalancedText(
                    text = stringResource(Res.string.checkout_review_ask),
                    style = bodyStyle,
                )
                Spacer(Modifier.height(24.dp))
                StarsAndReviewLink(onStars = onStars, onLink = onReviewLink)

                Spacer(Modifier.height(26.dp))
                BalancedText(stringResource(Res.string.checkout_email_ask), bodyStyle)
                Spacer(Modifier.height(10.dp))
                CheersLee(centered = true)
                Spacer(Modifier.height(16.dp))
                // All three callbacks share the type () -> Unit and are passed by position, so
                // reordering them would still compile but would wire each one to the wrong action.
                CheckoutEmailBlock(form, onSend, onEmailFocus, onMaybeLater)
            }
        }
        // Declared after the Column, so it draws on top of it. The padding follows align, which
        // keeps the button 16dp in from the top-end corner.
        CloseButton(onClose, Modifier.align(Alignment.TopEnd).padding(16.dp))
    }
}
