/*
 * Fills a lazy list with the history screen's rows, in fixed order: app title, header, recap, one
 * row per week section, then an end gap. The header's icon button runs the export through
 * `exportHistory`, passing along the caller's strings, `onUnlock` and the shared `exportMessage`
 * state. The header reads that state back and shows any message under the title.
 */
package com.telvovia.desktop.history

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.history_title
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.PersonalizedTitleKind
import com.telvovia.desktop.support.ScreenTitle
import com.telvovia.desktop.support.tracked
import com.telvovia.domain.HistoryRecap
import com.telvovia.domain.HistoryWeekSection
import org.jetbrains.compose.resources.stringResource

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
        historyAppTitle()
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
                    historyIconContent()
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
            WeekSection(
                section = section,
                appModel = appModel,
                onOpenDiff = onOpenDiff,
                onOlderWeek = onOlderWeek,
            )
        }
    }
    // The end gap is emitted after the last week section.
    item(key = "end-gap") {
        historyEndGap()
    }
}
