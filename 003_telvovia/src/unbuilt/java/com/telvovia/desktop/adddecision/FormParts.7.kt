/*
 * Builds the add-decision form pieces that show the diff amount and let the user choose when to
 * check in. DiffStamp shows a personalized title beside the signed amount, or a dashed placeholder
 * that follows the currency symbol's position. The check-in pieces share one set of inputs: the
 * selected CheckInTiming, a picked Instant, the instant the form opened, the user's calendar and
 * an optional stored timing-and-instant pair. checkInTime resolves the instant for an option, and
 * checkInSummary turns it into short text. Both CheckInTimingField and the rows of CheckInPopup
 * call checkInSummary, so the field and the popup describe a choice the same way. The popup
 * reports changes only through onSelect, onPick and onDone.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.form_diff_not_shown
import com.telvovia.desktop.generated.resources.plan_check_in_title
import com.telvovia.desktop.generated.resources.plan_timing_later_today
import com.telvovia.desktop.generated.resources.plan_timing_pick_a_time
import com.telvovia.desktop.generated.resources.plan_timing_tomorrow_morning
import com.telvovia.desktop.generated.resources.repeat_summary_short
import com.telvovia.desktop.support.LocalDisplayName
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.PersonalizedTitleKind
import com.telvovia.desktop.support.personalizedTitle
import com.telvovia.desktop.support.plannedCheckInClock
import com.telvovia.domain.CheckInTiming
import com.telvovia.domain.DisplayName
import com.telvovia.domain.Money
import com.telvovia.domain.UserCalendar
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

/** The signed diff amount beside its title, with a placeholder while there is no amount. */
@Composable
fun DiffStamp(amount: Money?) {
    val name = LocalDisplayName.current.value
    val localized = personalizedTitle(PersonalizedTitleKind.DIFF, name)
    // Used only when personalizedTitle returns an empty string; with no display name it falls back
    // to "Your".
    val lead = name?.let { DisplayName.possessive(it) } ?: "Your"
    // A null amount leaves shown null, which switches the text to the placeholder, the color to
    // the rule color and the content description to notShown.
    val shown = amount?.let(MoneyFormatting::signedString)
    // Placeholder follows the currency symbol's position.
    val placeholder =
        if (MoneyFormatting.symbolLeading) "+${MoneyFormatting.currencySymbol}---"
        else "+---${MoneyFormatting.currencySymbol}"
    // Screen readers hear this string instead of the placeholder's dashes while there is no
    // amount.
    val notShown = stringResource(Res.string.form_diff_not_shown)
    val label: @Composable () -> Unit = {
        Text(
            localized.ifEmpty { lead },
            color = KeepColors.navy,
            fontSize = 14.sp,
            fontStyle = FontStyle.Italic,
            fontFamily = Newsreader,
        )
    }
    val stamp: @Composable () -> Unit = {
        Text(
            text = shown ?: placeholder,
            color = if (shown != null) KeepColors.navy else KeepColors.rule,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = Newsreader,
            modifier = Modifier.semantics { contentDescription = shown ?: notShown },
        )
    }
    // BoxWithConstraints exposes maxWidth. Below CardLayout.FORM_WIDE_WIDTH the row is drawn 13dp
    // lower. An offset moves only where the row is drawn, so the space it takes in layout does not
    // change.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .then(
                    if (maxWidth < CardLayout.FORM_WIDE_WIDTH)
                        Modifier.offset(y = 13.dp)
                    else
                        Modifier
                ),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The row is end-aligned, so the label sits to the left of the amount with a 10dp gap.
            label()
            Spacer(Modifier.width(10.dp))
            stamp()
        }
    }
}

/**
 * The when has no else branch, so adding a CheckInTiming value stops compilation until it gets a
 * title here.
 */
@Composable
fun CheckInTiming.title(): String = when (this) {
    CheckInTiming.LATER_TODAY -> stringResource(Res.string.plan_timing_later_today)
    CheckInTiming.TOMORROW_MORNING -> stringResource(Res.string.plan_timing_tomorrow_morning)
    CheckInTiming.PICK_A_TIME -> stringResource(Res.string.plan_timing_pick_a_time)
}

@Composable
fun CheckInTimingField(
    selection: CheckInTiming?,
    pick: Instant,
    opened: Instant,
    calendar: UserCalendar,
    trackArea: String,
    stored: Pair<CheckInTiming, Instant>? = null,
    onOpen: () -> Unit,
) {
    // The same string is the section heading and the field's text while nothing is selected.
    val label = stringResource(Res.string.plan_check_in_title)
    FormSection(label) {
        // The selection is passed both as the option and as the selection. A stored instant is
        // therefore shown whenever its timing matches the current choice.
        Text(
            text = selection?.let { checkInSummary(it, pick, selection, stored, opened, calendar) } ?: label,
            color = KeepColors.navy,
            fontSize = 13.sp,
            modifier = Modifier
                .fillMaxWidth()
                .testTag(trackArea)
                .clickable(onClick = onOpen)
                .padding(vertical = 8.dp),
        )
    }
}

/** The stored time when it belongs to the selected option, else the option's own check-in time. */
fun checkInTime(
    option: CheckInTiming,
    selection: CheckInTiming?,
    stored: Pair<CheckInTiming, Instant>?,
    opened: Instant,
    calendar: UserCalendar,
    pick: Instant,
): Instant =
    if (stored != null && stored.first == option && selection == option) stored.second
    else Instant.ofEpochMilli(option.window(opened, calendar, pick).checkInAtMillis)

@Composable
fun checkInSummary(
    option: CheckInTiming,
    pick: Instant,
    selection: CheckInTiming?,
    stored: Pair<CheckInTiming, Instant>?,
    opened: Instant,
    calendar: UserCalendar,
): String {
    // The default locale is read on every call, so the weekday and clock text follow a locale
    // change on the next recomposition.
    val locale = Locale.getDefault()
    val zone = calendar.zoneId
    // PICK_A_TIME always shows pick and never the stored instant. Other options go through
    // checkInTime. For example, with stored = (LATER_TODAY, t), the LATER_TODAY summary shows t
    // only while LATER_TODAY is also selected. Otherwise it uses the option's window computed from
    // opened, calendar and pick.
    val at = if (option == CheckInTiming.PICK_A_TIME) pick
    else checkInTime(option, selection, stored, opened, calendar, pick)
    // The instant is converted to the user's calendar zone before any formatting, so both the day
    // and the clock are local to that zone.
    val local = at.atZone(zone)
    // A picked time is labeled by its abbreviated weekday, e.g. "Tue" for pattern EEE in an
    // English locale. The preset options use their own titles instead.
    val label = if (option == CheckInTiming.PICK_A_TIME) {
        DateTimeFormatter.ofPattern("EEE", locale).format(local)
    } else {
        option.title()
    }
    // The final text puts the label and the planned clock time into the short summary resource.
    return stringResource(Res.string.repeat_summary_short, label, plannedCheckInClock(local.toLocalTime(), locale))
}

@Composable
fun CheckInPopup(
    selection: CheckInTiming?,
    onSelect: (CheckInTiming) -> Unit,
    pick: Instant,
    onPick: (Instant) -> Unit,
    opened: Instant,
    calendar: UserCalendar,
    trackArea: String,
    stored: Pair<CheckInTiming, Instant>? = null,
    onDone: () -> Unit,
) {
    val zone = calendar.zoneId
    val locale = Locale.getDefault()
    val weekday = remember(locale) { DateTimeFormatter.ofPattern("EEE", locale) }

    // Overlay receives onDone, and the popup has no other close path.
    Overlay(onDone) {
        Column(
            modifier = Modifier
                .padding(top = 48.dp, start = 24.dp)
                .width(206.dp)
                .testTag(trackArea)
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
                .background(Color.White)
                .border(1.dp, KeepColors.rule, androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
                .pickerField()
                .padding(8.dp),
        ) {
            // PICK_A_TIME is passed as the selection. Because checkInSummary ignores the stored
            // instant for this option, the subtitle always mirrors the wheels.
            OptionRow(
                title = stringResource(Res.string.plan_timing_pick_a_time),
                subtitle = checkInSummary(CheckInTiming.PICK_A_TIME, pick, CheckInTiming.PICK_A_TIME, stored, opened, calendar),
                selected = selection == CheckInTiming.PICK_A_TIME,
                choose = { onSelect(it) },
            )
            // Today is taken from the instant the form opened, in the user's zone. The wheels
            // therefore stay anchored to that day even if the clock passes midnight while the
            // popup is open.
            StartTimeWheels(value = pick, onChange = onPick, today = opened.atZone(zone).toLocalDate())

            // A thin rule separates the custom time from the preset options below it.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .height(0.75.dp)
                    .background(KeepColors.rule)
            )
            // The real selection is passed here, so a stored instant appears only under the preset
            // that is currently selected.
            OptionRow(
                title = stringResource(Res.string.plan_timing_later_today),
                subtitle = checkInSummary(CheckInTiming.LATER_TODAY, pick, selection, stored, opened, calendar),
                selected = selection == CheckInTiming.LATER_TODAY,
                choose = { onSelect(it) },
            )
            // This row works like LATER_TODAY. Its subtitle shows the window's check-in time
            // unless a matching stored instant applies.
            OptionRow(
                title = stringResource(Res.string.plan_timing_tomorrow_morning),
                subtitle = checkInSummary(CheckInTiming.TOMORROW_MORNING, pick, selection, stored, opened, calendar),
                selected = selection == CheckInTiming.TOMORROW_MORNING,
                choose = { onSelect(it) },
            )
        }
    }
}
