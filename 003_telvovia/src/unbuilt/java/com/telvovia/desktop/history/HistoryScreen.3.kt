/*
 * Builds the history screen's content for a lazy staggered grid: a full-width header with the
 * title and a CSV export button, a full-width recap, then one card per week section.
 * historyGridContent is the entry point, called inside a staggered grid's content block. It hands
 * the export strings and the shared exportMessage state down to the header. The export handler
 * receives that same state object, and the header reads its value back beneath the title.
 */
package com.telvovia.desktop.history

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.history_export_hint
import com.telvovia.desktop.generated.resources.history_title
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.PersonalizedTitleKind
import com.telvovia.desktop.support.ScreenTitle
import com.telvovia.desktop.support.tracked
import com.telvovia.domain.HistoryRecap
import com.telvovia.domain.HistoryWeekSection
import org.jetbrains.compose.resources.stringResource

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
    onOpenDiff: (weekId: String) -> Unit,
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
    onOpenDiff: (weekId: String) -> Unit,
    itemScope: LazyItemScope,
) {
    WeekCard(section, appModel, onOlderWeek, onOpenDiff)
}
