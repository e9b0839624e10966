/*
 * An edit form for one existing decision: local state is seeded from the decision and its linked
 * goal, then the amount fields are reparsed on every recomposition. appModel builds an edited
 * decision from the current values, and its kept amount both drives the preview line and enables
 * the save button. Saving builds that decision again, records it, moves its goal link and then
 * calls onDone. An exception from any of those steps shows a dialog instead of leaving. The
 * category and goal sections write straight into local state, and their locked taps call onUnlock
 * with a reason.
 */
package com.telvovia.desktop.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.adddecision.FormCategorySection
import com.telvovia.desktop.adddecision.FormGoalSection
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.diff_edit_enter_amounts
import com.telvovia.desktop.generated.resources.diff_edit_kept_line
import com.telvovia.desktop.generated.resources.diff_edit_no_diff
import com.telvovia.desktop.generated.resources.diff_edit_save_failed_body
import com.telvovia.desktop.generated.resources.diff_edit_save_failed_ok
import com.telvovia.desktop.generated.resources.diff_edit_save_failed_title
import com.telvovia.desktop.generated.resources.diff_edit_title
import com.telvovia.desktop.license.UpgradeReason
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.ReceiptPaper
import com.telvovia.desktop.support.tracked
import com.telvovia.domain.Decision
import com.telvovia.domain.Money
import java.time.ZoneId
import org.jetbrains.compose.resources.stringResource

/**
 * Edit an existing diff. Pre-fills planned/spent/date/label, category and goal; shows the kept
 * amount live. A failed save shows a dialog.
 */
@Composable
private fun DiffEditScreen(
    appModel: AppModel,
    decision: Decision,
    onDone: () -> Unit,
    onUnlock: (UpgradeReason) -> Unit,
) {
    // The zone is remembered so the read-only date line converts occurredAt to a local date in the
    // same system zone on every recomposition.
    val zone = remember { ZoneId.systemDefault() }
    var label by remember { mutableStateOf(decision.label.orEmpty()) }
    var plannedText by remember { mutableStateOf(MoneyFormatting.plainAmount(decision.baselineCents)) }
    var spentText by remember { mutableStateOf(MoneyFormatting.plainAmount(decision.actualCents)) }
    var occurredAt by remember { mutableStateOf(decision.occurredAt) }
    // The goal is looked up once through appModel; when no goal comes back, the safe call leaves
    // goalId null.
    var goalId by remember { mutableStateOf(appModel.goalForDecision(decision.id)?.id) }
    // The decision's category, seeded from the decision; the capability flag gates editing in the
    // section below.
    var categoryKey by remember { mutableStateOf(decision.categoryKey) }
    // This flag alone controls whether the failure dialog at the end of the screen is shown.
    var saveFailed by remember { mutableStateOf(false) }

    // Planned must parse and be strictly positive; text that fails to parse, "0" or a negative
    // amount all give null, which later disables saving.
    val planned = Money.parsing(plannedText, MoneyFormatting.minorUnitDigits, MoneyFormatting.groupingMark)?.takeIf { it.value > 0L }
    // An empty spent field counts as zero, so a decision with nothing spent can still be saved;
    // non-empty text that fails to parse gives null.
    val spent = if (spentText.isEmpty()) Money.zero else Money.parsing(spentText, MoneyFormatting.minorUnitDigits, MoneyFormatting.groupingMark)
    // The edited decision is built on every recomposition only to read its diff. runCatching turns
    // any exception into null, so a null kept means either an amount is invalid or the build
    // failed.
    val kept = if (planned != null && spent != null) runCatching { appModel.editedDecision(decision, label, planned, spent, occurredAt, categoryKey) }.getOrNull()?.diffCents else null

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
            .padding(bottom = 48.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // header (cancel / title / save)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Cancel calls onDone directly, so every edit held in local state is dropped.
            TextButton(tracked("diff_edit", "cancel", onClick = onDone), Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)) {
                Icon(ArrowLeft, null, tint = Theme.inkSoft, modifier = Modifier.size(22.dp).flipIfRtl())
            }
            Text(stringResource(Res.string.diff_edit_title), Modifier.weight(1f).semantics { heading() }, color = Theme.ink, fontSize = 18.sp, fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            TextButton(
                tracked("diff_edit", "save_diff", onClick = {
                    if (planned != null && spent != null) {
                        // The steps run in a fixed order: build, record, migrate the goal link,
                        // then close. An exception stops all later steps, so onDone runs only
                        // after all three succeed.
                        try {
                            val edited = appModel.editedDecision(decision, label, planned, spent, occurredAt, categoryKey)
                            appModel.recordEditedPurchase(edited)
                            appModel.migrateDecision(decision.id, goalId)
                            onDone()
                        } catch (e: Exception) {
                            // The screen stays open with the entered values intact, so the user
                            // can dismiss the dialog and try again.
                            saveFailed = true
                        }
                    }
                }),
                Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp),
                enabled = kept != null,
            ) {
                // The tint follows the same kept != null test as enabled, so the icon looks active
                // only when it can be pressed.
                Icon(Check, null, tint = if (kept != null) Theme.accent else Theme.inkSoft, modifier = Modifier.size(20.dp))
            }
        }

        val capabilities = appModel.capabilities
        // Whether categories can be edited comes from appModel capabilities; a tap on the locked
        // section asks for an upgrade with the CATEGORY reason.
        FormCategorySection(
            categoriesAllowed = capabilities.allowsCategories,
            categoryKey = categoryKey,
            onCategoryKeyChange = { categoryKey = it },
            source = "diff_edit",
            onLockedTap = { onUnlock(UpgradeReason.CATEGORY) },
        )
        // A selected goal only updates local goalId; migrateDecision applies it only when the save
        // succeeds.
        FormGoalSection(
            appModel = appModel,
            selectedGoalId = goalId,
            onGoalChange = { goalId = it },
            source = "diff_edit",
            onLockedTap = { onUnlock(UpgradeReason.SECOND_GOAL) },
        )

        ReceiptPaper(title = null) {
            OutlinedTextField(value = label, onValueChange = { label = it }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(value = plannedText, onValueChange = { plannedText = it }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(value = spentText, onValueChange = { spentText = it }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            // The date is shown through LocalDate.toString in ISO year-month-day form, and no
            // control on this screen changes occurredAt.
            Text(occurredAt.atZone(zone).toLocalDate().toString(), color = Theme.inkSoft, fontSize = 15.sp)
        }

        // kept-amount preview
        val keptWords = kept?.let { stringResource(Res.string.diff_edit_kept_line, MoneyFormatting.signedString(it)) } ?: if (planned != null && spent != null) {
            // This case is reached when both amounts are valid but kept is still null, for example
            // because editedDecision threw.
            stringResource(Res.string.diff_edit_no_diff)
        } else {
            // This case is reached when planned is missing or not positive, or spent text fails to
            // parse.
            stringResource(Res.string.diff_edit_enter_amounts)
        }
        // Accent colour and medium weight mark a real kept amount; the two fallback messages share
        // the soft ink style.
        val keptColor = if (kept != null) {
            Theme.accent
        } else {
            Theme.inkSoft
        }
        val keptFontWeight = if (kept != null) {
            FontWeight.Medium
        } else {
            FontWeight.Normal
        }
        Text(keptWords, Modifier.fillMaxWidth(), color = keptColor, fontSize = 15.sp, fontWeight = keptFontWeight, textAlign = TextAlign.Center)
    }

    // Both the OK button and dismissing the dialog only clear the flag; no data is changed.
    if (saveFailed) AlertDialog(
        onDismissRequest = { saveFailed = false },
        confirmButton = { TextButton(onClick = { saveFailed = false }) { Text(stringResource(Res.string.diff_edit_save_failed_ok)) } },
        title = { Text(stringResource(Res.string.diff_edit_save_failed_title)) },
        text = { Text(stringResource(Res.string.diff_edit_save_failed_body)) },
        containerColor = Theme.surface,
    )
}
