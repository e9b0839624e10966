/*
 * Supplies checkout UI pieces: a search for a line-balancing text width, a centered paragraph that
 * uses it, title and body text styles coloured from the theme, and a three-dot bouncing indicator.
 * BalancedText gives balancedWidth a callback that measures the text at a trial pixel width, then
 * converts the chosen width back to dp for the Text. BouncingDots runs from a caller-supplied
 * phase when one is given, and otherwise from its own 1.2-second linear loop.
 */
package com.telvovia.desktop.checkout

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import kotlin.math.PI
import kotlin.math.sin
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.support.trackedClickable
import org.jetbrains.compose.resources.stringResource
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import com.telvovia.desktop.generated.resources.checkout_browser_line
import com.telvovia.desktop.generated.resources.checkout_open_again
import com.telvovia.desktop.generated.resources.premium_back_to_plans
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.TextUnit
import com.telvovia.desktop.isDark
import com.telvovia.desktop.generated.resources.fr_maybe_later
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.ui.text.style.TextDecoration
import com.telvovia.desktop.generated.resources.checkout_review_link
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import com.telvovia.desktop.generated.resources.checkout_send_email
import com.telvovia.desktop.support.InstallLinkFields
import com.telvovia.desktop.support.InstallLinkForm
import com.telvovia.desktop.feedback.CheersLee
import com.telvovia.desktop.generated.resources.checkout_email_ask
import com.telvovia.desktop.generated.resources.checkout_review_ask
import com.telvovia.desktop.generated.resources.checkout_thanks_hi_named
import com.telvovia.desktop.generated.resources.checkout_thanks_hi_plain
import com.telvovia.desktop.generated.resources.checkout_thanks_title
import com.telvovia.desktop.generated.resources.checkout_sure_email_ask
import com.telvovia.desktop.generated.resources.checkout_sure_sub
import com.telvovia.desktop.generated.resources.checkout_sure_title
import com.telvovia.desktop.generated.resources.checkout_attach_body
import com.telvovia.desktop.generated.resources.checkout_attach_done
import com.telvovia.desktop.generated.resources.checkout_attach_done_line
import com.telvovia.desktop.generated.resources.checkout_attach_done_title
import com.telvovia.desktop.generated.resources.checkout_attach_failed
import com.telvovia.desktop.generated.resources.checkout_attach_title
import com.telvovia.desktop.generated.resources.checkout_attach_yes
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.max
import com.telvovia.desktop.generated.resources.checkout_loading_title
import com.telvovia.desktop.generated.resources.checkout_reload
import com.telvovia.desktop.generated.resources.action_close
import com.telvovia.desktop.generated.resources.checkout_back

private const val AREA = "checkout"
internal val StarGold = Color(0xFFE3A82B)

/**
 * Binary-searches the narrowest width (≤ [maxWidth]) at which the text wraps into a given
 * number of lines, starting from the line count it takes at [maxWidth]. `measure` reports the
 * line count at a width and whether that width is acceptable.
 */
fun balancedWidth(measure: (Int) -> Pair<Int, Boolean>, maxWidth: Int): Int {
    val naturalLines = measure(maxWidth).first
    // Text that fits on one line, including empty text, has nothing to balance, so it keeps the
    // full width.
    if (naturalLines <= 1) return maxWidth
    // Try the natural line count and up to two lines more.
    val lineCap = naturalLines + 2
    var best = maxWidth
    var capped = naturalLines
    // The passes try exactly three line limits: naturalLines, then naturalLines + 1, then
    // naturalLines + 2.
    while (capped <= lineCap) {
        // Narrowest width that wraps into at most `capped` lines.
        var lo = 1
        var hi = maxWidth
        while (lo < hi) {
            val mid = (lo + hi) / 2
            // This relies on the line count never rising as the width grows. For capped >=
            // naturalLines, hi = maxWidth always meets the limit, so the search ends at a width
            // that fits.
            if (measure(mid).first <= capped) hi = mid else lo = mid + 1
        }
        // For example, if the search settles at hi = 299 with maxWidth = 300, the candidate is
        // 300, not 301.
        val candidate = minOf(maxWidth, hi + 2) // +slack so it can't re-wrap
        // Only the first pass sets best, so the fallback keeps the natural line count instead of
        // adding lines.
        if (capped == naturalLines) best = candidate
        // Accept the first width that `measure` reports as acceptable.
        if (measure(candidate).second) return candidate
        if (capped == lineCap) break
        capped++
    }
    // Nothing accepted — fall back to the width found for the natural line count.
    return best
}

/**
 * Centered paragraph whose width is narrowed to balance its line breaks; see [balancedWidth].
 */
@Composable
fun BalancedText(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // This value is in pixels. balancedWidth works in pixels, and only the final result is
        // turned into dp.
        val full = constraints.maxWidth
        val textMeasurer = rememberTextMeasurer()
        // The search measures the text many times, so its result is cached and recomputed only
        // when the text, style or available width changes.
        val width = remember(text, style, full) {
            balancedWidth({ w ->
                val r = textMeasurer.measure(text, style, constraints = Constraints(maxWidth = w))
                // A width counts as acceptable only when the laid-out text does not overflow its
                // constraints.
                r.lineCount to !r.hasVisualOverflow
            }, full)
        }
        Text(
            text = text,
            style = style.copy(textAlign = TextAlign.Center),
            modifier = Modifier.width(with(LocalDensity.current) { width.toDp() }),
        )
    }
}

private val bodyStyle: TextStyle
    @Composable get() {
    return TextStyle(color = Theme.ink, fontSize = 16.sp, textAlign = TextAlign.Center, lineHeight = 23.sp)
}

private val titleStyle: TextStyle
    @Composable get() {
    return TextStyle(color = Theme.ink, fontSize = 30.sp, textAlign = TextAlign.Center, lineHeight = 36.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
}

/** Three staggered dots bouncing in a wave, in the accent colour. */
@Composable
fun BouncingDots(phase: Float? = null) {
    // Linear 0…1 loop; each dot lags the previous by a third for the wave. Each dot rises
    // along a sine arch during its third of the loop and rests otherwise.
    val t = phase ?: rememberInfiniteTransition(label = "dots")
        .animateFloat(
            0f,
            1f,
            infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart),
            label = "t",
        )
        .value
    // A dot is 12 dp and rises at most 14 dp, so 12 + 14 = 26 dp stays inside the 28 dp row when
    // it is bottom-aligned.
    Row(Modifier.height(28.dp), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        repeat(3) { i ->
            val local = ((t - i / 3f) * 3f).let { if (it < 0f) it + 3f else it }
            // Continuing that example, dot 1 has sin(0.5π) = 1, so it is at its full 14 dp lift.
            // Dot 2 is at 2.5, outside 0 to 1, so it rests. Each dot therefore rests for two
            // thirds of the loop.
            val intensity = if (local in 0f..1f) sin(local * PI).toFloat() else 0f
            Box(
                Modifier
                    .offset(y = (-14f * intensity).dp)
                    .size(12.dp)
                    .clip(CircleShape)
                    .background(Theme.accent)
            )
        }
    }
}

/*
 * Renders the checkout waiting screen from two caller-supplied inputs, a LoadPhase and a reload
 * callback, and keeps no state of its own apart from the scroll position. The reload button is
 * composed only while phase is RELOAD_OFFERED, and a tap on it is routed through trackedClickable
 * to onReload. dotsPhase is handed to BouncingDots unchanged.
 */
// Checkout loading screen: a scrollable column with an icon, title, bouncing dots and,
// once offered, a reload button.
@Composable
fun CheckoutLoadingScreen(
    phase: LoadPhase,
    onReload: () -> Unit,
    dotsPhase: Float? = null,
) {
    // verticalScroll comes before padding, so the 32dp padding sits inside the scrolled content.
    // Arrangement.Center centers the children while they fit the window; in a short window the
    // column scrolls instead of clipping.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.background)
            .verticalScroll(rememberScrollState())
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The shadow is applied before the clip, so it is drawn around the 20dp rounded shape
        // rather than clipped away. A null contentDescription marks the icon as decorative.
        Image(
            painter = painterResource("icon-window.png"),
            contentDescription = null,
            modifier = Modifier
                .size(88.dp)
                .shadow(8.dp, RoundedCornerShape(20.dp))
                .clip(RoundedCornerShape(20.dp)),
        )
        Spacer(Modifier.height(20.dp))
        Text(
            text = stringResource(Res.string.checkout_loading_title),
            style = titleStyle
        )
        Spacer(Modifier.height(22.dp))
        BouncingDots(dotsPhase)
        // Fixed reserve: the block below the dots appears when the reload is offered without
        // moving anything above it.
        Spacer(Modifier.height(22.dp))
        // This 52dp minimum height equals the button's minimum height, so showing the button
        // leaves the column's height, and therefore the centered content, unchanged.
        Box(Modifier.defaultMinSize(minHeight = 52.dp), contentAlignment = Alignment.Center) {
            if (phase == LoadPhase.RELOAD_OFFERED) {
                // Clip comes before background, so the fill follows the 14dp corners. The click
                // modifier is placed before the padding, so the whole padded area is the tap
                // target.
                Box(
                    modifier = Modifier
                        .defaultMinSize(minWidth = 224.dp, minHeight = 52.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Theme.accent)
                        .trackedClickable("checkout", "reload_checkout", role = Role.Button, onClick = onReload)
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Center alignment keeps the label centered if it wraps within the 224dp
                    // minimum width.
                    Text(
                        text = stringResource(Res.string.checkout_reload),
                        color = Theme.onAccent,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/*
 * Shows the waiting screen while checkout runs in the browser, and holds no state of its own. Both
 * actions are callbacks, so the caller decides what reopening or going back does.
 */
// Shown while checkout runs in the browser: a status line, a spinner, and links
// to reopen the checkout or go back to the plans.
@Composable
fun CheckoutBrowserScreen(onReopen: () -> Unit, onBack: () -> Unit) {
    // The background is applied before scrolling and padding, so it fills the whole window while
    // the 32 dp padding sits inside the scrolled content. Scrolling keeps the links reachable in
    // short windows.
    Column(
        Modifier
            .fillMaxSize()
            .background(Theme.background)
            .verticalScroll(rememberScrollState())
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 440 dp cap keeps the status line from stretching across wide windows.
        BalancedText(
            stringResource(Res.string.checkout_browser_line),
            bodyStyle.copy(fontSize = 18.sp, lineHeight = 26.sp),
            Modifier.widthIn(max = 440.dp),
        )
        Spacer(Modifier.height(18.dp))
        // No progress value is passed, so the indicator spins indefinitely until the caller
        // replaces this screen.
        CircularProgressIndicator(
            modifier = Modifier.size(30.dp),
            color = Theme.accent,
            strokeWidth = 3.dp,
        )
        Spacer(Modifier.height(10.dp))
        // Reopening is the primary action, drawn at 16 sp semibold. The back link keeps
        // TextLinkRow's default size and weight.
        TextLinkRow(
            stringResource(Res.string.checkout_open_again),
            "checkout", "reopen_checkout", onReopen,
            fontSize = 16.sp, weight = FontWeight.SemiBold,
        )
        TextLinkRow(stringResource(Res.string.premium_back_to_plans), "checkout", "back_to_plans", onBack)
    }
}

/*
 * Lays out a full-width text link in two layers: the outer box takes clicks, tracking labels and
 * the hand cursor across the whole row, while the inner box tints only the area around the text
 * when hovered.
 */
// A clickable text row that highlights on hover and shows its text in the accent colour.
@Composable
fun TextLinkRow(
    text: String,
    area: String,
    button: String,
    onClick: () -> Unit,
    fontSize: TextUnit = 15.sp,
    weight: FontWeight? = null,
    modifier: Modifier = Modifier,
) {
    // remember keeps one interaction source across recompositions; it is given to
    // trackedClickable, and the hover flag below reads from that same source.
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    // The whole row is the click target, at least 44dp tall even for one short line, and the text
    // is centred inside it.
    Box(
        modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 44.dp)
            .trackedClickable(
                area, button, null, hover, true, onClick,
            )
            .pointerHoverIcon(PointerIcon.Hand),
        contentAlignment = Alignment.Center,
    ) {
        // Clip comes before background so the tint is rounded, and padding comes after it so the
        // 14dp by 8dp margin is tinted too; at 0.12 alpha the accent stays faint behind the
        // accent-coloured text.
        Box(
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(if (hovered) Theme.accent.copy(0.12f) else Color.Transparent)
                .padding(horizontal = 14.dp, vertical = 8.dp),
        ) {
            // A null weight leaves the Text default weight in place.
            Text(text, fontSize = fontSize, fontWeight = weight, color = Theme.accent,
                textAlign = TextAlign.Center)
        }
    }
}

/*
 * Two private composables draw the checkout screen's close and back buttons with the same rounded,
 * padded box shape and a bold, centred, localized label. They differ only in colours, label text
 * and the second tag passed to trackedClickable. The caller's modifier comes first in each chain,
 * so the styling here is added after whatever the caller supplies.
 */
// The close and back buttons: each is a tappable, rounded box with a
// centred label.
@Composable
private fun CloseButton(onClick: () -> Unit, modifier: Modifier) {
  // Order matters: clip comes before background and click handling, so the fill and click area
  // follow the rounded corners. Padding comes last, so it sits inside the clickable area. The
  // 64×44 dp minimum keeps a short label from shrinking the button.
  Box(
      modifier =
          modifier.defaultMinSize(minWidth = 64.dp, minHeight = 44.dp)
              .clip(RoundedCornerShape(12.dp))
              .background(Theme.accent)
              .trackedClickable("checkout", "close", role = Role.Button, onClick = onClick)
              .padding(horizontal = 18.dp, vertical = 8.dp),
      contentAlignment = Alignment.Center,
  ) {
    // The label is looked up through stringResource during composition, so it follows the current
    // locale.
    Text(
        text = stringResource(Res.string.action_close),
        color = Theme.onAccent,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
    )
  }
}

/**
 * Mirrors CloseButton's layout, with a sage fill and accent-coloured text.
 */
@Composable
private fun BackButton(onClick: () -> Unit, modifier: Modifier) {
  Box(
      modifier =
          modifier.defaultMinSize(minWidth = 64.dp, minHeight = 44.dp)
              .clip(RoundedCornerShape(12.dp))
              .background(Theme.sage)
              .trackedClickable("checkout", "back", role = Role.Button, onClick = onClick)
              .padding(horizontal = 18.dp, vertical = 8.dp),
      contentAlignment = Alignment.Center,
  ) {
    // Text uses Theme.accent, the close button's fill colour, against the sage background.
    Text(
        text = stringResource(Res.string.checkout_back),
        color = Theme.accent,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
    )
  }
}

/*
 * Renders one full-width, rounded, clickable bar with a localized label, passing clicks to the
 * caller's onClick through trackedClickable; the caller's modifier is applied first, outside the
 * bar's own sizing and styling.
 */
/**
 * Full-width "Maybe later" button for the checkout screens.
 *
 * Colours follow the current theme's dark or light scheme; clicks are tracked
 * as "checkout" / "maybe_later".
 */
@Composable
fun MaybeLaterBar(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Read on each composition; both colours below are chosen from this one flag.
    val dark = isDark()
    // fg and bg switch on the same flag, so the text colour always belongs to the same scheme as
    // the fill.
    val fg = if (dark) Color(0xFFF0B070) else Color(0xFFB45309)
    val bg = if (dark) Color(0xFF3A2C16) else Color(0xFFFCE5C6)
    // Order matters: clip precedes background and the click handler, so the fill and press
    // indication stay inside the rounded corners, and padding comes last, so its inset lies within
    // the clickable area.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .trackedClickable("checkout", "maybe_later", role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Box alignment centres the text block and TextAlign centres each wrapped line.
        Text(
            stringResource(Res.string.fr_maybe_later),
            color = fg, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

/*
 * Draws a centred review prompt with a row of five gold stars above an underlined text link. The
 * stars and the link send clicks through trackedClickable under the same screen and action, and
 * only the target differs: "stars" or "link". The callbacks passed in decide what each click does.
 */

// A row of five star buttons above an underlined review link; each click is
// recorded as a tracked "leave_review" action before its callback runs.
@Composable
fun StarsAndReviewLink(onStars: () -> Unit, onLink: () -> Unit) {
    // The link is centred under the star row even though the two differ in width.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The row is 276dp wide: five 52dp boxes plus four 4dp gaps (5×52 + 4×4).
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The repeat index is unused, so every star reports the same target and calls the same
            // onStars. Neither the callback nor tracking can tell which star was clicked.
            repeat(5) {
                // The clickable area is the whole 52dp box, not just the 44dp icon. Clipping comes
                // before click handling, so anything that handling draws is cut to the 10dp
                // corners.
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .pointerHoverIcon(PointerIcon.Hand)
                        .trackedClickable(
                            area = "checkout",
                            button = "leave_review",
                            value = "stars",
                            role = Role.Button,
                            onClick = onStars,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon gives accessibility services no text of its own; only the enclosing
                    // box declares the Button role.
                    Icon(Icons.Filled.Star, contentDescription = null, modifier = Modifier.size(44.dp), tint = StarGold)
                }
            }
        }
        // Padding is applied after trackedClickable, so clicks on the padding count too.
        // defaultMinSize keeps the target at least 44dp tall even with short text.
        Box(
            modifier = Modifier
                .defaultMinSize(minHeight = 44.dp)
                .clip(RoundedCornerShape(8.dp))
                .pointerHoverIcon(PointerIcon.Hand)
                .trackedClickable(
                    area = "checkout",
                    button = "leave_review",
                    value = "link",
                    role = Role.Button,
                    onClick = onLink,
                )
                .padding(horizontal = 14.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label comes from string resources, and its colour follows Theme.accent rather
            // than StarGold.
            Text(
                stringResource(Res.string.checkout_review_link),
                color = Theme.accent,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                textDecoration = TextDecoration.Underline,
            )
        }
    }
}

/*
 * Builds the checkout variant of the shared install-link form. The email field is always on, the
 * accessibility prefix is "checkout", and both the form's own send path and the custom button call
 * onSend. The state lives in the passed form, and this composable only supplies callbacks, a label
 * and the button.
 */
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
        // belowButton is null when maybeLaterInside is null. The send button's label and
        // enabled state come from InstallLinkFields, not from this scope.
        InstallLinkFields(
            form = form,
            onSend = onSend,
            settingsStyle = false,
            statsSource = "checkout",
            belowButton = maybeLaterInside?.let { later ->
                @Composable {
                    // This text is fixed in the code, unlike the send label, which comes from a
                    // string resource.
                    TextButton(onClick = later) { Text("Maybe later") }
                }
            },
            onEmailFocus = onFocus,
            sendLabel = sendEmailLabel,
            sendButton = { label: String, enabled: Boolean ->
                Button(onClick = onSend, enabled = enabled) { Text(label) }
            },
        )
    }
}

/*
 * Builds the thank-you screen shown after checkout as one stateless composable; apart from the
 * scroll position it holds no state. Every callback parameter passes unchanged to a child: stars
 * and review link to StarsAndReviewLink, the email ones to CheckoutEmailBlock, and onClose to
 * CloseButton. The top-to-bottom order of children in the inner column is the visual order. A Box
 * layers the close button over the scrolling column, so the button stays fixed while the content
 * scrolls.
 */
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
    // The Box lets the close button overlay the column, and its background covers the whole window
    // behind the scrolling content.
    Box(modifier = Modifier.fillMaxSize().background(Theme.background)) {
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
                Text("Keep the Diff", color = Theme.accent, fontSize = 24.sp,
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
                CheersLee()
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

/*
 * Renders a checkout screen that shows a star rating with a review link, an email form, or both,
 * depending on the AreYouSure value. The screen keeps no state of its own. The form and every
 * action come from the caller and are only passed on to the shared pieces: StarsAndReviewLink,
 * CheckoutEmailBlock, MaybeLaterBar and BackButton.
 */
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

/*
 * Renders the account-attach step of checkout as one full-screen composable whose only own state
 * is the scroll position. The state value picks between a success view and an offer view, and
 * every user action goes out through the callbacks. The busy flag gates only the attach action. An
 * error line appears only in the FAILED state, and it shows the caller's failure text or a
 * localized message built from the paid e-mail.
 */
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
                    BalancedText(stringResource(Res.string.checkout_attach_done_title), titleStyle.copy(fontSize = 28.sp))
                    Spacer(Modifier.height(14.dp))
                    // The success line is formatted with the paid e-mail only.
                    BalancedText(stringResource(Res.string.checkout_attach_done_line, paidEmail), bodyStyle)
                    Spacer(Modifier.height(22.dp))
                    Box(Modifier.widthIn(max = 440.dp)) {
                        // The done bar is always passed true and is never gated by busy.
                        AccentBar(stringResource(Res.string.checkout_attach_done), true, Modifier.trackedClickable("checkout", "done", role = Role.Button, onClick = onDone))
                    }
                } else {
                    BalancedText(stringResource(Res.string.checkout_attach_title), titleStyle.copy(fontSize = 28.sp))
                    Spacer(Modifier.height(14.dp))
                    // The arguments go in as paid e-mail first, then signed-in e-mail, matching
                    // the resource's argument order.
                    BalancedText(stringResource(Res.string.checkout_attach_body, paidEmail, signedInEmail), bodyStyle)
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

/*
 * Provides two checkout building blocks: a rounded, full-width action bar whose fill and text
 * colour follow an enabled flag, and text whose width is adjusted so its last line is not a lone
 * word. BalancedText gets a starting width from balancedWidth, which probes the text measurer, and
 * caches it per text, style, available width and density. It then keeps the current width and a
 * retry count in state. Each layout callback may shrink that width, which triggers another layout
 * until the last line holds a space or a limit is reached.
 */
/** Full-width accent action bar; drawn in the hairline colour with soft text when disabled. */
@Composable
private fun AccentBar(text: String, enabled: Boolean, tap: Modifier) {
    val fill = if (enabled) Theme.accent else Theme.hairline
    // The tap modifier sits after clip and background but before padding, so its touch area is the
    // whole rounded bar, padding included.
    Box(Modifier.fillMaxWidth().defaultMinSize(minHeight = 52.dp).clip(RoundedCornerShape(14.dp))
            .background(fill).then(tap).padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center) {
        Text(text, color = if (enabled) Theme.onAccent else Theme.inkSoft, fontSize = 17.sp,
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

/*
 * Composables for the checkout email block: a "Maybe later" bar and a send button. The button is a
 * full-width rounded box whose fill, text color and click handling all follow one enabled flag,
 * and it hands the "checkout" and "send_install_link" pair to trackedClickable along with onSend.
 */
// Reads the link row's hover state.
private fun textLinkRowHovered(hovered: State<Boolean>): Boolean = hovered.value

/**
 * "Maybe later" bar shown inside the checkout email block.
 */
@Composable
private fun checkoutEmailLater(later: () -> Unit) { MaybeLaterBar(later) }

/** Send button of the checkout email block. */
@Composable
private fun checkoutEmailSendButton(onSend: () -> Unit, label: String, enabled: Boolean) {
    // Modifier order matters here: clip comes before background so the fill gets rounded corners,
    // and padding comes after trackedClickable so the padded area stays clickable. The 52dp
    // minimum height lets the box grow when the label wraps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 52.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (enabled) Theme.accent else Theme.hairline)
            .trackedClickable(
                "checkout",
                "send_install_link",
                enabled = enabled,
                role = Role.Button,
                onClick = onSend,
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // When disabled, inkSoft text sits on the hairline fill. TextAlign.Center keeps wrapped
        // lines centered.
        Text(
            label,
            color = if (enabled) Theme.onAccent else Theme.inkSoft,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}
