/*
 * Renders one history week as a receipt-style card and formats that week's date label. WeekCard
 * builds the week name, the pluralized decision count and the signed total once. It hands the same
 * strings to both the accessibility description and weekCardContent, so spoken and visible text
 * agree. A locked section becomes clickable to open the older week and merges its children into
 * one semantics node. Other sections render with a plain modifier. historyWeekDateLabel converts
 * an instant to a local date in the calendar's zone before formatting it.
 */
package com.telvovia.desktop.history

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.history_diff_count_short
import com.telvovia.desktop.generated.resources.history_older_week_hint
import com.telvovia.desktop.generated.resources.history_week_card_description
import com.telvovia.desktop.generated.resources.history_week_of
import com.telvovia.desktop.generated.resources.week_total_ready
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.ReceiptPaper
import com.telvovia.desktop.support.shortMonthDay
import com.telvovia.desktop.support.trackedClickable
import com.telvovia.domain.HistoryWeekSection
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

@Composable
private fun WeekCard(
    section: HistoryWeekSection,
    appModel: AppModel,
    onOlderWeek: () -> Unit,
    onOpenDiff: (String) -> Unit,
) {
    val locked = section.isLocked()
    // The JVM default locale is read once and used for both the date label and the card content,
    // so the two always format alike.
    val locale = Locale.getDefault()
    val weekName = stringResource(
        Res.string.history_week_of,
        historyWeekDateLabel(section.weekStart, appModel.calendar.zoneId, locale),
    )
    val count = section.total.decisionCount
    // The count goes in twice: the first picks the plural form, the second fills the number into
    // the text.
    val countText = pluralStringResource(Res.plurals.history_diff_count_short, count, count)
    // The plus sign is added only when showsAmount is true, so the ready text from
    // weekTotalOrReady never gets a sign.
    val totalText = if (MoneyFormatting.showsAmount(section.total.diffCents)) {
        "+"
    } else {
        ""
    } + MoneyFormatting.weekTotalOrReady(
        section.total.diffCents,
        stringResource(Res.string.week_total_ready),
    )
    val weekDescription = stringResource(
        Res.string.history_week_card_description,
        weekName,
        countText,
        totalText,
    )
    val olderWeekHint = stringResource(Res.string.history_older_week_hint)
    val baseModifier = Modifier
    // Only locked weeks can be clicked to open the older week.
    val weekModifier = if (locked) {
        // Keyed on all three inputs, the semantics lambda is rebuilt only when the description,
        // hint or callback changes.
        val weekSemantics = remember(
            weekDescription,
            olderWeekHint,
            onOlderWeek,
        ) {
            { semantics: SemanticsPropertyReceiver ->
                weekCardSemantics(
                    description = weekDescription,
                    hint = olderWeekHint,
                    onOlderWeek = onOlderWeek,
                    semantics = semantics,
                )
            }
        }
        baseModifier
            .trackedClickable("history", "open_older_week") { onOlderWeek() }
            .semantics(mergeDescendants = true, properties = weekSemantics)
    } else {
        baseModifier
    }
    Box(modifier = weekModifier) {
        ReceiptPaper(
            title = null,
        ) {
            weekCardContent(
                locked = locked,
                section = section,
                appModel = appModel,
                totalText = totalText,
                weekName = weekName,
                locale = locale,
                countText = countText,
                onOpenDiff = onOpenDiff,
            )
        }
    }
}

/**
 * The zone matters because an instant close to midnight can fall on different calendar days in
 * different zones.
 */
fun historyWeekDateLabel(
    instant: Instant,
    zone: ZoneId,
    locale: Locale,
): String =
    shortMonthDay(instant.atZone(zone).toLocalDate(), locale)
