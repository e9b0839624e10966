/*
 * Shows the detail view of one decision. It has a back row, a centered heading made from the
 * decision's label (or a fallback based on its kind) with a localized date and time, two receipt
 * panels, and Edit and Delete controls gated by the model's editing capability. Deleting is driven
 * by two local flags. confirmingDelete opens a dialog that shows the diff amount and, when a goal
 * is linked, the cents credited to that goal. Confirming asks AppModel to delete, and a false
 * result sets deleteFailed, which keeps an error dialog up until it is dismissed.
 */
package com.telvovia.desktop.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.common_ok
import com.telvovia.desktop.generated.resources.common_save_failed_title
import com.telvovia.desktop.generated.resources.diff_back
import com.telvovia.desktop.generated.resources.diff_delete_goal
import com.telvovia.desktop.generated.resources.diff_detail_date_time
import com.telvovia.desktop.generated.resources.diff_detail_delete
import com.telvovia.desktop.generated.resources.diff_detail_delete_failed
import com.telvovia.desktop.generated.resources.diff_detail_edit
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.PremiumLocked
import com.telvovia.desktop.support.ReceiptPaper
import com.telvovia.desktop.support.trackedClickable
import com.telvovia.domain.Decision
import com.telvovia.domain.GoalProgress
import com.telvovia.domain.Money
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

/**
 * All screen state lives in remember slots, so both dialog flags reset to false whenever this
 * composable leaves and re-enters composition.
 */
@Composable
private fun DiffDetailScreen(
    appModel: AppModel,
    decision: Decision,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onUpgrade: () -> Unit,
) {
    // Read on every recomposition, this one flag drives the lock state of both Edit and Delete and
    // is also passed into the delete content.
    val canEdit = appModel.capabilities.allowsEditingDiffs
    // Null when the decision is not linked to a goal, which removes the goal line from the delete
    // dialog and reaches goalReceiptContent as null.
    val goal = appModel.goalForDecision(decision.id)
    var confirmingDelete by remember { mutableStateOf(false) }
    var deleteFailed by remember { mutableStateOf(false) }
    // Captured once on first composition, so a later change to the system zone is not picked up
    // while this screen stays composed.
    val zone = remember { ZoneId.systemDefault() }
    // Recomputed on every composition, but ZonedDateTime compares by value, so the remember keys
    // below only reformat when the instant or zone changes.
    val local = decision.occurredAt.atZone(zone)
    val dateText = remember(local) {
        // Uses the default locale for names and order of weekday and month but a fixed field
        // pattern.
        local.format(DateTimeFormatter.ofPattern("EEE, MMM d", Locale.getDefault()))
    }
    // Non-breaking spaces keep the time together on one line.
    val timeText = remember(local) {
        // Only ASCII spaces in the localized short time are replaced; any other separator the
        // formatter emits is left as is.
        local.format(
            DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT),
        ).replace(' ', '\u00A0')
    }

    // Both paddings come after verticalScroll, so they sit inside the scrolled content and scroll
    // with it rather than framing the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 48.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The minimum size keeps a 48dp touch target even if the icon and text are smaller; the
        // screen and control names identify this tap to trackedClickable.
        Row(
            modifier = Modifier
                .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
                .trackedClickable(
                    area = "diff_detail",
                    button = "back",
                    role = Role.Button,
                    onClick = onBack,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Left undescribed because the adjacent back text already labels the control for
            // accessibility.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = null,
                tint = Theme.accent,
            )
            Text(
                text = stringResource(Res.string.diff_back),
                color = Theme.accent,
                fontSize = 17.sp,
            )
            // Adds trailing space inside the clickable row, widening its tap area to the right of
            // the text.
            Spacer(Modifier.padding(end = 12.dp))
        }

        // Title header: the label over the date line. When no label was set,
        // fall back to a localized title keyed off the decision kind.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .semantics(mergeDescendants = true) {
                    // With mergeDescendants, the title and date line are announced together as a
                    // single heading.
                    heading()
                },
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // An empty label counts as missing, just like null.
            val title = decision.label?.takeIf { it.isNotEmpty() } ?: kindFallbackTitle(decision.kind)
            Text(
                text = title,
                color = Theme.ink,
                fontFamily = FontFamily.Serif,
                fontWeight = FontWeight.Bold,
                fontSize = 28.sp,
                textAlign = TextAlign.Center,
                lineHeight = 33.sp,
            )
            // The resource is given the date first and the time second.
            Text(
                text = stringResource(Res.string.diff_detail_date_time, dateText, timeText),
                color = Theme.inkSoft,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
        }

        // Receipt for the decision itself.
        ReceiptPaper {
            decisionReceiptContent(decision)
        }

        // Receipt for the goal the decision is linked to, if any.
        ReceiptPaper {
            // The goal is passed even when null, so this receipt is always drawn.
            goalReceiptContent(decision, goal)
        }

        // Edit, Premium-locked unless the capabilities allow editing diffs.
        val editWords = stringResource(Res.string.diff_detail_edit)
        // When locked, taps go to onUpgrade instead of the edit content.
        PremiumLocked(
            isLocked = !canEdit,
            area = "diff_detail",
            button = "edit_diff",
            onLockedTap = onUpgrade,
        ) {
            editPremiumContent(onEdit, editWords)
        }

        // Delete, Premium-locked the same way; confirms before removing.
        val deleteWords = stringResource(Res.string.diff_detail_delete)
        PremiumLocked(
            isLocked = !canEdit,
            area = "diff_detail",
            button = "delete_diff",
            onLockedTap = onUpgrade,
        ) {
            // The setter lambda lets the delete content raise the confirmation dialog owned by
            // this screen.
            deletePremiumContent(canEdit, { confirmingDelete = it }, deleteWords)
        }
    }

    // Confirmation before deleting; names the goal credit that goes with it.
    if (confirmingDelete) {
        // Computed only while the dialog is showing, from the model's allocations for this exact
        // goal and decision pair.
        val credited = goal?.let { GoalProgress.creditedCents(it.id, decision.id, appModel.allocations) }
        // Arguments are the formatted diff, the optional goal line, the dismiss action, then the
        // confirm action.
        DeleteDiffDialog(
            MoneyFormatting.string(decision.diffCents),
            goal?.let { stringResource(Res.string.diff_delete_goal, it.name, MoneyFormatting.string(credited ?: Money.Zero)) },
            { confirmingDelete = false },
            {
                // The dialog closes before the delete runs, so it is gone whether the delete
                // succeeds or fails.
                confirmingDelete = false
                // delete reports success as a Boolean; only false raises the failure dialog, and
                // nothing else is changed here.
                if (!appModel.delete(decision)) deleteFailed = true
            },
        )
    }

    // Shown when deleting the diff failed.
    if (deleteFailed) {
        // Both an outside dismiss and the OK button clear the same flag.
        AlertDialog(
            onDismissRequest = { deleteFailed = false },
            confirmButton = {
                TextButton(onClick = { deleteFailed = false }) {
                    Text(text = stringResource(Res.string.common_ok), color = Theme.accent)
                }
            },
            title = { Text(text = stringResource(Res.string.common_save_failed_title)) },
            text = { Text(text = stringResource(Res.string.diff_detail_delete_failed)) },
            containerColor = Theme.surface,
        )
    }
}
