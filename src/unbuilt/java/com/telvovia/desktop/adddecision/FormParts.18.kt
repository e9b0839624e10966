/*
 * Builds the body of the check-in popup: a heading, a scrollable list with one choice for every
 * CheckInTiming value, the custom-time buttons, and a Done button. The caller holds the current
 * selection and picked instant. Choices report back only through onSelect, onPick and onClose, and
 * the popup redraws when the caller passes new values. The small helpers below write the
 * picker-dialog state and style the label text inside a button row.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.action_done
import com.telvovia.desktop.generated.resources.plan_when_to_check_in
import com.telvovia.desktop.generated.resources.repeat_summary_short
import com.telvovia.desktop.support.plannedCheckInClock
import com.telvovia.domain.CheckInTiming
import com.telvovia.domain.UserCalendar
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

/*
 * Overlay content of the check-in popup: a heading, the list of check-in choices
 * and, when a custom time is chosen, the buttons for picking it.
 */
@Composable
private fun BoxScope.CheckInPopupOverlay(
    selection: CheckInTiming,
    selectedAt: Instant,
    zone: ZoneId,
    stored: Pair<*, *>,
    decisionMade: Instant,
    calendar: UserCalendar,
    locale: Locale,
    weekday: DateTimeFormatter,
    trackArea: String,
    onSelect: (CheckInTiming) -> Unit,
    onPick: (Instant) -> Unit,
    onClose: () -> Unit,
) {
    PopupCard(460.dp) {
        // The heading() semantics mark this title as a heading for accessibility services, and
        // heightIn keeps its row at least 48 dp tall.
        Text(
            text = stringResource(Res.string.plan_when_to_check_in),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(top = 12.dp)
                .semantics { heading() },
            color = Theme.ink,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
            textAlign = TextAlign.Center,
        )
        // weight(1f, fill = false) lets the list grow only into the space left beside the heading
        // and Done button without being stretched to fill it, and verticalScroll makes any
        // overflow scroll.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Choices appear in the enum's declaration order.
            for (option in CheckInTiming.entries) {
                val time = when (option) {
                    // The custom choice shows a weekday and clock only while it is the current
                    // selection, built from selectedAt in the given zone. Otherwise its time is
                    // null.
                    CheckInTiming.PICK_A_TIME -> if (selection == CheckInTiming.PICK_A_TIME) {
                        val picked = selectedAt.atZone(zone)
                        stringResource(
                            Res.string.repeat_summary_short,
                            weekday.format(picked),
                            plannedCheckInClock(picked.toLocalTime(), locale),
                        )
                    } else {
                        null
                    }

                    else -> {
                        // Each fixed choice gets its due instant from checkInTime, which is passed
                        // the current selection and selectedAt as well as the option. Only the
                        // local clock time in zone is shown, with no date.
                        val due = checkInTime(option, selection, stored, decisionMade, calendar, selectedAt)
                        plannedCheckInClock(due.atZone(zone).toLocalTime(), locale)
                    }
                }
                // option.rawValue and the "choose_check_in" kind identify this tap to the tracking
                // area.
                ChoiceBox(
                    title = title(option),
                    time = time,
                    selected = selection == option,
                    trackArea = trackArea,
                    targetKind = "choose_check_in",
                    targetId = option.rawValue,
                ) {
                    // onSelect always runs first. Fixed choices then close the popup, but
                    // PICK_A_TIME keeps it open so the time buttons below can appear.
                    onSelect(option)
                    if (option != CheckInTiming.PICK_A_TIME) onClose()
                }
            }
            // This reads the selection parameter, so the buttons only show once the caller has
            // passed PICK_A_TIME back in after onSelect.
            if (selection == CheckInTiming.PICK_A_TIME) {
                PickedTimeButtons(
                    picked = selectedAt,
                    zone = zone,
                    trackArea = trackArea,
                    onPick = onPick,
                )
            }
        }
        PopupDone(stringResource(Res.string.action_done), trackArea, "done_check_in", onClose)
    }
}

/* Opens the given picker dialog of the picked-time buttons. */
private fun openPickDialog(dialogState: MutableState<PickDialog>, kind: PickDialog) {
    // The state holds one PickDialog value, so opening a kind replaces whichever dialog was set
    // before, and composables reading it recompose.
    dialogState.value = kind
}

/* Label shown inside each picked-time button. */
@Composable
private fun RowScope.PickedTimeLabel(text: String) {
    // Uses the accent colour at 16 sp semibold, so every picked-time button's label looks the
    // same.
    Text(
        text = text,
        color = Theme.accent,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
