/*
 * Builds the home screen: a Scaffold whose two floating buttons report taps through caller
 * callbacks, over a centred, width-capped scrolling column. The column stacks the weekly hero
 * figure, due check-ins, the year-in-review card and recent decisions. Each section reads its data
 * from the shared AppModel and renders it, and user actions go back out through onAddDecision,
 * onAnswerPlan and onLogReward. Only the check-in section keeps its own clock, refreshed every 30
 * seconds, so due plans appear without other state changing.
 */
package com.telvovia.desktop.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.checkin_notification_body
import com.telvovia.desktop.generated.resources.home_plan_a_spend
import com.telvovia.desktop.generated.resources.thinking_card_question
import com.telvovia.desktop.support.AmountDisplay
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.contentMaxWidth
import com.telvovia.domain.Money
import com.telvovia.domain.Plan
import com.telvovia.domain.PlanKind
import com.telvovia.domain.PlanState
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource

/**
 * The Odometer. "This week" huge in the accent color in the serif face,
 * "N better decisions", and the week-over-week comparison, the year-in-review
 * card in its season, then a "Recent" list once there is something to show.
 *
 * The plus button is an ExtendedFloatingActionButton in the Scaffold.
 */
@Composable
fun HomeScreen(
    appModel: AppModel,
    onAddDecision: () -> Unit,
    onAnswerPlan: (Plan) -> Unit = {},
    onLogReward: () -> Unit = {},
) {
    Scaffold(
        containerColor = Theme.background,
        floatingActionButton = {
            // Plan a spend sits beside Log a diff, in the surface colour so the two read apart.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The label comes from home_plan_a_spend, but the click calls onLogReward, which
                // defaults to an empty lambda, so the button does nothing unless the caller passes
                // a handler.
                ExtendedFloatingActionButton(
                    onClick = onLogReward,
                    containerColor = Theme.surface,
                    contentColor = Theme.accent,
                    icon = { Icon(Icons.Filled.DateRange, contentDescription = null) },
                    text = { Text(stringResource(Res.string.home_plan_a_spend)) },
                )
                // onAddDecision is the only callback without a default, so every caller must
                // supply what this button does.
                ExtendedFloatingActionButton(
                    onClick = onAddDecision,
                    containerColor = Theme.accent,
                    contentColor = Theme.onAccent,
                    icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                    text = { Text("Add decision") },
                )
            }
        },
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Theme.background)
                .padding(paddingValues),
            contentAlignment = Alignment.TopCenter,
        ) {
            // widthIn caps the column at contentMaxWidth and fillMaxWidth then takes all of that
            // cap. The outer Box's TopCenter alignment centres it in wider windows, while narrower
            // windows get the full width.
            Column(
                modifier = Modifier
                    .widthIn(max = contentMaxWidth)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp),
            ) {
                HeroSection(appModel)
                CheckInSection(appModel, onAnswerPlan)
                // The time is read once per recomposition of this screen and does not tick on its
                // own, unlike the clock inside CheckInSection.
                YearInReviewSection(appModel, System.currentTimeMillis())
                RecentSection(appModel)
                Box(Modifier.size(height = 84.dp, width = 1.dp)) // clearance for the FAB
            }
        }
    }
}

/** Plans whose check-in time has come; tapping one opens the form that answers it. */
@Composable
private fun CheckInSection(appModel: AppModel, onAnswerPlan: (Plan) -> Unit) {
    // Re-read every 30 seconds, like the check-in notifier, so a plan turns up once it is due.
    val now by produceState(System.currentTimeMillis()) { while (true) { delay(30_000); value = System.currentTimeMillis() } }
    // The filter reruns whenever now ticks or plans change, so a plan that becomes due shows up
    // within at most 30 seconds. When no plan is WAITING the section emits nothing at all, not
    // even a header.
    appModel.plans.filter { PlanState.of(it, now) == PlanState.WAITING }.forEach { plan ->
        Text(
            // A THINKING plan is worded as the tray's check-in words it.
            stringResource(
                if (plan.kind == PlanKind.THINKING) Res.string.thinking_card_question else Res.string.checkin_notification_body,
                plan.label,
            ),
            modifier = Modifier.fillMaxWidth().clickable { onAnswerPlan(plan) }.padding(vertical = 8.dp),
            color = Theme.accent,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Shows the current week's total as a large serif amount in the accent colour, then the decision
 * count and the week-over-week sentence, all read from appModel on each recomposition.
 */
@Composable
private fun HeroSection(appModel: AppModel) {
    val total = appModel.currentWeekTotal
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = "THIS WEEK",
            color = Theme.inkSoft,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.2.sp,
        )
        // The raw cents value goes to the formatter, which splits it into the parts AmountDisplay
        // draws at 56sp.
        AmountDisplay(
            parts = MoneyFormatting.wholeDollarUnsignedParts(total.diffCents),
            digitsFontSize = 56.sp,
            color = Theme.accent,
            fontFamily = FontFamily.Serif,
        )
        Text(decisionCountText(total.decisionCount), color = Theme.inkSoft, fontSize = 15.sp)
        Text(comparisonText(appModel), color = Theme.inkSoft, fontSize = 15.sp)
    }
}

/**
 * Only an exact count of 1 takes the singular, so 0 reads "0 better decisions", 1 reads "1 better
 * decision" and 2 reads "2 better decisions".
 */
private fun decisionCountText(count: Int): String =
    if (count == 1) "1 better decision" else "$count better decisions"

/**
 * A null weekComparison means there is no earlier week to compare against, so the elvis returns
 * the first-week message before delta is touched.
 */
private fun comparisonText(appModel: AppModel): String {
    val comparison = appModel.weekComparison
        ?: return "First week logging. Every Diff from here counts."
    // Branches on the sign of delta using Money's comparison. A negative delta is turned positive
    // as Money.zero minus delta, so a delta of minus five dollars is formatted as five dollars
    // followed by "behind", and the text never shows a minus sign.
    return when {
        comparison.delta == Money.zero -> "Exactly level with this point last week."
        comparison.delta > Money.zero -> "${MoneyFormatting.string(comparison.delta)} ahead of this point last week."
        else -> "${MoneyFormatting.string(Money.zero - comparison.delta)} behind this point last week."
    }
}

@Composable
private fun RecentSection(appModel: AppModel) {
    // The list is read once per recomposition and drawn in the order appModel gives it.
    val recent = appModel.recentDecisions
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        Text("Recent", color = Theme.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // A fixed 12dp spacer keeps the header apart from either the empty-state text or the rows.
        Box(Modifier.size(height = 12.dp, width = 1.dp))
        // The "Recent" header always shows. With no decisions, an explanation of the Diff takes
        // the place of the rows.
        if (recent.isEmpty()) {
            Text(
                text = "Two numbers: what you were ready to spend, and what you actually spent. " +
                    "The difference is the Diff, and it is yours to keep. " +
                    "Click the plus button to try one.",
                modifier = Modifier.padding(vertical = 8.dp),
                color = Theme.inkSoft,
                fontSize = 15.sp,
            )
        } else {
            // Every row receives the same allowsCategories flag from appModel.capabilities, so
            // category display is decided app-wide rather than per decision.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                recent.forEach { decision ->
                    RecentDecisionRow(decision, appModel.capabilities.allowsCategories)
                }
            }
        }
    }
}
