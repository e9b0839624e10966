/*
 * Builds the first-run welcome screen and two input widgets that other screens can reuse.
 * OrbitFirstScreen starts a per-frame clock and stacks a headline, an animated showcase and a name
 * field. The showcase is made of twelve sample chips picked by the default locale's country, split
 * across two rings that turn in opposite directions around the app icon. Every frame, the clock's
 * seconds value recomposes Orbit, which fades the chips in and works out each chip's angle again.
 * WheelColumn is a snapping three-row picker, and desktopGoalBitmap turns a stored goal photo into
 * an image, or null.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.compose.ui.platform.LocalDensity
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.skia.Image as SkiaImage
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.fr_headline_bottom
import com.telvovia.desktop.generated.resources.fr_headline_top
import com.telvovia.desktop.generated.resources.fr_your_name
import com.telvovia.desktop.generated.resources.orbit_br_0
import com.telvovia.desktop.generated.resources.orbit_br_1
import com.telvovia.desktop.generated.resources.orbit_br_2
import com.telvovia.desktop.generated.resources.orbit_br_3
import com.telvovia.desktop.generated.resources.orbit_br_4
import com.telvovia.desktop.generated.resources.orbit_br_5
import com.telvovia.desktop.generated.resources.orbit_br_6
import com.telvovia.desktop.generated.resources.orbit_br_7
import com.telvovia.desktop.generated.resources.orbit_br_8
import com.telvovia.desktop.generated.resources.orbit_br_9
import com.telvovia.desktop.generated.resources.orbit_br_10
import com.telvovia.desktop.generated.resources.orbit_br_11
import com.telvovia.desktop.generated.resources.orbit_jp_0
import com.telvovia.desktop.generated.resources.orbit_jp_1
import com.telvovia.desktop.generated.resources.orbit_jp_2
import com.telvovia.desktop.generated.resources.orbit_jp_3
import com.telvovia.desktop.generated.resources.orbit_jp_4
import com.telvovia.desktop.generated.resources.orbit_jp_5
import com.telvovia.desktop.generated.resources.orbit_jp_6
import com.telvovia.desktop.generated.resources.orbit_jp_7
import com.telvovia.desktop.generated.resources.orbit_jp_8
import com.telvovia.desktop.generated.resources.orbit_jp_9
import com.telvovia.desktop.generated.resources.orbit_jp_10
import com.telvovia.desktop.generated.resources.orbit_jp_11
import com.telvovia.desktop.generated.resources.orbit_us_0
import com.telvovia.desktop.generated.resources.orbit_us_1
import com.telvovia.desktop.generated.resources.orbit_us_2
import com.telvovia.desktop.generated.resources.orbit_us_3
import com.telvovia.desktop.generated.resources.orbit_us_4
import com.telvovia.desktop.generated.resources.orbit_us_5
import com.telvovia.desktop.generated.resources.orbit_us_6
import com.telvovia.desktop.generated.resources.orbit_us_7
import com.telvovia.desktop.generated.resources.orbit_us_8
import com.telvovia.desktop.generated.resources.orbit_us_9
import com.telvovia.desktop.generated.resources.orbit_us_10
import com.telvovia.desktop.generated.resources.orbit_us_11
import com.telvovia.desktop.generated.resources.welcome_icon
import com.telvovia.desktop.goals.GoalPhotoStore
import com.telvovia.domain.Money
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

/** A goal chip; the amount is `units` whole units of `perUnit` minor units. */
private fun goal(emoji: String, tint: Long, title: StringResource, units: Long, perUnit: Long = 100L) =
    OrbitChip(emoji, null, Color(0xFF000000 or tint), title, units * perUnit)

/**
 * Makes a charge chip that shows a receipt picture instead of an emoji, tinted with that picture's
 * tile colour. The amount is used as given, so 2_200 stays 2_200 minor units, with no scaling by a
 * per-unit factor.
 */
private fun diff(kind: ReceiptPicture, title: StringResource, cents: Long) =
    OrbitChip(null, kind, kind.tile, title, cents)

// Sample chips per region: four goals, then eight charges.
private val unitedStates = listOf(
    goal("🏔️", 0xCFE3F2, Res.string.orbit_us_0, 412),
    goal("💻", 0xE4DCF2, Res.string.orbit_us_1, 236),
    goal("🏖️", 0xF7E3C6, Res.string.orbit_us_2, 690),
    goal("🚲", 0xDCE8D8, Res.string.orbit_us_3, 158),
    diff(ReceiptPicture.COFFEE, Res.string.orbit_us_4, 500),
    diff(ReceiptPicture.DINING, Res.string.orbit_us_5, 2_200),
    diff(ReceiptPicture.RIDES, Res.string.orbit_us_6, 1_400),
    diff(ReceiptPicture.FUN, Res.string.orbit_us_7, 6_800),
    diff(ReceiptPicture.SHOPPING, Res.string.orbit_us_8, 6_100),
    diff(ReceiptPicture.DINING, Res.string.orbit_us_9, 2_500),
    diff(ReceiptPicture.OTHER, Res.string.orbit_us_10, 250),
    diff(ReceiptPicture.SHOPPING, Res.string.orbit_us_11, 13_000),
)

/**
 * The yen goals pass perUnit = 1, so their amount is the figure itself: 48_000 stays 48_000 and is
 * not multiplied by 100. Charge amounts here, such as 480, are also raw amounts.
 */
private val japan = listOf(
    goal("🌸", 0xF6DCE4, Res.string.orbit_jp_0, 48_000, perUnit = 1),
    goal("🗻", 0xD9E4F2, Res.string.orbit_jp_1, 26_500, perUnit = 1),
    goal("📷", 0xE4DCF2, Res.string.orbit_jp_2, 32_000, perUnit = 1),
    goal("♨️", 0xF7E3C6, Res.string.orbit_jp_3, 19_800, perUnit = 1),
    diff(ReceiptPicture.COFFEE, Res.string.orbit_jp_4, 480),
    diff(ReceiptPicture.DINING, Res.string.orbit_jp_5, 850),
    diff(ReceiptPicture.RIDES, Res.string.orbit_jp_6, 310),
    diff(ReceiptPicture.FUN, Res.string.orbit_jp_7, 9_500),
    diff(ReceiptPicture.SHOPPING, Res.string.orbit_jp_8, 6_200),
    diff(ReceiptPicture.DINING, Res.string.orbit_jp_9, 1_100),
    diff(ReceiptPicture.OTHER, Res.string.orbit_jp_10, 190),
    diff(ReceiptPicture.SHOPPING, Res.string.orbit_jp_11, 12_000),
)

/**
 * Brazil's goals keep the default perUnit of 100, so 1_240 becomes 124_000 minor units.
 */
private val brazil = listOf(
    goal("🏝️", 0xCFE8E4, Res.string.orbit_br_0, 1_240),
    goal("🎭", 0xF6DCE4, Res.string.orbit_br_1, 860),
    goal("📱", 0xE4DCF2, Res.string.orbit_br_2, 540),
    goal("🚗", 0xD9E4F2, Res.string.orbit_br_3, 2_100),
    diff(ReceiptPicture.COFFEE, Res.string.orbit_br_4, 800),
    diff(ReceiptPicture.DINING, Res.string.orbit_br_5, 2_800),
    diff(ReceiptPicture.RIDES, Res.string.orbit_br_6, 1_800),
    diff(ReceiptPicture.FUN, Res.string.orbit_br_7, 22_000),
    diff(ReceiptPicture.SHOPPING, Res.string.orbit_br_8, 15_000),
    diff(ReceiptPicture.DINING, Res.string.orbit_br_9, 4_500),
    diff(ReceiptPicture.OTHER, Res.string.orbit_br_10, 450),
    diff(ReceiptPicture.SHOPPING, Res.string.orbit_br_11, 29_000),
)

// Indices into the chip list for the outer and inner orbit.
private val outerOrder = listOf(0, 5, 7, 1, 4, 6, 8)
/**
 * Between them, the two lists use each index from 0 to 11 exactly once. Every region list must
 * therefore hold exactly twelve chips, in the order goals 0–3 then charges 4–11.
 */
private val innerOrder = listOf(2, 9, 10, 11, 3)

/**
 * Picks the sample list once from the JVM default locale's country code. Only the exact codes JP
 * and BR get their own lists. Any other country falls through to the currency check.
 */
private fun chips(): List<OrbitChip> {
    // The country is read when this function runs. Because Orbit keeps the result in remember, a
    // later locale change does not swap the chips while the screen is shown.
    val region = Locale.getDefault().country
    return when {
        // Japan for JP and for any currency without minor units; Brazil for BR.
        region == "JP" -> japan
        region == "BR" -> brazil
        // Every other country gets the US list when the currency has minor units. When it has
        // none, the list falls back to the yen data, whose goal amounts are not multiplied by 100.
        MoneyFormatting.minorUnitDigits != 0 -> unitedStates
        else -> japan
    }
}

/** First-run welcome screen: headline, orbit showcase and the name field. */
@Composable
fun OrbitFirstScreen(
    name: String,
    onName: (String) -> Unit,
    onNameDone: () -> Unit,
) {
    // Seconds since the first frame.
    val time by produceState(0f) {
        // The first frame's timestamp becomes the zero point, and each later frame stores the
        // elapsed nanoseconds as seconds. For example, a frame 550_000_000 ns after t0 gives 0.55.
        // The loop only ends when produceState cancels its coroutine as the screen leaves
        // composition.
        val t0 = withFrameNanos { it }
        while (true) withFrameNanos { value = (it - t0) / 1e9f }
    }
    // Stacks the content top to bottom: a gap, the two-line headline, a gap, the orbit showcase, a
    // gap, and a fixed-width name field.
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(pt(22f)))
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The top headline line is plain ink in extra bold. The bottom line switches to an
            // accent-coloured italic serif at the same 24/29 size, so the two lines read as one
            // heading.
            androidx.compose.material3.Text(
                stringResource(Res.string.fr_headline_top),
                color = Theme.ink,
                fontSize = ptSp(24f), fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center, lineHeight = ptSp(29f),
            )
            androidx.compose.material3.Text(
                stringResource(Res.string.fr_headline_bottom),
                color = Theme.accent, fontSize = ptSp(24f),
                fontWeight = FontWeight.Medium, fontStyle = FontStyle.Italic,
                fontFamily = FontFamily.Serif, textAlign = TextAlign.Center,
                lineHeight = ptSp(29f),
            )
        }
        Spacer(Modifier.height(pt(19f)))
        // Same density, but the font scale is pinned to 1 inside the showcase.
        CompositionLocalProvider(LocalDensity provides Density(LocalDensity.current.density, 1f)) {
            // Gets the current time on every frame, so the chips move and fade on each
            // recomposition.
            Orbit(time)
        }
        Spacer(Modifier.height(pt(12f)))
        // Gives the name field a fixed 297 width and left-aligns it inside that box, while the
        // outer column keeps the box centred.
        Box(Modifier.width(pt(297f)), contentAlignment = Alignment.TopStart) {
            NameField(name, onName, onNameDone)
        }
    }
}

/** Sample goals and charges circling the app icon on two counter-rotating
 *  orbits; the chips fade in over the first 1.1 s. */
@Composable
private fun Orbit(time: Float) {
    // Ramps linearly from 0 to 1 and then holds at 1. For example, at 0.55 s the fade is 0.5, and
    // from 1.1 s on it is 1.
    val fade = minOf(1f, time / 1.1f)
    val all = remember { chips() }
    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        // Every size and position below is a multiple of this unit, so the whole showcase scales
        // together.
        val uW = LocalWideUnit.current
        // The showcase is at most 560 units wide.
        val vw = minOf(maxWidth.value, 560f * uW)
        // With uW = 1, innerS is 0.76. That gives cy = 190, r1 ≈ 127.7, r2 = 171 and a total
        // height of 380.
        val innerS = 0.76f * uW
        val cx = vw / 2f
        val cy = 250f * innerS
        val r1 = 168f * innerS
        val r2 = 225f * innerS
        // Canvas drawing works in pixels, so each dp value is multiplied by this density before it
        // is drawn. Only the font scale was pinned to 1 above; the density here is unchanged.
        val base = LocalDensity.current.density
        // The outer box takes the full width. The inner box is exactly vw wide and centred in it,
        // so every chip and icon offset below is measured from the inner box's top-left corner.
        Box(Modifier.fillMaxWidth().height((500f * innerS).dp)) {
        Box(Modifier.align(Alignment.TopCenter).requiredSize(vw.dp, (500f * innerS).dp)) {
            val orbitColor = Theme.accent.copy(alpha = 0.22f)
            // Dashed rings for both orbits.
            Canvas(Modifier.fillMaxSize()) {
                // Dashes are 1 dp wide, with 3 dp drawn and 4 dp skipped, all converted to pixels
                // with the same density.
                val dash = Stroke(
                    width = base,
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(3f * base, 4f * base)
                    ),
                )
                // Both rings share one centre. The inner ring uses r1 and the outer ring uses r2,
                // matching the radii the chips are placed on.
                drawCircle(orbitColor, r1 * base, Offset(cx * base, cy * base), style = dash)
                drawCircle(orbitColor, r2 * base, Offset(cx * base, cy * base), style = dash)
            }
            // The outer orbit turns one way, the inner one the other.
            outerOrder.forEachIndexed { n, idx ->
                OrbitChipAt(
                    cx, innerS, cy, fade, all[idx], r2,
                    n * 2 * Math.PI / outerOrder.size -
                        time * 14 * Math.PI / 180,
                )
            }
            // Outer chips are spread every 2π/7 and their angle falls by 14° per second, one turn
            // in about 25.7 s. Inner chips are spread every 2π/5, start 0.6 rad ahead, and gain
            // 20° per second, one turn in 18 s. The icon drawn after them is offset by 52, half of
            // its 104 size, so it is centred on (cx, cy) and drawn on top of any chip passing
            // under it.
            innerOrder.forEachIndexed { n, idx ->
                OrbitChipAt(
                    cx, innerS, cy, fade, all[idx], r1,
                    n * 2 * Math.PI / innerOrder.size + 0.6 +
                        time * 20 * Math.PI / 180,
                )
            }
            // Centre medallion: the app icon.
            Image(
                painterResource(Res.drawable.welcome_icon),
                null,
                Modifier
                    .offset((cx - 52f * innerS).dp, (cy - 52f * innerS).dp)
                    .size((104f * innerS).dp)
                    .shadow(8.dp, RoundedCornerShape(24f * innerS.dp))
                    .clip(RoundedCornerShape(24f * innerS.dp)),
            )
        }
        }
    }
}

/** Places a chip centred on the point at angle [a] on a circle of radius [r] around (cx, cy). */
@Composable
private fun OrbitChipAt(
    cx: Float,
    innerS: Float,
    cy: Float,
    fade: Float,
    chip: OrbitChip,
    r: Float,
    a: Double,
) {
    // Subtracting 76 and 25, half of the 152 × 50 chip, puts the chip's centre on the ring point
    // rather than its corner. For example, with a = 0, cx = 280, r = 171 and innerS = 0.76, x =
    // 280 + 171 − 57.76 = 393.24.
    val x = cx + r * cos(a).toFloat() - 76f * innerS
    // On screen, y grows downward, so a growing angle moves a chip clockwise and a shrinking angle
    // moves it counter-clockwise.
    val y = cy + r * sin(a).toFloat() - 25f * innerS
    // The offset is taken from the parent box's top-left corner. The shared fade value makes all
    // chips appear together.
    Chip(chip, innerS, Modifier.offset(x.dp, y.dp).alpha(fade))
}

/**
 * Draws one chip as a fixed-size white rounded card: a 28-wide tinted circle with an icon, then a
 * title with its amount filling the rest of the width. Every size is scaled by innerS, so the card
 * matches the orbit geometry.
 */
@Composable
private fun Chip(chip: OrbitChip, innerS: Float, modifier: Modifier) {
    // The size is set before the shadow and background, so both are drawn at exactly 152 × 50
    // scaled units.
    Row(
        modifier
            .size(152f * innerS.dp, 50f * innerS.dp)
            .shadow(3.dp, RoundedCornerShape(16f * innerS.dp))
            .background(Color.White, RoundedCornerShape(16f * innerS.dp))
            .padding(start = 5f * innerS.dp, end = 8f * innerS.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5f * innerS.dp),
    ) {
        // Tinted circle with the goal's emoji or the charge's picture.
        Box(
            Modifier.size(28f * innerS.dp).background(chip.tint, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Copying the fields to locals lets the null checks below apply to the values actually
            // used. An emoji wins if both are set; chips built by goal always have one and chips
            // built by diff always have a kind.
            val emoji = chip.emoji
            val kind = chip.kind
            if (emoji != null) {
                androidx.compose.material3.Text(
                    emoji,
                    fontSize = (16f * innerS).sp,
                )
            } else if (kind != null) {
                // Padding the picture by 6 on each side keeps it inside the circle.
                ReceiptPictureArt(kind, Modifier.fillMaxSize().padding(6f * innerS.dp))
            }
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Titles are held to two lines, because the chip's height is fixed and a longer text
            // would overflow the card.
            androidx.compose.material3.Text(
                stringResource(chip.title),
                color = receiptInk,
                fontSize = (11.5f * innerS).sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center, lineHeight = (12.5f * innerS).sp,
                maxLines = 2,
            )
            // Goal chips are formatted with wholeDollarSigned and charge chips with signedString.
            // Both receive Money built from the raw minor-unit amount.
            androidx.compose.material3.Text(
                if (chip.isGoal) MoneyFormatting.wholeDollarSigned(Money(chip.cents))
                else MoneyFormatting.signedString(Money(chip.cents)),
                color = Theme.accent, fontSize = (12.5f * innerS).sp, fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}

/** Centred single-line name field; it glows with an accent border while
 *  focused or empty. Line breaks typed or pasted become spaces. */
@Composable
fun NameField(value: String, onValueChange: (String) -> Unit, onDone: () -> Unit) {
    // Set only by onFocusChanged further down. It starts as false until the field gains focus.
    var focused by remember { mutableStateOf(false) }
    // The field keeps its accent style while it is empty, even without focus, and falls back to
    // the plain grey border only once it has text and loses focus.
    val pulse = focused || value.isEmpty()
    // The background and the border both use this one shape, so their corners line up.
    val shape = RoundedCornerShape(pt(12f))
    // The caller owns the text. This field only changes a newline to a space before handing the
    // text on, and the Done key action calls onDone.
    androidx.compose.foundation.text.BasicTextField(
        value = value,
        onValueChange = { onValueChange(it.replace('\n', ' ')) },
        textStyle = androidx.compose.ui.text.TextStyle(
            color = receiptInk, fontSize = ptSp(15f),
            textAlign = TextAlign.Center,
        ),
        keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
            capitalization = androidx.compose.ui.text.input.KeyboardCapitalization.Words,
            imeAction = androidx.compose.ui.text.input.ImeAction.Done,
        ),
        keyboardActions = androidx.compose.foundation.text.KeyboardActions(
            onDone = { onDone() },
        ),
        singleLine = true,
        cursorBrush = androidx.compose.ui.graphics.SolidColor(Theme.accent),
        modifier = Modifier
            .fillMaxWidth()
            .let { if (pulse) it.panelSurface(Color.Transparent, pt(12f), true) else it }
            .background(Color.White, shape)
            .border(
                if (pulse) pt(2f) else 1.dp,
                if (pulse) Theme.accent else Color(0xFFC9D3C6),
                shape,
            )
            .onFocusChanged { focused = it.isFocused },
        decorationBox = { inner ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = maxOf(44.dp, pt(39f)))
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The placeholder is drawn first in the same centred box, so the inner text field,
                // with its cursor, is drawn on top of it.
                if (value.isEmpty()) {
                    androidx.compose.material3.Text(
                        stringResource(Res.string.fr_your_name),
                        color = receiptSoft, fontSize = ptSp(15f),
                        textAlign = TextAlign.Center,
                    )
                }
                // This draws the editable text itself. If it is left out, the field shows no text
                // and no cursor.
                inner()
            }
        },
    )
}

/** A snapping wheel three rows tall; the row at the top of the list sits in
 *  the middle band and counts as selected. [bold] marks the centred row. */
@Composable
fun WheelColumn(
    items: List<String>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    bold: Boolean = true,
) {
    // Every row is exactly this tall. The three-row box and the one-row padding both rely on that
    // for the snapped item to line up with the highlight band.
    val rowHeight = 40.dp
    // Start at the current index.
    val listState = androidx.compose.foundation.lazy.rememberLazyListState(selectedIndex)
    // Flings end with an item snapped to the start of the list's visible area, which the padding
    // places in the middle band.
    val snap = androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior(listState)
    // Outside changes of the selection scroll the wheel, unless it is being dragged.
    androidx.compose.runtime.LaunchedEffect(selectedIndex) {
        // Skips the jump when the wheel already shows this index, or while a gesture is scrolling
        // it, so an outside change cannot override the user mid-drag.
        if (listState.firstVisibleItemIndex != selectedIndex && !listState.isScrollInProgress) {
            // scrollToItem jumps straight to the item without animating.
            listState.scrollToItem(selectedIndex)
        }
    }
    // Report the value only once scrolling has settled, clamped to the list.
    androidx.compose.runtime.LaunchedEffect(listState.isScrollInProgress) {
        if (!listState.isScrollInProgress) {
            // Clamping keeps an index past the last item from being reported. For example, an
            // index of 12 in a 10-item list is reported as 9.
            onSelected(listState.firstVisibleItemIndex.coerceIn(0, items.lastIndex))
        }
    }
    // The box is three rows (120 dp) tall, with the band and the list both centred inside it.
    Box(
        modifier
            .height(rowHeight * 3),
        contentAlignment = Alignment.Center,
    ) {
        // The highlight band behind the centred row.
        Box(
            Modifier
                .fillMaxWidth()
                .height(rowHeight)
                .background(receiptGreen.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
        )
        // A top and bottom padding of one row lets the first and last items scroll into the middle
        // band.
        LazyColumn(
            Modifier.fillMaxSize(),
            listState,
            contentPadding = PaddingValues(vertical = rowHeight),
            horizontalAlignment = Alignment.CenterHorizontally,
            flingBehavior = snap,
        ) {
            // An item counts as centred when its index equals the first visible index. That index
            // changes as the user scrolls, so the styling follows the wheel.
            items(items.size) { i ->
                val centred = i == listState.firstVisibleItemIndex
                Box(
                    Modifier.height(rowHeight).fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    // Only the centred row uses full ink. Its bold weight depends on the bold
                    // flag, and the other rows use a faded soft colour.
                    androidx.compose.material3.Text(
                        items[i],
                        color = if (centred) receiptInk else receiptSoft.copy(alpha = 0.55f),
                        fontSize = 17.sp,
                        fontWeight = if (centred && bold) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/** Decodes a goal's stored photo; null when it is missing or unreadable. */
fun desktopGoalBitmap(ref: String): ImageBitmap? = runCatching {
    // Any exception while resolving the file, reading its bytes or decoding the image is caught by
    // runCatching and turned into null.
    SkiaImage.makeFromEncoded(GoalPhotoStore.file(ref).readBytes()).toComposeImageBitmap()
}.getOrNull()
