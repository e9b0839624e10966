/*
 * Draws the history summary card on receipt paper. The card shows a headline week total, a
 * pluralized recap line and, when any recent week has a positive diff, a small bar chart. Its one
 * composable, HistorySummaryCard, reads the HistoryRecap for the headline and the recap line. It
 * reads the week sections only for the bars. The two constants set the chart height and the stamp
 * tilt.
 */
package com.telvovia.desktop.history

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.history_recap_diffs
import com.telvovia.desktop.generated.resources.week_total_ready
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.ReceiptPaper
import com.telvovia.desktop.support.receiptGreen
import com.telvovia.desktop.support.receiptSoft
import com.telvovia.domain.HistoryRecap
import com.telvovia.domain.HistoryWeekSection
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * The row includes its 8 dp top padding, so bars can use at most 112 dp. That matches the 112f
 * scale factor used for bar heights below.
 */
private const val RecapBarsHeightDp = 120

/**
 * Compose rotates clockwise for positive degrees, so this value leans the stamp slightly
 * anticlockwise.
 */
private const val ExportStampTiltDegrees = -3f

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
                            .rotate(ExportStampTiltDegrees)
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
            val bars = sections.take(5).reversed().map { it.total.diffCents.coerceAtLeast(0L) }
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
