/*
 * Renders the history screen from the app model's history state, choosing one of three layouts by
 * shell mode, width and font scale. It collects the history flow, resolves localized strings
 * during composition, and passes them as plain values to the content and export helpers. One
 * remembered message state is shared by every layout. The export action writes to it and the
 * screen displays it, so a result shows up whichever layout is active. Week sections and the recap
 * are read fresh from each emitted history value.
 */
package com.telvovia.desktop.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.category_bump
import com.telvovia.desktop.generated.resources.category_food
import com.telvovia.desktop.generated.resources.category_hair
import com.telvovia.desktop.generated.resources.category_other
import com.telvovia.desktop.generated.resources.category_outfit
import com.telvovia.desktop.generated.resources.category_selfie
import com.telvovia.desktop.generated.resources.history_export_content_description
import com.telvovia.desktop.generated.resources.history_export_dialog_title
import com.telvovia.desktop.generated.resources.history_export_failed
import com.telvovia.desktop.generated.resources.history_exported_to
import com.telvovia.desktop.generated.resources.history_title
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.PersonalizedTitleKind
import com.telvovia.desktop.support.LocalWideShell
import com.telvovia.desktop.support.readingGutter
import com.telvovia.desktop.support.ScreenTitle
import com.telvovia.desktop.support.tracked
import com.telvovia.desktop.support.wideGutter
import com.telvovia.domain.HistoryRecap
import org.jetbrains.compose.resources.stringResource

// The history body picks its layout from the available width: in the wide shell, when there is
// room for two columns and the text is not at its largest, it shows the title row above a summary
// column and a week list side by side, otherwise a staggered grid; outside the wide shell it shows
// a single list. Members used here and declared elsewhere:
//   private fun HistorySummaryCard(recap: HistoryRecap, sections: List<HistoryWeekSection>)
//   private fun historyListContent(sections: List<HistoryWeekSection>, appModel: AppModel, onOlderWeek: () -> Unit, onOpenDiff: (String) -> Unit, lazyColumn: LazyListScope): Unit
//   private fun historySingleColumnContent(sections: List<HistoryWeekSection>, appModel: AppModel, onUnlock: () -> Unit, exportDialogTitle: String, categoryDisplayNames: Map<String, String>, exportedToTemplate: String, exportFailedMessage: String, exportMessage: MutableState<String?>, recap: HistoryRecap, onOlderWeek: () -> Unit, onOpenDiff: (String) -> Unit, lazyColumn: LazyListScope): Unit
//   private fun historyGridContent(sections: List<HistoryWeekSection>, appModel: AppModel, onUnlock: () -> Unit, exportDialogTitle: String, categoryDisplayNames: Map<String, String>, exportedToTemplate: String, exportFailedMessage: String, exportMessage: MutableState<String?>, recap: HistoryRecap, onOlderWeek: () -> Unit, onOpenDiff: (String) -> Unit, grid: LazyStaggeredGridScope): Unit
//   private fun historyExport(appModel: AppModel, onUnlock: () -> Unit, exportDialogTitle: String, exportedToTemplate: String, categoryDisplayNames: Map<String, String>, exportFailedMessage: String, exportMessage: MutableState<String?>): Unit
@Composable
fun HistoryScreen(
    appModel: AppModel,
    onOpenDiff: (String) -> Unit,
    onUnlock: () -> Unit,
) {
    // collectAsState subscribes to the history flow, so each new value recomposes the screen and
    // recomputes sections and recap below.
    val history by appModel.history.collectAsState()
    val sections = history.weeklySections
    val recap = history.recap
    val exportDialogTitle = stringResource(Res.string.history_export_dialog_title)
    // Keys are category identifiers and values are localized names. They are handed to the export
    // and content helpers as plain strings because stringResource can only be read inside
    // composition.
    val categoryDisplayNames = mapOf(
        "selfie" to stringResource(Res.string.category_selfie),
        "food" to stringResource(Res.string.category_food),
        "outfit" to stringResource(Res.string.category_outfit),
        "bump" to stringResource(Res.string.category_bump),
        "hair" to stringResource(Res.string.category_hair),
        "other" to stringResource(Res.string.category_other),
    )
    val exportedToTemplate = stringResource(Res.string.history_exported_to)
    val exportFailedMessage = stringResource(Res.string.history_export_failed)
    // Remembered so a message survives recomposition. Null means nothing is shown. The same
    // instance reaches historyExport and every content helper, so they all write and read one
    // shared message.
    val exportMessage = remember { mutableStateOf<String?>(null) }
    // Keyed on appModel so the lambda stays the same object across recompositions and is rebuilt
    // only when a different model is passed in.
    val onOlderWeek = remember(appModel) { { appModel.loadOlderHistoryWeek() } }

    // BoxWithConstraints supplies maxWidth, which drives both the gutter sizes and the column
    // count below.
    BoxWithConstraints(Modifier.fillMaxSize()) {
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
                        IconButton(onClick = tracked("history", "export_csv") { historyExport(appModel, onUnlock, exportDialogTitle, exportedToTemplate, categoryDisplayNames, exportFailedMessage, exportMessage) }, modifier = Modifier.defaultMinSize(minWidth = 44.dp, minHeight = 44.dp)) {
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
                            historyListContent(sections, appModel, onOlderWeek, onOpenDiff, this)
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
                    historyGridContent(sections, appModel, onUnlock, exportDialogTitle, categoryDisplayNames, exportedToTemplate, exportFailedMessage, exportMessage, recap, onOlderWeek, onOpenDiff, this)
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
                historySingleColumnContent(sections, appModel, onUnlock, exportDialogTitle, categoryDisplayNames, exportedToTemplate, exportFailedMessage, exportMessage, recap, onOlderWeek, onOpenDiff, this)
            }
        }
    }
}
