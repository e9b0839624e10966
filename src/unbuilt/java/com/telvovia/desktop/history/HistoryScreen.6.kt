/*
 * Shows the saved decision history as a filterable list and exports it to CSV. Search text and the
 * three dropdown choices sit in saveable state. Each recomposition rebuilds the filtered list from
 * appModel.decisions. One key-to-display-name map serves the dropdown, the rows and the export, so
 * all three show the same category names.
 */
package com.telvovia.desktop.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.Stats
import com.telvovia.domain.HistoryExport
import com.telvovia.domain.Money
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.util.Locale
import kotlin.io.writeText

@Composable
fun HistoryScreen(appModel: AppModel, onUnlock: () -> Unit = {}) {
    val strings = AppLocale.current
    var search by rememberSaveable { mutableStateOf("") }
    // The value "all" turns a filter off; any other value must match the decision exactly.
    var classification by rememberSaveable { mutableStateOf("all") }
    var category by rememberSaveable { mutableStateOf("all") }
    var timeFilter by rememberSaveable { mutableStateOf("all") }
    // This uses plain remember rather than rememberSaveable, so unlike the filters it is not
    // restored; null means no message is shown.
    val exportMessage = remember { mutableStateOf<String?>(null) }

    // Keys come only from existing decisions, so the dropdown lists just the categories in use;
    // for example "food", "travel", "food" becomes ["food", "travel"].
    val categoryKeys = appModel.decisions.map { it.category }.distinct().sorted()
    val categoryDisplayNames = categoryKeys.associateWith {
        // A custom category with a matching key overrides the built-in label.
        appModel.customCategories.find { c -> c.key == it }?.displayName ?: CategoryLabels.label(it, strings)
    }

    val exportDialogTitle = strings.exportDialogTitle
    val exportedToTemplate = strings.exportedTo
    val exportFailedMessage = strings.exportFailed

    // All conditions must hold. Search matches the merchant or the note without regard to case,
    // and a null note never matches. "today" keeps decisions whose decidedAt starts with the first
    // 10 characters of clock(), and "month" uses the first 7.
    val filtered = appModel.decisions.filter { d ->
        (search.isBlank() || d.merchant.contains(search, ignoreCase = true) || (d.note?.contains(search, ignoreCase = true) == true)) &&
            (classification == "all" || d.classification.name == classification) &&
            (category == "all" || d.category == category) &&
            when (timeFilter) {
                "today" -> d.decidedAt.startsWith(clock().take(10))
                "month" -> d.decidedAt.startsWith(clock().take(7))
                else -> true
            }
    }

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        Text(strings.history, style = MaterialTheme.typography.displaySmall)
        Text(strings.historyDescription, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Button(onClick = {
            exportHistory(appModel, onUnlock, exportDialogTitle, exportedToTemplate, categoryDisplayNames, exportFailedMessage, exportMessage)
        }) { Text(strings.exportCsv) }
        // The message stays on screen until the next export replaces it.
        exportMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

        Card {
            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it },
                    label = { Text(strings.searchDecisions) },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )

                ClassificationFilterDropdown(
                    selected = classification,
                    onSelected = { classification = it },
                    strings = strings
                )

                TimeFilterDropdown(
                    selected = timeFilter,
                    onSelected = { timeFilter = it },
                    strings = strings
                )

                CategoryFilterDropdown(
                    selected = category,
                    onSelected = { category = it },
                    categoryKeys = categoryKeys,
                    categoryDisplayNames = categoryDisplayNames,
                    strings = strings
                )
            }
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The category map is built from the same decisions in the same composition, so every
            // row's key has an entry.
            items(filtered) { decision ->
                DecisionRow(decision, categoryDisplayNames[decision.category])
            }
        }
    }
}
