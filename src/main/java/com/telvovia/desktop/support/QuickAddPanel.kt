/*
 * Builds a tray-sized panel where the user picks a receipt picture, types a planned and an actual
 * amount, sees the difference update live, and logs it through AppModel.logDecision. Both amounts
 * are kept as raw text and reparsed into Money on every recomposition. A successful log sets a
 * stamp that freezes the shown diff, disables the log button and, after a short delay, calls
 * onDone. Beneath the receipt sit an optional upgrade row and an open-app row, both drawn by a
 * private row helper.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.category_coffee
import com.telvovia.desktop.generated.resources.category_dining
import com.telvovia.desktop.generated.resources.category_entertainment
import com.telvovia.desktop.generated.resources.category_other
import com.telvovia.desktop.generated.resources.category_shopping
import com.telvovia.desktop.generated.resources.category_transportation
import com.telvovia.desktop.generated.resources.quick_add_log_it
import com.telvovia.desktop.generated.resources.tray_log_a_diff
import com.telvovia.desktop.generated.resources.tray_open_app
import com.telvovia.desktop.generated.resources.tray_upgrade_to_plus
import com.telvovia.desktop.generated.resources.walkthrough_actually_spent
import com.telvovia.desktop.generated.resources.walkthrough_ready_to_spend
import com.telvovia.desktop.generated.resources.walkthrough_your_diff
import com.telvovia.domain.Money

import kotlinx.coroutines.delay

import org.jetbrains.compose.resources.stringResource

/**
 * Used only for the menu row text; green fills the log button.
 */
private val ink = Color(0xFF14211A)
private val green = Color(0xFF1F4A33)

/** The category key for each receipt picture. */
fun ReceiptPicture.categoryKey(): String = when (this) {
    ReceiptPicture.COFFEE -> "coffee"
    ReceiptPicture.DINING -> "dining"
    ReceiptPicture.SHOPPING -> "shopping"
    // The keys follow the category resource names rather than the enum names, so RIDES becomes
    // "transportation" and FUN becomes "entertainment".
    ReceiptPicture.RIDES -> "transportation"
    ReceiptPicture.FUN -> "entertainment"
    ReceiptPicture.OTHER -> "other"
}

/**
 * The "log a diff" quick-add panel shown from the tray.
 *
 * Tap a receipt picture, type the planned amount, type what you actually spent, and the diff is
 * computed as you go. Beneath it sit the upgrade and open-app rows.
 */
@Composable
fun QuickAddPanel(
    appModel: AppModel,
    showUpgrade: Boolean,
    onUpgrade: () -> Unit,
    onOpen: () -> Unit,
    onDone: () -> Unit,
) {
    // Null means no category was chosen, and logDecision then gets a null label and a null
    // category key.
    var picked by remember { mutableStateOf<ReceiptPicture?>(null) }
    var plannedText by remember { mutableStateOf("") }
    var actualText by remember { mutableStateOf("") }
    // Holds the formatted diff once a log succeeds; it also keys the LaunchedEffect that closes
    // the panel.
    var stamp by remember { mutableStateOf<String?>(null) }

    // Both amount fields are parsed with the same digit count and grouping mark, so planned and
    // actual can be compared directly.
    val digits = MoneyFormatting.minorUnitDigits
    val mark = MoneyFormatting.groupingMark
    // Null when the text is empty, does not parse, or parses to zero or less.
    val planned = Money.parsing(plannedText, digits, mark)?.takeIf { it > Money.zero }
    // An empty field counts as zero, so planned 20 with a blank actual already shows a diff of 20,
    // while text that fails to parse gives null, which hides the diff and disables logging.
    val actual = if (actualText.isEmpty()) Money.zero else Money.parsing(actualText, digits, mark)

    // The log step indexes this list by ReceiptPicture.ordinal, so its order must match the enum's
    // declaration order.
    val labels = listOf(
        stringResource(Res.string.category_coffee),
        stringResource(Res.string.category_dining),
        stringResource(Res.string.category_shopping),
        stringResource(Res.string.category_transportation),
        stringResource(Res.string.category_entertainment),
        stringResource(Res.string.category_other),
    )

    // After a save the receipt shows the diff for a moment, then the panel closes.
    LaunchedEffect(stamp) {
        // The effect restarts whenever stamp changes, and the initial null run does nothing.
        if (stamp != null) {
            delay(1_200)
            onDone()
        }
    }

    // A fixed 400dp width sizes the panel for the tray.
    Column(
        modifier = Modifier.width(400.dp).background(Color(0xFFE9EEE7)).padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val title = stringResource(Res.string.tray_log_a_diff)
        val ready = stringResource(Res.string.walkthrough_ready_to_spend)
        val actuallySpent = stringResource(Res.string.walkthrough_actually_spent)
        val yourDiff = stringResource(Res.string.walkthrough_your_diff)
        // A local copy lets the null check below smart-cast the stamp.
        val stamped = stamp
        // Once stamped, the frozen value wins; otherwise a diff exists only when actual is at most
        // planned, e.g. planned 20.00 and actual 12.50 give signedString(7.50), and actual 25.00
        // gives null.
        val diff = stamped
            ?: planned?.takeIf { actual != null && it >= actual!! }?.let {
                MoneyFormatting.signedString(it.minus(actual!!))
            }

        // The first-diff receipt, at tray size.
        FirstDiffReceipt(
            title = title,
            categoryLabels = labels,
            picture = picked,
            onPicture = { picked = it },
            item = "",
            onItem = {},
            itemPlaceholder = "",
            plannedLabel = ready,
            planned = plannedText,
            onPlanned = { plannedText = it },
            actualLabel = actuallySpent,
            actual = actualText,
            onActual = { actualText = it },
            amountPlaceholder = MoneyFormatting.currencySymbol + "0",
            diffLabel = yourDiff,
            diff = diff,
            onTap = null,
            pictureSize = 32.dp,
            heightScale = 1.15f,
        )

        Spacer(Modifier.height(8.dp))

        // Nothing to log until there's a planned amount above 0, an actual at or below it,
        // and no stamp showing.
        val canLog = planned != null && actual != null && planned >= actual && stamped == null
        // Clipping before background and clickable rounds both the fill and the press ripple; a
        // disabled button keeps its green at 35% alpha.
        Box(
            modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (canLog) green else green.copy(alpha = 0.35f))
                .clickable(enabled = canLog) {
                    // Local non-null copies are captured for the call; the early returns skip the
                    // log if either amount is null at click time.
                    val p = planned ?: return@clickable
                    val a = actual ?: return@clickable
                    // The stamp is set only when logDecision returns normally, using the same
                    // planned-minus-actual diff; if it throws, the stamp stays null, so the panel
                    // stays open and the button stays enabled.
                    runCatching {
                        appModel.logDecision(
                            baseline = p,
                            actual = a,
                            label = picked?.let { labels[it.ordinal] },
                            categoryKey = picked?.categoryKey(),
                        )
                    }.onSuccess { stamp = MoneyFormatting.signedString(p.minus(a)) }
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(stringResource(Res.string.quick_add_log_it), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }

        // The upgrade row is drawn only when showUpgrade is true, while the open-app row is always
        // drawn.
        Spacer(Modifier.height(6.dp))
        // The remaining menu rows, beneath the receipt.
        if (showUpgrade) PanelRow("🧾  ${stringResource(Res.string.tray_upgrade_to_plus)}", onUpgrade)
        PanelRow(stringResource(Res.string.tray_open_app), onOpen)
    }
}

/**
 * Draws a full-width tappable menu row at least 40dp tall, with its text left-aligned and
 * vertically centred; clipping before clickable rounds its ripple to 8dp corners.
 */
@Composable
private fun PanelRow(text: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 40.dp)
            .clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = ink, fontSize = 15.sp, textAlign = TextAlign.Start)
    }
}
