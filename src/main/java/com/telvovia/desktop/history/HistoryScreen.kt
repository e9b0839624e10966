/*
 * Renders the weekly history screen. It derives week sections from the app model for a given
 * instant and builds a recap of all decisions, cached until the decision list changes. It resolves
 * localized strings and holds a nullable export message across recompositions, then passes all of
 * these to HistoryScreenContent inside a themed Scaffold. The summary card and recap lines show
 * the recap's week and diff counts through plural resources.
 */
package com.telvovia.desktop.history

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.history_export_dialog_title
import com.telvovia.desktop.generated.resources.history_export_failed
import com.telvovia.desktop.generated.resources.history_exported_to
import com.telvovia.desktop.generated.resources.history_recap_diffs
import com.telvovia.desktop.generated.resources.history_recap_weeks
import com.telvovia.desktop.generated.resources.week_total_ready
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.CategoryOption
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.ReceiptPaper
import com.telvovia.domain.HistoryRecap
import com.telvovia.domain.HistoryWeekSection
import java.time.Instant
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import com.telvovia.desktop.generated.resources.history_diff_count_short
import com.telvovia.desktop.generated.resources.history_older_week_hint
import com.telvovia.desktop.generated.resources.history_week_card_description
import com.telvovia.desktop.generated.resources.history_week_of
import com.telvovia.desktop.support.shortMonthDay
import com.telvovia.desktop.support.trackedClickable
import java.time.ZoneId
import java.util.Locale
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableState
import com.telvovia.desktop.generated.resources.history_export_hint
import com.telvovia.desktop.generated.resources.history_title
import com.telvovia.desktop.support.PersonalizedTitleKind
import com.telvovia.desktop.support.ScreenTitle
import com.telvovia.desktop.support.tracked
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Download
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalDensity
import com.telvovia.desktop.generated.resources.category_bump
import com.telvovia.desktop.generated.resources.category_food
import com.telvovia.desktop.generated.resources.category_hair
import com.telvovia.desktop.generated.resources.category_other
import com.telvovia.desktop.generated.resources.category_outfit
import com.telvovia.desktop.generated.resources.category_selfie
import com.telvovia.desktop.generated.resources.history_export_content_description
import com.telvovia.desktop.support.LocalWideShell
import com.telvovia.desktop.support.readingGutter
import com.telvovia.desktop.support.wideGutter
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.foundation.BorderStroke
import com.telvovia.desktop.support.receiptGreen
import com.telvovia.desktop.support.receiptSoft
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import com.telvovia.desktop.support.ButtonTags
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import com.telvovia.desktop.home.ReceiptRecentRow
import com.telvovia.domain.Money
import com.telvovia.domain.HistoryExport
import com.telvovia.desktop.support.DottedRule
import com.telvovia.desktop.generated.resources.history_by_category
import com.telvovia.desktop.generated.resources.decision_uncategorized
import com.telvovia.desktop.support.receiptInk
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.math.BigDecimal
import com.telvovia.desktop.support.Stats

/**
 * Both defaults are read on every call that omits them. onOlderWeek reuses onUnlock, and now takes
 * the current instant, so a caller can pass a fixed instant to get stable sections.
 */
@Composable
fun HistoryScreen(
    appModel: AppModel,
    onUnlock: () -> Unit,
    onOlderWeek: () -> Unit = onUnlock,
    onOpenDiff: (String) -> Unit = {},
    now: Instant = Instant.now(),
) {
    // Not remembered, so the sections are recomputed on each recomposition using the current now.
    val sections = appModel.weeklyHistory(now)

    // remember compares its key with equals, so the recap is rebuilt only when the decisions value
    // changes.
    val recap = remember(appModel.decisions) { HistoryRecap.make(appModel.decisions) }
    // Starts as null and keeps its value across recompositions; the state object itself is handed
    // to the content.
    val exportMessage = remember { mutableStateOf<String?>(null) }

    // Maps each category key to its display name; if two options shared a key, associate would
    // keep the last one.
    val categoryDisplayNames = CategoryOption.all.associate { option -> option.key to option.displayName }
    // Resolved in composable scope so that plain strings, not resources, are passed down.
    val exportDialogTitle = stringResource(Res.string.history_export_dialog_title)
    val exportedToTemplate = stringResource(Res.string.history_exported_to)
    val exportFailedMessage = stringResource(Res.string.history_export_failed)

    Scaffold(
        containerColor = Theme.background,
    ) { paddingValues ->
        HistoryScreenContent(
            sections,
            appModel,
            onUnlock,
            exportDialogTitle,
            categoryDisplayNames,
            exportedToTemplate,
            exportFailedMessage,
            recap,
            onOlderWeek,
            onOpenDiff,
            exportMessage,
            paddingValues,
        )
    }
}

@Composable
private fun RecapLines(recap: HistoryRecap) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = pluralStringResource(
                Res.plurals.history_recap_weeks,
                recap.weekCount,
                recap.weekCount,
            ),
            color = Theme.accent,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // decisionCount picks the plural form; the formatted args are that count and the kept
        // total, or the ready text from weekTotalOrReady.
        Text(
            text = pluralStringResource(
                Res.plurals.history_recap_diffs,
                recap.decisionCount,
                recap.decisionCount,
                MoneyFormatting.weekTotalOrReady(recap.totalKept, stringResource(Res.string.week_total_ready)),
            ),
            color = Theme.ink,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/*
 * Renders one history week as a receipt-style card and formats that week's date label. WeekCard
 * builds the week name, the pluralized decision count and the signed total once. It hands the same
 * strings to both the accessibility description and weekCardContent, so spoken and visible text
 * agree. A locked section becomes clickable to open the older week and merges its children into
 * one semantics node. Other sections render with a plain modifier. historyWeekDateLabel converts
 * an instant to a local date in the calendar's zone before formatting it.
 */
@Composable
private fun WeekCard(
    section: HistoryWeekSection,
    appModel: AppModel,
    onOlderWeek: () -> Unit,
    onOpenDiff: (String) -> Unit,
) {
    val locked = section.isLocked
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

/*
 * Builds the history screen's content for a lazy staggered grid: a full-width header with the
 * title and a CSV export button, a full-width recap, then one card per week section.
 * historyGridContent is the entry point, called inside a staggered grid's content block. It hands
 * the export strings and the shared exportMessage state down to the header. The export handler
 * receives that same state object, and the header reads its value back beneath the title.
 */
/**
 * Header item that pairs the screen title with an end-aligned export button.
 */
@Composable
private fun screenTitleItem(
    appModel: AppModel,
    onUnlock: () -> Unit,
    exportDialogTitle: String,
    categoryDisplayNames: Map<String, String>,
    exportedToTemplate: String,
    exportFailedMessage: String,
    exportMessage: MutableState<String?>,
    itemScope: LazyStaggeredGridItemScope,
) {
    Column {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            // The 56 dp padding on both sides keeps the title out of the corner where the
            // end-aligned button sits.
            ScreenTitle(stringResource(Res.string.history_title), PersonalizedTitleKind.HISTORY, Modifier.padding(horizontal = 56.dp))
            // The keys cover every input except exportMessage, so the lambda is rebuilt only when
            // one of them changes. exportMessage is captured as the state object itself, so
            // updates to its value still reach the handler.
            val exportCsv = remember(appModel, onUnlock, exportDialogTitle, categoryDisplayNames, exportedToTemplate, exportFailedMessage) {
                { exportHistory(appModel, onUnlock, exportDialogTitle, exportedToTemplate, categoryDisplayNames, exportFailedMessage, exportMessage) }
            }
            // The click goes through tracked with the screen and action labels, while the export
            // itself runs in exportCsv.
            val exportCsvClick = tracked("history", "export_csv") { exportCsv() }
            // The 44 dp minimum gives the icon button a fixed touch target, whatever the icon's
            // own size.
            IconButton(onClick = exportCsvClick, modifier = Modifier.defaultMinSize(44.dp, 44.dp)) {
                Icon(Icons.Default.Save, contentDescription = stringResource(Res.string.history_export_hint))
            }
        }
        // The outcome of the last export is shown under the title.
        exportMessage.value?.let { message ->
            Text(message, color = Theme.inkSoft, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

/**
 * Full-line recap item that delegates to RecapLines.
 */
@Composable
private fun recapItem(
    recap: HistoryRecap,
    itemScope: LazyStaggeredGridItemScope,
) {
    RecapLines(recap)
}

/**
 * Items are added in a fixed order: header, recap, then the week sections in list order. With an
 * empty sections list, only the header and recap appear.
 */
private fun LazyStaggeredGridScope.historyGridContent(
    sections: List<HistoryWeekSection>,
    appModel: AppModel,
    onUnlock: () -> Unit,
    exportDialogTitle: String,
    categoryDisplayNames: Map<String, String>,
    exportedToTemplate: String,
    exportFailedMessage: String,
    exportMessage: MutableState<String?>,
    recap: HistoryRecap,
    onOlderWeek: () -> Unit,
    onOpenDiff: (decisionId: String) -> Unit,
) {
    item(key = "screen-title", span = StaggeredGridItemSpan.FullLine) {
        screenTitleItem(appModel, onUnlock, exportDialogTitle, categoryDisplayNames, exportedToTemplate, exportFailedMessage, exportMessage, this)
    }
    // The week recap spans the full line.
    item(key = "recap", span = StaggeredGridItemSpan.FullLine) {
        recapItem(recap, this)
    }
    for (section in sections) {
        // Grid item keys must be unique, so two sections sharing a total key would break the grid.
        // The "week-" prefix keeps these keys apart from the header and recap keys.
        item(key = "week-${section.total.key}") {
            WeekCard(section, appModel, onOlderWeek, onOpenDiff)
        }
    }
}

/**
 * Renders one week card inside a plain lazy list item.
 */
@Composable
private fun weekItem(
    section: HistoryWeekSection,
    appModel: AppModel,
    onOlderWeek: () -> Unit,
    onOpenDiff: (decisionId: String) -> Unit,
    itemScope: LazyItemScope,
) {
    WeekCard(section, appModel, onOlderWeek, onOpenDiff)
}

/*
 * Fills a lazy list with the history screen's rows, in fixed order: app title, header, recap, one
 * row per week section, then an end gap. The header's icon button runs the export through
 * `exportHistory`, passing along the caller's strings, `onUnlock` and the shared `exportMessage`
 * state. The header reads that state back and shows any message under the title.
 */
// Builds the scrollable list of the history screen: the title, the recap, the week sections and the end gap.
private fun LazyListScope.historyItems(
    sections: List<HistoryWeekSection>,
    appModel: AppModel,
    onUnlock: () -> Unit,
    exportDialogTitle: String,
    categoryDisplayNames: Map<String, String>,
    exportedToTemplate: String,
    exportFailedMessage: String,
    exportMessage: MutableState<String?>,
    recap: HistoryRecap,
    onOpenDiff: (String) -> Unit,
    onOlderWeek: () -> Unit,
) {
    // Every row gets a string key. The lazy list uses keys to keep each row's identity across
    // recomposition, so keys must stay unique within the list.
    item(key = "app-title") {
        ComposableSingletons.appTitleItem(this)
    }
    item(key = "screen-title") {
        Column(modifier = Modifier) {
            // Both children are aligned to the centre-end. The title's 48 dp horizontal padding
            // leaves room for the button, which is at least 44 dp wide.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp, bottom = 8.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                ScreenTitle(
                    text = stringResource(Res.string.history_title),
                    kind = PersonalizedTitleKind.HISTORY,
                    modifier = Modifier.padding(horizontal = 48.dp),
                )
                IconButton(
                    onClick = tracked("history", "export_csv") {
                        // The click handler is wrapped by `tracked` with the labels "history" and
                        // "export_csv". The export itself is delegated with every text and
                        // callback it needs.
                        exportHistory(
                            appModel,
                            onUnlock,
                            exportDialogTitle,
                            exportedToTemplate,
                            categoryDisplayNames,
                            exportFailedMessage,
                            exportMessage,
                        )
                    },
                    modifier = Modifier.defaultMinSize(minWidth = 44.dp, minHeight = 44.dp),
                ) {
                    ComposableSingletons.shareIconFirst()
                }
            }
            // The Text row is added only while the message is non-null. Because the state is read
            // here, any write to it recomposes this header item.
            exportMessage.value?.let { message ->
                Text(
                    text = message,
                    color = Theme.inkSoft,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
        }
    }
    item(key = "recap") {
        RecapLines(recap = recap)
    }
    // Week keys come from `section.total.key`, so a key of 12 gives "week-12". Two sections
    // sharing that value would break key uniqueness.
    sections.forEach { section ->
        item(key = "week-${section.total.key}") {
            WeekCard(
                section = section,
                appModel = appModel,
                onOpenDiff = onOpenDiff,
                onOlderWeek = onOlderWeek,
            )
        }
    }
    // The end gap is emitted after the last week section.
    item(key = "end-gap") {
        ComposableSingletons.spacerItem(this)
    }
}

/*
 * Renders the history screen's body, choosing one of three layouts by shell mode, width and font
 * scale. The localized strings come in as plain values and go on to the content and export
 * helpers. One remembered message state is shared by every layout. The export action writes to it
 * and the screen displays it, so a result shows up whichever layout is active.
 */
// The history body picks its layout from the available width: in the wide shell, when there is
// room for two columns and the text is not at its largest, it shows the title row above a summary
// column and a week list side by side, otherwise a staggered grid; outside the wide shell it shows
// a single list.
@Composable
internal fun HistoryScreenWithConstraints(
    appModel: AppModel,
    onUnlock: () -> Unit,
    exportDialogTitle: String,
    categoryDisplayNames: Map<String, String>,
    exportedToTemplate: String,
    exportFailedMessage: String,
    recap: HistoryRecap,
    sections: List<HistoryWeekSection>,
    onOlderWeek: () -> Unit,
    onOpenDiff: (String) -> Unit,
    exportMessage: MutableState<String?>,
    scope: BoxWithConstraintsScope,
) {
    // BoxWithConstraints supplies maxWidth, which drives both the gutter sizes and the column
    // count below.
    with(scope) {
        if (LocalWideShell.current) {
            // Computed once and shared by the two-column and grid layouts so their side margins
            // match.
            val gutter = wideGutter(maxWidth, gutter = 28.dp)
            // A font scale above 1.4 counts as largest text: 1.5 gives true, 1.3 gives false.
            val largestText = LocalDensity.current.fontScale > 1.4f
            // For example, 900dp at scale 1.0 gives 2 columns, 900dp at scale 1.5 gives 1, and
            // 700dp at any scale gives 1.
            val columns = if (maxWidth >= 760.dp && !largestText) 2 else 1
            if (columns >= 2) {
                // There is no bottom padding here; the week list adds its own 28dp bottom content
                // padding so its last item can scroll clear of the edge.
                Column(Modifier.fillMaxSize().padding(start = gutter, top = 20.dp, end = gutter)) {
                    // CenterEnd places the export button at the trailing edge. The title's 56dp
                    // horizontal padding keeps its text clear of that 44dp button.
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                        ScreenTitle(stringResource(Res.string.history_title), PersonalizedTitleKind.HISTORY, Modifier.padding(horizontal = 56.dp))
                        // The click goes through tracked with the screen name and action name. It
                        // then runs the export with the resolved strings and the shared message
                        // state. The minimum size gives the button a 44dp target.
                        IconButton(onClick = tracked("history", "export_csv") { exportHistory(appModel, onUnlock, exportDialogTitle, exportedToTemplate, categoryDisplayNames, exportFailedMessage, exportMessage) }, modifier = Modifier.defaultMinSize(minWidth = 44.dp, minHeight = 44.dp)) {
                            Icon(Icons.Default.Download, contentDescription = stringResource(Res.string.history_export_content_description))
                        }
                    }
                    // Appears only after something has set the message, between the title row and
                    // the two columns.
                    exportMessage.value?.let { message ->
                        Text(message, color = Theme.inkSoft, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                    }
                    Spacer(Modifier.height(16.dp))
                    Row(
                        Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.spacedBy(20.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Both children take weight 1f, so they split the width equally. The
                        // summary scrolls with its own state, independently of the week list
                        // beside it.
                        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                            HistorySummaryCard(recap, sections)
                        }
                        // Holds only the week list; the title and summary stay outside it and do
                        // not scroll with the weeks.
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            contentPadding = PaddingValues(bottom = 28.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            // Passes this LazyListScope so the helper adds the week items straight
                            // into this list.
                            items(sections, key = { "week-${it.total.key}" }) { weekItem(it, appModel, onOlderWeek, onOpenDiff, this) }
                        }
                    }
                }
            } else {
                // In this branch columns is always 1, so the staggered grid has a single lane. The
                // gutters sit in contentPadding, so they scroll along with the items.
                LazyVerticalStaggeredGrid(
                    columns = StaggeredGridCells.Fixed(columns),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = gutter, top = 20.dp, end = gutter, bottom = 28.dp),
                    verticalItemSpacing = 20.dp,
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    // Nothing in this branch is placed outside the grid, so anything built from
                    // the export inputs and recap passed here scrolls with the grid content.
                    historyGridContent(sections, appModel, onUnlock, exportDialogTitle, categoryDisplayNames, exportedToTemplate, exportFailedMessage, exportMessage, recap, onOlderWeek, onOpenDiff)
                }
            }
        } else {
            // Outside the wide shell, the horizontal padding comes from readingGutter with a 16dp
            // base, and items are spaced 8dp apart instead of 16dp or 20dp.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = readingGutter(maxWidth, gutter = 16.dp)),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Receives the same inputs as the grid helper but adds items to a LazyListScope
                // instead of a staggered grid scope.
                historyItems(sections, appModel, onUnlock, exportDialogTitle, categoryDisplayNames, exportedToTemplate, exportFailedMessage, exportMessage, recap, onOpenDiff, onOlderWeek)
            }
        }
    }
}

/*
 * Draws the history summary card on receipt paper. The card shows a headline week total, a
 * pluralized recap line and, when any recent week has a positive diff, a small bar chart. Its one
 * composable, HistorySummaryCard, reads the HistoryRecap for the headline and the recap line. It
 * reads the week sections only for the bars. The two constants set the chart height and the stamp
 * tilt.
 */
/**
 * The row includes its 8 dp top padding, so bars can use at most 112 dp. That matches the 112f
 * scale factor used for bar heights below.
 */
private const val RecapBarsHeightDp = 120

/**
 * Compose rotates clockwise for positive degrees, so this value leans the stamp slightly
 * anticlockwise.
 */
private const val RecapStampTiltDegrees = -3f

@Composable
private fun HistorySummaryCard(
    recap: HistoryRecap,
    sections: List<HistoryWeekSection>,
) {
    ReceiptPaper {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The same weekTotalText feeds both the headline and the recap plural, so the two
            // lines always show identical wording for the total.
            val weekTotalFallback = stringResource(Res.string.week_total_ready)
            val weekTotalText = MoneyFormatting.weekTotalOrReady(recap.totalKept, weekTotalFallback)
            // Only a shown amount gets the stamp look. Rotate comes first so the border tilts with
            // the text, and the padding after the border keeps the text inside the frame.
            if (MoneyFormatting.showsAmount(recap.totalKept)) {
                Text(
                    text = weekTotalText,
                    modifier =
                        Modifier
                            .rotate(RecapStampTiltDegrees)
                            .border(
                                BorderStroke(2.5.dp, receiptGreen),
                                RoundedCornerShape(8.dp),
                            ).padding(horizontal = 16.dp, vertical = 4.dp),
                    color = receiptGreen,
                    fontWeight = FontWeight.Bold,
                    fontSize = 44.sp,
                    fontFamily = FontFamily.Serif,
                )
            } else {
                Text(
                    text = weekTotalText,
                    color = receiptGreen,
                    fontWeight = FontWeight.Bold,
                    fontSize = 44.sp,
                    fontFamily = FontFamily.Serif,
                )
            }
            // The first decisionCount selects the plural form, while the second fills the first
            // format argument. For example, a count of 1 picks the singular form in English.
            Text(
                text =
                    pluralStringResource(
                        Res.plurals.history_recap_diffs,
                        recap.decisionCount,
                        recap.decisionCount,
                        weekTotalText,
                    ),
                color = receiptSoft,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
            // Oldest of the last five weeks first; negative weeks draw as empty bars.
            val bars = sections.take(5).reversed().map { it.total.diffCents.coerceAtLeast(Money.zero).cents }
            // With no sections maxOrNull gives null, so barMax is 0. It is also 0 when every week
            // is zero or negative. In both cases the chart is skipped, which also keeps the height
            // division from dividing by zero.
            val barMax = bars.maxOrNull() ?: 0L
            if (barMax > 0L) {
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(RecapBarsHeightDp.dp)
                            .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // Each bar is scaled against the tallest one and shares the width equally. For
                    // values 200, 50, 0 the heights are 112, 28 and 0 dp, and the last one is
                    // raised to the 6 dp minimum. Bars carry no semantics, so screen readers skip
                    // them.
                    bars.forEach { value ->
                        Box(
                            modifier =
                                Modifier
                                    .weight(1f)
                                    .height((112f * value / barMax).coerceAtLeast(6f).dp)
                                    .clip(RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp))
                                    .background(Theme.accent.copy(alpha = 0.5f))
                                    .clearAndSetSemantics { },
                        )
                    }
                }
            }
        }
    }
}

/*
 * Builds a history week card from two pieces: accessibility semantics that read a description and
 * run an action labelled by a hint, and a composable that lays out the week name, a count and a
 * total. The content function extends FlowRowScope, so it must be called inside a FlowRow.
 */
// Semantics for the week card: reads the description and opens the older week on click.
internal fun weekCardSemantics(
    description: String,
    hint: String,
    onOlderWeek: () -> Unit,
    semantics: SemanticsPropertyReceiver
): Unit {
    semantics.contentDescription = description
    // The hint becomes the spoken label of the click action.
    semantics.onClick(hint) {
        // The tag is recorded before the callback runs.
        ButtonTags.record("history", "open_older_week")
        onOlderWeek()
        // Returning true reports the click as handled.
        true
    }
}

// Leaves the semantics empty so the child is hidden from accessibility services.
internal fun weekCardClearSemantics(clearAndSet: SemanticsPropertyReceiver): Unit {
}

/**
 * The week card's body: the header row, then the week's diffs. A locked week shows its diffs as
 * locked rows; an open one opens a diff on tap and lists its categories.
 */
@Composable
private fun ColumnScope.weekCardContent(
    locked: Boolean,
    section: HistoryWeekSection,
    appModel: AppModel,
    totalText: String,
    weekName: String,
    locale: Locale,
    countText: String,
    onOpenDiff: (String) -> Unit,
) {
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        weekCardContent(totalText, weekName, locale, countText)
    }
    Spacer(Modifier.height(8.dp))
    section.decisions.forEach { decision ->
        if (locked) LockedDecisionRow(decision)
        else ReceiptRecentRow(decision, onOpen = { onOpenDiff(decision.id) }, trackArea = "history")
    }
    // Only categories with a positive diff are kept, largest first. For example, amounts
    // of 300, 0 and 1200 cents display as 1200 then 300.
    val categories = section.total.byCategory.filter { it.diffCents > Money.zero }.sortedByDescending { it.diffCents }
    // The breakdown appears only when the week is unlocked, the capability allows
    // categories, and at least one kept category has a non-null key. A list with only null
    // keys shows nothing.
    if (!locked && appModel.capabilities.allowsCategories && categories.any { it.categoryKey != null }) {
        Spacer(Modifier.height(6.dp))
        DottedRule()
        Spacer(Modifier.height(8.dp))
        Column(Modifier.fillMaxWidth()) {
            Text(stringResource(Res.string.history_by_category), color = receiptSoft, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            categories.forEach { category ->
                Row(Modifier.fillMaxWidth().padding(top = 2.dp)) {
                    // If there is no display name for the key, including a null key, the
                    // row falls back to the uncategorized label.
                    Text(CategoryOption.displayName(category.categoryKey) ?: stringResource(Res.string.decision_uncategorized), Modifier.weight(1f), color = receiptInk, fontSize = 13.sp)
                    Text(MoneyFormatting.string(category.diffCents), color = receiptGreen, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * The column and the total text are siblings in the flow row, so the total wraps below when space
 * is narrow.
 */
@Composable
private fun FlowRowScope.weekCardContent(
    totalText: String,
    weekName: String,
    locale: Locale,
    countText: String
) {
    Column(
        modifier = Modifier.align(Alignment.Top),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = weekName.uppercase(locale),
            color = receiptSoft,
            fontSize = 12.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
            letterSpacing = 1.2.sp
        )
        Text(
            text = countText,
            color = receiptGreen,
            fontSize = 24.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
        )
    }
    // At the same size as the count, only the serif font tells the total apart.
    Text(
        text = totalText,
        color = receiptGreen,
        fontSize = 24.sp,
        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
        fontFamily = FontFamily.Serif
    )
}

// Saves the decision history as CSV through a save dialog, or asks to unlock when export isn't allowed.
internal fun exportHistory(
    appModel: AppModel,
    onUnlock: () -> Unit,
    exportDialogTitle: String,
    exportedToTemplate: String,
    categoryDisplayNames: Map<String, String>,
    exportFailedMessage: String,
    exportMessage: MutableState<String?>,
) {
    // Without the export capability, the unlock callback runs and no dialog opens.
    if (!appModel.capabilities.allowsExport) {
        onUnlock()
        return
    }
    val dialog = FileDialog(null as Frame?, exportDialogTitle, FileDialog.SAVE).apply {
        file = HistoryExport.FILE_NAME
    }
    dialog.isVisible = true
    dialog.dispose()
    // The dialog returns a null file when cancelled, and this early return leaves any earlier
    // message as it was.
    val name = dialog.file ?: return
    // A missing extension is added, so "report" is saved as "report.csv".
    val target = File(dialog.directory, if (name.endsWith(".csv")) name else "$name.csv")
    exportMessage.value = writeHistoryCsv(appModel, target, categoryDisplayNames, exportedToTemplate, exportFailedMessage)
}

/** Writes the history CSV to [target]; returns the message shown under the title. */
internal fun writeHistoryCsv(
    appModel: AppModel,
    target: File,
    categoryDisplayNames: Map<String, String>,
    exportedToTemplate: String,
    exportFailedMessage: String,
): String =
    // Any exception thrown while writing or formatting is caught here and turns into the
    // failure message.
    runCatching {
        // Plain minor-unit amounts with the currency's fraction digits, e.g. 1234 cents as 12.34.
        val csvAmount = { money: Money -> BigDecimal.valueOf(money.cents, MoneyFormatting.minorUnitDigits).toPlainString() }
        target.writeText(
            HistoryExport.csv(appModel.decisions, csvAmount) { key: String -> categoryDisplayNames[key] ?: key }
        )
        // Stats.record is only reached after writeText returns, so a failed write records
        // nothing.
        Stats.record("feature_used", mapOf("feature" to "history_exported"))
        // Only the file name fills the template, not its directory.
        String.format(Locale.getDefault(), exportedToTemplate, target.name)
    }.getOrElse { exportFailedMessage }
