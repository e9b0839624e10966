/*
 * Builds the scrolling body of the popup for editing a recurring draft: a top bar with a clear
 * action, rows picked by the draft's preset, an optional summary, an optional stop button, and a
 * Done button. The draft is never changed in place; every edit goes out as a new draft through
 * onDraft. The two MutableState flags belong to the caller: editing is written from the repeat
 * row's handler, and confirmingStop is only ever set to true here.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.action_done
import com.telvovia.desktop.generated.resources.plan_clear
import com.telvovia.desktop.generated.resources.plan_recurring_title
import com.telvovia.desktop.generated.resources.repeat_date
import com.telvovia.desktop.generated.resources.repeat_time
import com.telvovia.desktop.generated.resources.repeat_turn_off
import com.telvovia.desktop.support.trackedClickable
import com.telvovia.domain.RecurrencePreset
import org.jetbrains.compose.resources.stringResource

/**
 * Extends ColumnScope because the inner column needs weight, which only a parent Column provides.
 */
@Composable
private fun ColumnScope.recurringPopupBody(
    area: String,
    draft: RecurringDraft,
    onDraft: (RecurringDraft) -> Unit,
    onDone: () -> Unit,
    onStopRepeating: (() -> Unit)?,
    editing: MutableState<Boolean>,
    confirmingStop: MutableState<Boolean>,
) {
    val title = stringResource(Res.string.plan_recurring_title)
    // Clearing sends a copy with its first constructor property set to null; draft.isOn is passed
    // along to the top bar.
    FormTopBar(
        title, area, "clear_recurring", { onDraft(draft.copy(null)) },
        stringResource(Res.string.plan_clear), draft.isOn,
    )
    // With weight(1f, fill = false) the column takes no more than the space left over, so long
    // content scrolls instead of pushing the Done button off the popup.
    Column(
        modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The handler is given a callback that writes the caller's editing flag.
        RepeatRow(draft, area, repeatHandler(draft, onDraft) { editing.value = it })
        val presetInfo = draft.preset
        // The chips get an index from the ISO day number (Monday 1 to Sunday 7): Sunday 7 % 7 + 1
        // = 1, Monday 1 % 7 + 1 = 2, Saturday 6 % 7 + 1 = 7.
        if (presetInfo == RecurrencePreset.WEEKLY || presetInfo == RecurrencePreset.EVERY_TWO_WEEKS) {
            // Start day as a Sunday-first index (1 = Sunday).
            WeekdayChips(
                draft.weekdays,
                draft.start.dayOfWeek.value % 7 + 1,
                area,
            ) { onWeekdaysChanged(onDraft, draft, it) }
        }
        // Multi-month presets get the same rows as Monthly.
        if (presetInfo == RecurrencePreset.MONTHLY || presetInfo == RecurrencePreset.EVERY_THREE_MONTHS ||
            presetInfo == RecurrencePreset.EVERY_SIX_MONTHS
        ) {
            MonthlyRows(draft, area) { onMonthlyChanged(onDraft, it) }
        }
        // Date + time pickers and the "Ends" rows apply whenever repeating is on.
        if (draft.isOn) {
            LabeledRow(stringResource(Res.string.repeat_date)) {
                repeatDateContent(draft, area, onDraft)
            }
            LabeledRow(stringResource(Res.string.repeat_time)) {
                repeatTimeContent(draft, area, onDraft)
            }
            EndsRows(draft, area, onDraft)
        }
        // A null summary shows no text at all.
        draft.summary?.let {
            Text(
                it, modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 2.dp),
                color = Theme.inkSoft, fontSize = 13.sp, textAlign = TextAlign.Center,
            )
        }
        // Shown only when stopping is possible; asks for confirmation first.
        if (onStopRepeating != null) {
            // Tapping only sets confirmingStop; onStopRepeating is never called in this body, and
            // its nullness alone decides whether the button shows.
            Box(
                modifier = Modifier.padding(top = 6.dp).fillMaxWidth().heightIn(min = 48.dp)
                    .background(Theme.surface, RoundedCornerShape(12.dp))
                    .trackedClickable(area, "stop_repeating", role = Role.Button) { confirmingStop.value = true }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) { Text(stringResource(Res.string.repeat_turn_off), color = Theme.ink, fontSize = 16.sp, textAlign = TextAlign.Center) }
        }
    }

    // Placed outside the scrolling column, so Done stays at the bottom of the popup whatever the
    // scroll position.
    PopupDone(stringResource(Res.string.action_done), area, "done_recurring", onDone)
}
