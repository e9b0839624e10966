/*
 * Builds parts of the add-decision form in Compose: a layout that sets a label and a stamp side by
 * side or stacked depending on available width, a check-in timing field that hands a computed
 * summary, tracking names and an open callback to FormValueBox, and a helper that flags a
 * semantics node as a heading.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp
import com.telvovia.domain.CheckInTiming
import com.telvovia.domain.UserCalendar
import java.time.Instant

/** Puts the label beside the stamp when the box is wide enough, otherwise stacks them. */
@Composable
private fun diffStampBoxContent(
    label: @Composable () -> Unit,
    stamp: @Composable () -> Unit,
    scope: BoxWithConstraintsScope,
) {
    // Compares against the box's maximum width constraint, so a 320 dp box gets the row and a 280
    // dp box the stacked column; exactly 300 dp still counts as wide.
    if (
        scope.maxWidth >= 300.dp
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
        ) {
            label()
            stamp()
        }
    } else {
        // The narrow layout centres both parts and keeps them only 2 dp apart, against 14 dp in
        // the row.
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            label()
            stamp()
        }
    }
}

@Composable
private fun checkInTimingFieldBody(
    selection: CheckInTiming?,
    checkAt: Instant?,
    billPeriodAnchor: Pair<*, *>?,
    resultsAt: Instant?,
    calendar: UserCalendar?,
    trackArea: String,
    label: String,
    onOpen: () -> Unit,
) {
    // Without a selection the summary is worded for the later-today timing.
    val timing = selection ?: CheckInTiming.LATER_TODAY
    // Both the defaulted timing and the raw nullable selection are passed, so the summary gets
    // whether a choice was actually made as well as the timing used for its wording.
    FormValueBox(
        text =
            checkInSummary(
                timing,
                checkAt,
                selection,
                billPeriodAnchor,
                resultsAt,
                calendar,
            ),
        trackArea = trackArea,
        trackTarget = "open_check_in",
        label = label,
        onOpen = onOpen,
    )
}

/** Marks this semantics node as a heading. */
private fun SemanticsPropertyReceiver.markHeading() = heading()
