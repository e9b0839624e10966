/*
 * Renders the body of the history screen. When there are no week sections it shows a title and an
 * explanation from string resources. Otherwise it measures the available space and hands every
 * input to HistoryScreenWithConstraints. The caller's padding is applied first in both branches.
 */
package com.telvovia.desktop.history

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.history_empty_body
import com.telvovia.desktop.generated.resources.history_empty_title
import com.telvovia.desktop.support.AppModel
import com.telvovia.domain.HistoryWeekSection
import com.telvovia.domain.HistoryRecap
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun HistoryScreenContent(
  sections: List<HistoryWeekSection>,
  appModel: AppModel,
  onUnlock: () -> Unit,
  exportDialogTitle: String,
  categoryDisplayNames: Map<String, String>,
  exportedToTemplate: String,
  exportFailedMessage: String,
  recap: HistoryRecap,
  onOlderWeek: () -> Unit,
  onOpenDiff: (decisionId: String) -> Unit,
  exportMessage: MutableState<String?>,
  padding: PaddingValues,
) {
  // Only an empty section list picks the empty state, so a non-null recap with no weeks still
  // shows the message.
  if (sections.isEmpty()) {
    // The caller's padding comes first, then a further 24 dp inset on left and right.
    Box(
      Modifier.fillMaxSize().padding(padding).padding(horizontal = 24.dp),
      contentAlignment = Alignment.TopStart,
    ) {
      Column(Modifier.padding(top = 8.dp)) {
        Text(
          stringResource(Res.string.history_empty_title),
          color = Theme.ink,
          fontSize = 17.sp,
          fontWeight = FontWeight.SemiBold,
        )
        // fillMaxWidth lets the body text wrap across the full width, 6 dp below the title.
        Box(Modifier.fillMaxWidth().padding(top = 6.dp)) {
          Text(
            stringResource(Res.string.history_empty_body),
            color = Theme.inkSoft,
            fontSize = 15.sp,
          )
        }
      }
    }
  } else {
    // BoxWithConstraints measures the space left after padding.
    BoxWithConstraints(Modifier.fillMaxSize().padding(padding)) {
      // Passing scope = this gives the callee the BoxWithConstraintsScope, so it can read the
      // maximum width and height.
      HistoryScreenWithConstraints(
        appModel = appModel,
        onUnlock = onUnlock,
        exportDialogTitle = exportDialogTitle,
        categoryDisplayNames = categoryDisplayNames,
        exportedToTemplate = exportedToTemplate,
        exportFailedMessage = exportFailedMessage,
        recap = recap,
        sections = sections,
        onOlderWeek = onOlderWeek,
        onOpenDiff = onOpenDiff,
        exportMessage = exportMessage,
        scope = this,
      )
    }
  }
}
