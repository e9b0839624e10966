/*
 * Renders the deliberate wants from appModel.thinkingItems() as two home sections, split by
 * comparing each want's checkInAtMillis with the caller's nowMillis: due wants become full cards
 * and later ones become a compact list. Both paths offer the same three answers (skip, bought,
 * wait longer). Each answer goes through answer() to an AppModel call keyed by plan.id. Wait
 * longer opens WaitMenu, which offers every ThinkingWait. Menu visibility lives in remembered
 * Compose state local to each card or row, and askDate turns a row's check-in time into short
 * text.
 */
package com.telvovia.desktop.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.adddecision.title
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.thinking_bought
import com.telvovia.desktop.generated.resources.thinking_card_question
import com.telvovia.desktop.generated.resources.thinking_list_header
import com.telvovia.desktop.generated.resources.thinking_list_row
import com.telvovia.desktop.generated.resources.thinking_skip
import com.telvovia.desktop.generated.resources.thinking_wait_longer
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.domain.Plan
import com.telvovia.domain.ThinkingWait
import java.io.IOException
import java.time.Instant
import java.time.Year
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

/**
 * The "still thinking?" cards asking about the deliberate wants whose wait has come due, stacked in
 * a column, one card per due want. Shows nothing when no want has come due.
 */
@Composable
fun ThinkingDueSection(appModel: AppModel, nowMillis: Long) {
    // Inclusive bound: a want whose checkInAtMillis equals nowMillis counts as due. The list
    // section filters with the strict opposite, so for the same nowMillis and items each want
    // appears in only one section.
    val due = appModel.thinkingItems().filter { it.checkInAtMillis <= nowMillis }
    // Returning before the Column means an empty section adds no bottom padding either.
    if (due.isEmpty()) return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 0.dp, top = 0.dp, start = 0.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Each card holds its own wait-menu state, so opening one card's menu leaves the others
        // closed.
        due.forEach { plan -> ThinkingCard(appModel, plan) }
    }
}

/**
 * The waiting deliberate wants and when each resurfaces. Tapping a want reveals the same
 * skip/bought/wait actions as the due card. Empty when nothing is waiting.
 */
@Composable
fun ThinkingListSection(appModel: AppModel, nowMillis: Long) {
    // Strictly later than nowMillis, the complement of the due filter above.
    val waiting = appModel.thinkingItems().filter { it.checkInAtMillis > nowMillis }
    if (waiting.isEmpty()) return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 0.dp, top = 4.dp, start = 0.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header is uppercased in code, so the resource text's own casing is not shown.
        Text(
            stringResource(Res.string.thinking_list_header).uppercase(),
            color = Theme.inkSoft,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.2.sp,
        )
        for (plan in waiting) {
            // Two flags per row: the answers menu and the wait menu are separate popups, and only
            // one is opened at a time by the handlers below.
            var showingAnswers by remember { mutableStateOf(false) }
            var showingWaits by remember { mutableStateOf(false) }
            // Formatted once per row and reused in the row text and in the skip item's label.
            val price = MoneyFormatting.string(plan.plannedCents)
            // The Box gives both dropdowns an anchor at this row, so they open next to the tapped
            // want.
            Box {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Theme.surface)
                        .clickable { showingAnswers = true }
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Text(
                        plan.label, color = Theme.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    )
                    // The resource takes the price and the short ask date as its two format
                    // arguments, in that order.
                    Text(
                        stringResource(
                            Res.string.thinking_list_row,
                            price,
                            askDate(plan.checkInAtMillis),
                        ),
                        color = Theme.inkSoft,
                        fontSize = 15.sp,
                    )
                }
                // The due card's answers (skip/bought) plus its wait-longer choice.
                DropdownMenu(
                    expanded = showingAnswers,
                    onDismissRequest = { showingAnswers = false },
                ) {
                    DropdownMenuItem(
                        text = { Text(stringResource(Res.string.thinking_skip, plan.label, price)) },
                        onClick = {
                            showingAnswers = false
                            answer { appModel.skipThinkingItem(plan.id) }
                        },
                    )
                    DropdownMenuItem(
                        text = { Text(stringResource(Res.string.thinking_bought, plan.label)) },
                        onClick = {
                            showingAnswers = false
                            answer { appModel.boughtThinkingItem(plan.id) }
                        },
                    )
                    // This item does not answer the want; it swaps the answers menu for the wait
                    // menu by flipping both flags in one click.
                    DropdownMenuItem(
                        text = { Text(stringResource(Res.string.thinking_wait_longer)) },
                        onClick = {
                            showingAnswers = false
                            showingWaits = true
                        },
                    )
                }
                // Picking a wait closes this menu through WaitMenu's own onDismiss before
                // waitLonger runs.
                WaitMenu(
                    expanded = showingWaits,
                    onDismiss = { showingWaits = false },
                    onPick = { answer { appModel.waitLonger(plan.id, it) } },
                )
            }
        }
    }
}

/**
 * One due want as a card: a question with the price, a filled skip button, then bought and
 * wait-longer outlined buttons that wrap in a FlowRow on narrow widths. The buttons call the same
 * AppModel methods as the list rows' menu items. The only state is the wait-menu flag.
 */
@Composable
private fun ThinkingCard(appModel: AppModel, plan: Plan) {
    val price = MoneyFormatting.string(plan.plannedCents)
    var showingWaits by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Theme.surface)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                stringResource(Res.string.thinking_card_question, plan.label),
                color = Theme.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(price, color = Theme.inkSoft, fontSize = 15.sp)
        }

        // Skip is the only filled, accent-coloured button, which sets it apart from the outlined
        // answers.
        Button(
            onClick = { answer { appModel.skipThinkingItem(plan.id) } },
            modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Theme.accent, contentColor = Theme.onAccent),
        ) {
            Text(
                stringResource(Res.string.thinking_skip, plan.label, price),
                fontWeight = FontWeight.SemiBold,
            )
        }

        // FlowRow lets the two outlined buttons drop to a second line when the card is too narrow
        // to hold both.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OutlinedButton(
                onClick = { answer { appModel.boughtThinkingItem(plan.id) } },
                modifier = Modifier.defaultMinSize(minHeight = 44.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Theme.inkSoft),
            ) { Text(stringResource(Res.string.thinking_bought, plan.label)) }

            // Wrapping the button and its menu in one Box anchors the wait menu under the
            // wait-longer button.
            Box {
                OutlinedButton(
                    onClick = { showingWaits = true },
                    modifier = Modifier.defaultMinSize(minHeight = 44.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Theme.accent),
                ) { Text(stringResource(Res.string.thinking_wait_longer)) }
                WaitMenu(
                    expanded = showingWaits,
                    onDismiss = { showingWaits = false },
                    onPick = { wait -> answer { appModel.waitLonger(plan.id, wait) } },
                )
            }
        }
    }
}

/** The wait-longer menu, one item per wait choice. */
@Composable
private fun WaitMenu(expanded: Boolean, onDismiss: () -> Unit, onPick: (ThinkingWait) -> Unit) {
    // A stateless menu: the caller owns the expanded flag and clears it through onDismiss.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
    ) {
        // One item per enum constant, in declaration order. Adding a ThinkingWait constant adds a
        // menu item with no change here.
        ThinkingWait.entries.forEach { wait ->
            DropdownMenuItem(
                text = { Text(wait.title) },
                onClick = {
                    onDismiss()
                    onPick(wait)
                },
            )
        }
    }
}

/** The want's ask date, without the year while it falls this year — "Jul 28" / "2 Aug" / "3 Dec 2027". */
private fun askDate(millis: Long): String {
    // Uses the system zone, the same zone Year.now() uses below, so the year check and the shown
    // date agree.
    val date = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
    val locale = Locale.getDefault()
    val medium = DateTimeFormatter
        .ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(locale)
        .format(date)
    // The medium pattern may put the year at either end or with a preposition, so drop it wherever
    // it sits, plus its separators — but only while the ask falls this year; another year keeps it.
    return if (date.year == Year.now().value) {
        // The regex takes out any commas or spaces before the year, the year digits, and every
        // following character that is neither a letter nor a digit. For a month-day-comma-year
        // pattern, this leaves just month and day. trim() clears any space left at either end.
        medium.replace(Regex("[,\\s]*${date.year}[^\\p{L}\\p{N}]*"), "").trim()
    } else {
        // The year is kept whenever the ask date falls in a different calendar year, past or
        // future.
        medium
    }
}

/**
 * Runs one AppModel answer. An IOException from it is caught and dropped, so it does not escape
 * the click handler. Any other exception still propagates. Being inline, the lambda is expanded at
 * each call site.
 */
private inline fun answer(action: () -> Unit) {
    try { action() } catch (_: IOException) { }
}
