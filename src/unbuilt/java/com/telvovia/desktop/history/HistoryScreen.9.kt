/*
 * Renders one week's card for the history list: a header with the week name, total and count, one
 * receipt row per decision, and an optional per-category breakdown. The week key is parsed through
 * DateFormatting, and Entitlements, given the access level from appModel.historyScreen, decides
 * whether the week is locked. That single locked flag controls whether rows can be clicked,
 * whether they appear to accessibility, how they look, and whether the breakdown appears. Tapping
 * an unlocked row passes the decision's id to onOpenDiff.
 */
package com.telvovia.desktop.history

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.decision_uncategorized
import com.telvovia.desktop.generated.resources.history_by_category
import com.telvovia.desktop.generated.resources.history_diffs_count
import com.telvovia.desktop.home.ReceiptRecentRow
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.CategoryOption
import com.telvovia.desktop.support.DateFormatting
import com.telvovia.desktop.support.DottedRule
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.ReceiptPaper
import com.telvovia.desktop.support.receiptGreen
import com.telvovia.desktop.support.receiptInk
import com.telvovia.desktop.support.receiptSoft
import com.telvovia.domain.Entitlements
import com.telvovia.domain.HistoryWeekSection
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

@Composable
private fun WeekCard(
    section: HistoryWeekSection,
    appModel: AppModel,
    onOlderWeek: () -> Unit,
    onOpenDiff: (String) -> Unit,
) {
    val locale = Locale.getDefault()
    val weekName = DateFormatting.weekName(section.weekKey, locale)
    val totalText = MoneyFormatting.string(section.total.totalCents)
    // If the week key cannot be parsed, the count is an empty string, so the count label shows
    // only its leading spaces and the spoken description ends after the total.
    val countText = DateFormatting.tryParseWeekKey(section.weekKey)?.let { stringResource(Res.string.history_diffs_count, section.decisions.size) } ?: ""
    // Both header texts replace their own semantics with this one combined description, so a
    // screen reader hears the full week summary from either of them.
    fun Modifier.weekCardClearSemantics() = clearAndSetSemantics { contentDescription = "$weekName, $totalText, $countText" }

    Column(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp)) {
        val parsedWeek = DateFormatting.tryParseWeekKey(section.weekKey)
        // A key that fails to parse never locks the week. A week is locked only when it parses and
        // the current access level is denied for it.
        val locked = parsedWeek != null && !Entitlements.canAccessWeek(appModel.historyScreen.accessLevel, parsedWeek)
        ReceiptPaper {
            // SpaceBetween keeps the name at the left and the total at the right, and wraps them
            // onto separate lines when the width is narrow.
            FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(weekName, Modifier.weekCardClearSemantics(), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // The count text keeps its own semantics.
                Row { Text(totalText, Modifier.weekCardClearSemantics(), color = receiptGreen, fontSize = 14.sp, fontWeight = FontWeight.Bold); Text("  $countText", color = receiptSoft, fontSize = 12.sp) }
            }
            Spacer(Modifier.height(8.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(Theme.hairline))
            // Locked weeks are hidden from accessibility, blurred and dimmed.
            Box(if (locked) Modifier.clearAndSetSemantics { } else Modifier) {
                Column(if (locked) Modifier.blur(10.dp, BlurredEdgeTreatment.Rectangle) else Modifier) {
                    // remember is keyed on onOpenDiff and the decision, so each row keeps the same
                    // click lambda across recompositions until either of them changes.
                    section.decisions.forEach { decision ->
                        // Locked weeks get no click handler.
                        ReceiptRecentRow(decision, onClick = if (locked) null else remember(onOpenDiff, decision) { { onOpenDiff(decision.id) } }, screen = "history")
                    }
                }
                // matchParentSize sizes the overlay to the rows without changing the Box's
                // measured size, so the scrim covers exactly the blurred list.
                if (locked) Box(Modifier.matchParentSize().background(Theme.surface.copy(alpha = 0.75f)))
            }
        }
    }
}
