/*
 * Renders the weekly history screen. It derives week sections from the app model for a given
 * instant and builds a recap of all decisions, cached until the decision list changes. It resolves
 * localized strings and holds a nullable export message across recompositions, then passes all of
 * these to historyScreenContent inside a themed Scaffold. The summary card and recap lines show
 * the recap's week and diff counts through plural resources.
 */
package com.telvovia.desktop.history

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

/**
 * Both defaults are read on every call that omits them. onOlderWeek reuses onUnlock, and now takes
 * the current instant, so a caller can pass a fixed instant to get stable sections.
 */
@Composable
fun HistoryScreen(
    appModel: AppModel,
    onUnlock: () -> Unit,
    onOlderWeek: () -> Unit = onUnlock,
    onOpenDiff: (String) -> Unit = { id -> onDiffOpenDefault(id) },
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
    val categoryDisplayNames = CategoryOption.all.associate { method -> method.key to method.displayName }
    // Resolved in composable scope so that plain strings, not resources, are passed down.
    val exportDialogTitle = stringResource(Res.string.history_export_dialog_title)
    val exportedToTemplate = stringResource(Res.string.history_exported_to)
    val exportFailedMessage = stringResource(Res.string.history_export_failed)

    Scaffold(
        containerColor = Theme.background,
    ) { paddingValues ->
        historyScreenContent(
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
private fun HistorySummaryCard(
    recap: HistoryRecap,
    sections: List<HistoryWeekSection>,
) {
    // weekCount is passed twice: once to choose the plural form and once as the format argument,
    // so 3 selects the plural form and fills in 3.
    ReceiptPaper(
        title = pluralStringResource(Res.plurals.history_recap_weeks, recap.weekCount, recap.weekCount),
    ) {
        // this is the ReceiptPaper content scope, which is passed on explicitly.
        historySummaryContent(recap, sections, this)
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
