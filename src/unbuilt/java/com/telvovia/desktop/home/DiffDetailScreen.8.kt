/*
 * Shows one kept-difference record, looked up by id. It lists the planned and spent amounts, the
 * signed kept amount, the category and the goal, with back and edit actions below. Data comes from
 * two lists: the decision list on the view model and the goal list from the factory's goal loader.
 * The decision is matched by id, then the goal by the decision's goalId. A view event is recorded
 * once per decision id and origin source, and the back control dismisses through the view model
 * before calling onBack.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.stringResource
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.detail_category
import com.telvovia.desktop.generated.resources.detail_goal
import com.telvovia.desktop.generated.resources.diff_detail_kept
import com.telvovia.desktop.generated.resources.diff_detail_not_found
import com.telvovia.desktop.generated.resources.diff_detail_outcome
import com.telvovia.desktop.generated.resources.diff_detail_planned
import com.telvovia.desktop.generated.resources.diff_detail_spent
import com.telvovia.desktop.generated.resources.diff_detail_title
import com.telvovia.desktop.generated.resources.edit_capability_run_back
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.premiumLockedControl
import com.telvovia.desktop.support.ReceiptGreen
import com.telvovia.desktop.support.ReceiptInk
import com.telvovia.desktop.support.ReceiptPaper
import com.telvovia.desktop.support.ReceiptSoft
import com.telvovia.desktop.support.DottedRule
import com.telvovia.desktop.support.tracked
import com.telvovia.domain.Decision
import com.telvovia.domain.Goal
import java.util.Locale

/**
 * Recomposes on every emission of the decisions flow, so the lookup, the origin source and the
 * goal are worked out again from the newest list each time.
 */
@Composable
fun DiffDetailScreen(
    id: String,
    vm: AppViewModel,
    vmks: AppViewModelFactory,
    onBack: () -> Unit,
    onEdit: () -> Unit,
) {
    val state by vm.decisions.collectAsState()
    // The decision is null both when the state is not Ready and when no entry has this id. For
    // example, with a Ready list of ids "a" and "b" and id "c", the not-found branch runs, just as
    // it does while the list is still loading.
    val decision = (state as? LoadState.Ready)?.value?.firstOrNull { it.id == id }
    // Keyed on the matched decision, so diffOriginSource is asked again only when that decision
    // value changes, not on each recomposition.
    val originSource = remember(decision) { vm.diffOriginSource(decision) }
    // Keyed on the id and origin source, so a recomposition with the same keys records no second
    // view. With no match, both keys can be null, and the effect still runs once for that pair.
    LaunchedEffect(decision?.id, originSource) {
        vm.recordDiffDetailViewed(originSource)
    }
    // The goal flow is collected only while a decision is matched. The goal stays null when the
    // goal list is not Ready or no goal has the decision's goalId, and GoalLabel then receives
    // that null.
    val goal = decision?.let { dec ->
        (vmks.goalLoader.observe().collectAsState().value as? LoadState.Ready)
            ?.value?.firstOrNull { it.id == dec.goalId }
    }
    // Remembered with no keys, so the dictionary is built once for the life of this composition
    // and then used to translate the plan label.
    val t: Dictionary = remember { directTranslations() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.background)
            .padding(horizontal = 24.dp, vertical = 16.dp),
    ) {
        // Header
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Circular back control. The click is wrapped by tracked under "diff_detail"/"back".
            // It hands vm.dismissDiffDetail to submitAnimated and then calls onBack right after
            // that call returns. mergeDescendants folds the icon's semantics into this button
            // node.
            Box(
                modifier = Modifier.size(40.dp).clip(CircleShape)
                    .background(Theme.surfaceAlt)
                    .clickable(onClick = tracked("diff_detail", "back") { submitAnimated(vm) { vm.dismissDiffDetail() }; onBack() })
                    .semantics(mergeDescendants = true) {
                        role = Role.Button
                        contentDescription = "Go back"
                    }
                    .padding(10.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The icon's own contentDescription is null, but its semantics modifier still
                // gives it a "Back" description, which the merging parent gathers alongside "Go
                // back".
                Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Theme.onSurface, modifier = Modifier.size(20.dp, 16.dp).semantics(mergeDescendants = true) { contentDescription = "Back" })
            }
            Text(
                text = stringResource(Res.string.diff_detail_title),
                color = Theme.onSurface,
                style = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
            )
        }

        Spacer(Modifier.height(24.dp))

        // return@Column leaves the column lambda early, so a missing decision shows only the
        // header and this message, with no receipt and no edit button.
        if (decision == null) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 96.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(Res.string.diff_detail_not_found),
                    color = Theme.onSurfaceMuted,
                    textAlign = TextAlign.Center,
                )
            }
            return@Column
        }

        // weight(1f) gives the scrolling receipts all the height left over, which keeps the edit
        // row at the bottom even when the content is long.
        Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            // When the plan and its label both exist, the label is translated through t. When
            // either is null, the generic outcome string is used instead.
            val planLabel = decision.plan?.label?.let(t::invoke)
                ?: stringResource(Res.string.diff_detail_outcome)
            SectionLabel(planLabel)
            ReceiptPaper {
                AmountRow(stringResource(Res.string.diff_detail_planned), MoneyFormatting.string(decision.baselineCents))
                AmountRow(stringResource(Res.string.diff_detail_spent), MoneyFormatting.string(decision.actualCents))
                Spacer(Modifier.height(4.dp))
                DottedRule()
                Spacer(Modifier.height(8.dp))
                // The kept amount is read out as one node
                Column(
                    modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) { ReceiptSemantics() },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Locale.ROOT keeps the uppercasing from following the device's default
                    // locale, whose case rules can map some letters differently.
                    Text(
                        text = stringResource(Res.string.diff_detail_kept).uppercase(Locale.ROOT),
                        color = ReceiptSoft,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.2.sp,
                    )
                    // signedString keeps the sign of diffCents, so a negative difference is shown
                    // with its sign in the same large green style.
                    Text(
                        text = MoneyFormatting.signedString(decision.diffCents),
                        color = ReceiptGreen,
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Serif,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            ReceiptPaper {
                // The category row and the rule after it appear only when categoryKey is non-null.
                // The goal row always shows, and the goal photo appears only once a goal is found.
                decision.categoryKey?.let { key ->
                    InfoRow(stringResource(Res.string.detail_category)) { CategoryLabel(key) }
                    InfoRule()
                }
                InfoRow(stringResource(Res.string.detail_goal)) { GoalLabel(goal) }
                if (goal != null) {
                    GoalPhotoView(goal)
                }
            }
        }

        val editWords = stringResource(Res.string.edit_capability_run_back)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Click is wrapped by tracked under "diff_detail"/"edit_diff" before onEdit runs. The
            // button spans the full width with a minimum height of 52dp, and premiumLockedControl
            // is applied to its modifier.
            Button(
                onClick = tracked("diff_detail", "edit_diff") { onEdit() },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).premiumLockedControl(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Theme.accent,
                    contentColor = Theme.onAccent,
                ),
            ) {
                EditButtonLabel(editWords)
            }
        }
    }
}

/**
 * The label takes weight 1f, so it fills the row and pushes the amount to the trailing edge.
 */
@Composable
private fun AmountRow(label: String, amount: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, color = ReceiptSoft, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp, modifier = Modifier.weight(1f))
        Text(text = amount, color = ReceiptInk, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
    }
}

/**
 * Used inside the merging semantics block of the kept-amount column. It sets that node's
 * description from keptTodayReceiptDescription and its state description from
 * loadedStateDescription.
 */
private fun SemanticsPropertyReceiver.ReceiptSemantics() {
    contentDescription = keptTodayReceiptDescription()
    stateDescription = loadedStateDescription()
}
