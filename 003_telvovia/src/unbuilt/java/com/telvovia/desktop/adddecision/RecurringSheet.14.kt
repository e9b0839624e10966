/*
 * Shows a popup for editing a custom repeat rule held in a RecurringDraft. The popup keeps no
 * draft state of its own: each control builds a changed copy of the draft and hands it to onDraft,
 * and the caller must pass that copy back for the screen to update. The chosen frequency decides
 * which extra section appears, weekday chips for weekly or month rows for monthly. Every control
 * gets the same area string together with its own identifier.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.action_done
import com.telvovia.desktop.generated.resources.repeat_custom_title
import com.telvovia.desktop.generated.resources.repeat_every
import com.telvovia.desktop.generated.resources.repeat_frequency
import com.telvovia.desktop.generated.resources.repeat_frequency_daily
import com.telvovia.desktop.generated.resources.repeat_frequency_monthly
import com.telvovia.desktop.generated.resources.repeat_frequency_weekly
import com.telvovia.desktop.generated.resources.repeat_on
import com.telvovia.domain.RecurrenceFrequency
import org.jetbrains.compose.resources.stringResource

/**
 * The area is forwarded to the top bar, every row and the Done button, so all controls in the
 * popup share it.
 */
@Composable
private fun CustomRepeatPopup(
    draft: RecurringDraft,
    onDraft: (RecurringDraft) -> Unit,
    area: String,
    onDone: () -> Unit,
) {
    Overlay(onDone) {
        PopupCard(maxWidth = 460.dp) {
            FormTopBar(
                title = stringResource(Res.string.repeat_custom_title),
                onBack = {},
                area = area,
                backTag = "cancel",
            )
            // Weight with fill = false lets the scrolling form shrink to its content, and it never
            // takes more than the space the card has left, so the Done button below stays
            // reachable.
            Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                FormSection(stringResource(Res.string.repeat_frequency)) { FrequencyRow(draft, area) { onDraft(it) } }
                FormSection(stringResource(Res.string.repeat_every)) { IntervalRow(draft, area) { onDraft(it) } }
                if (draft.frequency == RecurrenceFrequency.WEEKLY) {
                    // Worked example: a Monday start has dayOfWeek value 1, giving 1 % 7 + 1 = 2,
                    // while a Sunday has value 7, giving 0 + 1 = 1.
                    FormSection(stringResource(Res.string.repeat_on)) {
                        // Fallback when no day is selected: the start date's weekday, counted from Sunday = 1.
                        WeekdayChips(draft.weekdays, draft.start.dayOfWeek.value % 7 + 1, area) { onDraft(draft.copy(weekdays = it)) }
                    }
                }
                // A daily rule shows only the frequency and interval rows. Switching frequency
                // keeps the old weekdays in the draft, because FrequencyRow copies only the
                // frequency field.
                if (draft.frequency == RecurrenceFrequency.MONTHLY) {
                    FormSection(stringResource(Res.string.repeat_on)) { MonthlyRows(draft, area) { onDraft(it) } }
                }
                // Nothing is drawn when the draft has no summary.
                draft.summary?.let { Text(it, fontSize = 13.sp, color = Theme.inkSoft, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center) }
            }
            PopupDone(stringResource(Res.string.action_done), area, "done_custom_repeat", onDone)
        }
    }
}

/**
 * The open flag is local to this row and controls only whether the menu is showing. Picking an
 * option sends a draft copy in which only frequency has changed.
 */
@Composable
private fun FrequencyRow(draft: RecurringDraft, area: String, onChange: (RecurringDraft) -> Unit) {
    var open by remember { mutableStateOf(false) }
    val opts = listOf(RecurrenceFrequency.DAILY to stringResource(Res.string.repeat_frequency_daily),
        RecurrenceFrequency.WEEKLY to stringResource(Res.string.repeat_frequency_weekly),
        RecurrenceFrequency.MONTHLY to stringResource(Res.string.repeat_frequency_monthly))
    val label = stringResource(Res.string.repeat_frequency)
    // A frequency outside the three listed options finds no match, so the closed menu shows the
    // monthly label.
    val valueText = opts.firstOrNull { it.first == draft.frequency }?.second ?: stringResource(Res.string.repeat_frequency_monthly)
    Box {
        // The label and current value are exposed as the content and state descriptions, so
        // assistive tools read both the field and its selection.
        Box(modifier = Modifier.tag(area, "select_repeat_frequency")
            .semantics { contentDescription = label; stateDescription = valueText }
            .clickable { open = true }.pointerHoverIcon(PointerIcon.Hand),
            contentAlignment = Alignment.CenterStart) { MenuValue(valueText) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            opts.forEach { (freq, lab) ->
                DropdownMenuItem(text = { Text(lab) }, onClick = { onChange(draft.copy(frequency = freq)); open = false },
                    modifier = Modifier.tag(area, "option_repeat_frequency_${freq.name}"))
            }
        }
    }
}
