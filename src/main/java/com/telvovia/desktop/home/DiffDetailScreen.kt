/*
 * Shows one decision's screen. It looks the decision up in the app model on every recomposition
 * and leaves through onClose once it is gone. Otherwise a remembered flag picks the read-only
 * detail screen or the edit screen, drawn over the theme background; the detail screen sets the
 * flag and the edit screen clears it.
 */
package com.telvovia.desktop.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.telvovia.desktop.Theme
import com.telvovia.desktop.adddecision.FormCategorySection
import com.telvovia.desktop.adddecision.FormGoalSection
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.common_ok
import com.telvovia.desktop.generated.resources.common_save_failed_title
import com.telvovia.desktop.generated.resources.detail_category
import com.telvovia.desktop.generated.resources.detail_goal
import com.telvovia.desktop.generated.resources.diff_back
import com.telvovia.desktop.generated.resources.diff_delete_confirm
import com.telvovia.desktop.generated.resources.diff_delete_goal
import com.telvovia.desktop.generated.resources.diff_delete_title
import com.telvovia.desktop.generated.resources.diff_delete_total
import com.telvovia.desktop.generated.resources.diff_delete_undone
import com.telvovia.desktop.generated.resources.diff_detail_date_time
import com.telvovia.desktop.generated.resources.diff_detail_delete
import com.telvovia.desktop.generated.resources.diff_detail_delete_failed
import com.telvovia.desktop.generated.resources.diff_detail_edit
import com.telvovia.desktop.generated.resources.diff_detail_kept
import com.telvovia.desktop.generated.resources.diff_detail_planned
import com.telvovia.desktop.generated.resources.diff_detail_spent
import com.telvovia.desktop.generated.resources.diff_edit_date
import com.telvovia.desktop.generated.resources.diff_edit_enter_amounts
import com.telvovia.desktop.generated.resources.diff_edit_kept_line
import com.telvovia.desktop.generated.resources.diff_edit_no_diff
import com.telvovia.desktop.generated.resources.diff_edit_ok
import com.telvovia.desktop.generated.resources.diff_edit_planned
import com.telvovia.desktop.generated.resources.diff_edit_save
import com.telvovia.desktop.generated.resources.diff_edit_save_failed_body
import com.telvovia.desktop.generated.resources.diff_edit_save_failed_title
import com.telvovia.desktop.generated.resources.diff_edit_spent
import com.telvovia.desktop.generated.resources.diff_edit_title
import com.telvovia.desktop.generated.resources.diff_edit_what
import com.telvovia.desktop.generated.resources.diff_edit_what_hint
import com.telvovia.desktop.license.UpgradeReason
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.DottedRule
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.PremiumLocked
import com.telvovia.desktop.support.ReceiptPaper
import com.telvovia.desktop.support.premiumLockedControl
import com.telvovia.desktop.support.receiptGreen
import com.telvovia.desktop.support.receiptInk
import com.telvovia.desktop.support.receiptSoft
import com.telvovia.desktop.support.tracked
import com.telvovia.desktop.support.trackedClickable
import com.telvovia.domain.Decision
import com.telvovia.domain.Goal
import com.telvovia.domain.GoalProgress
import com.telvovia.domain.Money
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

// Switches between the detail view and the edit view for one decision; closes when the
// decision no longer exists.
@Composable
fun DiffDetailHost(
    appModel: AppModel,
    decisionId: String,
    onClose: () -> Unit,
    onUnlock: (UpgradeReason) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the chosen mode survives recomposition; it starts in the detail view.
    var editing by remember { mutableStateOf(false) }
    val decision = appModel.decision(decisionId)
    if (decision == null) {
        // Keyed on Unit, so onClose runs once, after composition rather than during it, and
        // nothing is drawn meanwhile.
        LaunchedEffect(Unit) { onClose() }
        return
    }
    Box(modifier.fillMaxSize().background(Theme.background)) {
        if (editing) {
            DiffEditScreen(appModel, decision, { editing = false }, onUnlock)
        } else {
            // Unlock requests from here always carry EDIT_DIFFS, while the edit screen gets
            // onUnlock directly and picks its own reason.
            DiffDetailScreen(
                appModel,
                decision,
                onClose,
                { editing = true },
                { onUnlock(UpgradeReason.EDIT_DIFFS) },
            )
        }
    }
}

// Red for deletions, lighter on dark backgrounds.
@Composable
private fun deleteRed(): Color = if (isSystemInDarkTheme()) Color(0xFFFF8A80) else Color(0xFFB3261F)

/*
 * Layers a faint placeholder beneath a caller-supplied amount field, so an empty entry still shows
 * its large semibold style.
 */
// Decoration of the amount entry's field: shows a placeholder zero behind the inner field while the value is empty.
@Composable
private fun AmountEntryDecoration(
    value: String,
    inner: @Composable () -> Unit,
) {
    Box {
        // Any character, even a space, hides the placeholder.
        if (value.isEmpty()) {
            Text(
                "0",
                color = receiptSoft,
                fontSize = 32.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Composed last and unconditionally, so the field draws above the placeholder and keeps
        // taking input even when empty.
        inner()
    }
}

/*
 * Shows the detail view of one decision. It has a back row, a centered heading made from the
 * decision's label (or a fallback based on its kind) with a localized date and time, two receipt
 * panels, and Edit and Delete controls gated by the model's editing capability. Deleting is driven
 * by two local flags. confirmingDelete opens a dialog that shows the diff amount and, when a goal
 * is linked, the cents credited to that goal. Confirming asks AppModel to delete, and a false
 * result sets deleteFailed, which keeps an error dialog up until it is dismissed.
 */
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
    val confirmingDeleteState = remember { mutableStateOf(false) }
    var confirmingDelete by confirmingDeleteState
    val deleteFailedState = remember { mutableStateOf(false) }
    var deleteFailed by deleteFailedState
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
            DeleteWordsButton(canEdit, confirmingDeleteState, deleteWords)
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
            goal?.let { stringResource(Res.string.diff_delete_goal, it.name, MoneyFormatting.string(credited ?: Money.zero)) },
            { confirmingDelete = false },
            // The dialog closes before the delete runs; a failed delete raises the failure dialog.
            { performDelete(appModel, decision, confirmingDeleteState, deleteFailedState) },
        )
    }

    // Shown when deleting the diff failed.
    if (deleteFailed) {
        // Both an outside dismiss and the OK button clear the same flag.
        AlertDialog(
            onDismissRequest = { deleteFailed = false },
            confirmButton = { DeleteFailedOkButton(deleteFailedState) },
            title = { Text(text = stringResource(Res.string.common_save_failed_title)) },
            text = { Text(text = stringResource(Res.string.diff_detail_delete_failed)) },
            containerColor = Theme.surface,
        )
    }
}

/*
 * Lays out a label and amount as one row, or stacked when the user's font scale is large, and
 * wraps a delete dialog in a Compose Dialog. DeleteDiffDialog reads its red colour once, then
 * passes that colour and all of its own arguments unchanged to DeleteDiffDialogContent, so the keep
 * and delete actions always come from the caller.
 */
@Composable
private fun AmountRow(label: String, amount: String) {
    // At large font scales the label sits above the amount instead of beside it.
    val stacked = LocalDensity.current.fontScale >= 1.5f
    if (stacked) {
        // Both layouts keep a 48 dp minimum height and merge their children, so the label and
        // amount are read as one accessibility node.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 48.dp)
                .semantics(mergeDescendants = true) {},
            verticalArrangement = Arrangement.Center,
        ) {
            // Locale.ROOT makes the uppercasing independent of the default locale, so a Turkish
            // default does not change how "i" becomes uppercase.
            Text(
                text = label.uppercase(Locale.ROOT),
                color = receiptInk,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.6.sp,
            )
            Text(
                text = amount,
                color = receiptInk,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    } else {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 48.dp)
                .semantics(mergeDescendants = true) {},
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the label all width left after the amount and the 8 dp gap, which
            // pushes the amount to the right edge.
            Text(
                text = label.uppercase(Locale.ROOT),
                modifier = Modifier.weight(1f),
                color = receiptInk,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.6.sp,
            )
            Text(
                text = amount,
                color = receiptInk,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
fun DeleteDiffDialog(
    totalDown: String,
    goalLine: String?,
    onKeep: () -> Unit,
    onDelete: () -> Unit,
    area: String? = "diff_detail",
) {
    // The colour is resolved here in the caller's composition and handed to the dialog content as
    // a value.
    val red = deleteRed()
    // Dismissing the dialog keeps the diff.
    Dialog(onDismissRequest = onKeep) {
        // The area defaults to "diff_detail", may be null and is passed through as given.
        DeleteDiffDialogContent(totalDown, goalLine, area.orEmpty(), onKeep, onDelete, red)
    }
}

/*
 * An edit form for one existing decision: local state is seeded from the decision and its linked
 * goal, then the amount fields are reparsed on every recomposition. appModel builds an edited
 * decision from the current values, and its kept amount both drives the preview line and enables
 * the save button. Saving updates the decision and its goal link through saveOnClick, then
 * calls onDone. An exception from the update shows a dialog instead of leaving. The
 * category and goal sections write straight into local state, and their locked taps call onUnlock
 * with a reason.
 */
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
    // The zone is remembered so the date well shows occurredAt in the same system zone on every
    // recomposition. The fields and the save step share the state holders below.
    val zone = remember { ZoneId.systemDefault() }
    val labelState = remember { mutableStateOf(decision.label.orEmpty()) }
    val label by labelState
    val plannedTextState = remember { mutableStateOf(MoneyFormatting.plainAmount(decision.baselineCents)) }
    val plannedText by plannedTextState
    val spentTextState = remember { mutableStateOf(MoneyFormatting.plainAmount(decision.actualCents)) }
    val spentText by spentTextState
    val occurredAtState = remember { mutableStateOf(decision.occurredAt) }
    val occurredAt by occurredAtState
    // The goal is looked up once through appModel; when no goal comes back, the safe call leaves
    // goalId null.
    val goalIdState = remember { mutableStateOf(appModel.goalForDecision(decision.id)?.id) }
    var goalId by goalIdState
    // The decision's category, seeded from the decision; the capability flag gates editing in the
    // section below.
    val categoryKeyState = remember { mutableStateOf(decision.categoryKey) }
    var categoryKey by categoryKeyState
    // This flag alone controls whether the failure dialog at the end of the screen is shown.
    val saveFailedState = remember { mutableStateOf(false) }
    var saveFailed by saveFailedState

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
                // A failed save keeps the screen open with the entered values, behind the dialog.
                tracked("diff_edit", "save_diff", onClick = {
                    saveOnClick(planned, spent, appModel, decision, onDone, labelState, occurredAtState, goalIdState, categoryKeyState, saveFailedState)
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
            allowed = capabilities.allowsCategories,
            selection = categoryKey,
            onSelect = { categoryKey = it },
            trackArea = "diff_edit",
            onLockedTap = { onUnlock(UpgradeReason.CATEGORY) },
        )
        // A selected goal only updates local goalId; updateDecision applies it only when the save
        // succeeds.
        FormGoalSection(
            appModel = appModel,
            goalId = goalId,
            onPick = { goalId = it },
            trackArea = "diff_edit",
            onLockedTap = { onUnlock(UpgradeReason.SECOND_GOAL) },
        )

        ReceiptPaper(title = null) {
            diffEditFields(labelState, plannedTextState, spentTextState, occurredAtState, zone)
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
        confirmButton = { saveFailedButton(saveFailedState) },
        title = { Text(stringResource(Res.string.diff_edit_save_failed_title)) },
        text = { Text(stringResource(Res.string.diff_edit_save_failed_body)) },
        containerColor = Theme.surface,
    )
}

/*
 * Provides form pieces: a labelled column that puts a caption above any content, and a rounded,
 * bordered well for amount entry that takes its styling from slip.
 */
/**
 * Caption and content sit 8dp apart, and every child that content emits joins the column with the
 * same spacing.
 */
@Composable
private fun EditField(title: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = title,
            color = receiptSoft,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.1.sp
        )
        content()
    }
}

/**
 * Clipping first keeps the fill inside the 12dp corners, and the border reuses that shape so
 * outline and fill match.
 */
private fun Modifier.slip(): Modifier {
    return this
        .clip(RoundedCornerShape(12.dp))
        .background(Color(0xFFF1F4EC))
        .border(1.dp, Color(0xFFC9D3C6), RoundedCornerShape(12.dp))
}

@Composable
private fun AmountWell(text: String, onChange: (String) -> Unit) {
    // slip comes before padding, so the padding falls inside the styled area; the well can grow
    // taller but never below 56dp.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 56.dp)
            .slip()
            .padding(horizontal = 14.dp, vertical = 4.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // Text and onChange pass through unchanged, so the caller owns the value.
        AmountEntry(text, onChange)
    }
}

/*
 * Edits an Instant as a local date and time in the given zone: it formats the zoned value onto two
 * equal buttons and opens a date or time dialog when one is clicked. Two remembered flags,
 * showDate and showTime, carry control from the buttons to the dialogs. The dialog button helpers
 * receive the flag, the current local value and onPicked, so a confirmed choice reaches the caller
 * as an Instant. Button clicks pass through tracked under "diff_edit" before the flag is set.
 */
// Shows a date and a time as outlined buttons; each opens the date or time picker dialog.
@OptIn(
    ExperimentalMaterial3Api::class,
)
@Composable
private fun DateWell(
    at: Instant,
    zone: ZoneId,
    onPicked: (Instant) -> Unit,
) {
    // All text and dialog seeds come from this zoned value, so a change of zone alone also changes
    // what is shown.
    val local = at.atZone(zone)
    val showDate = remember { mutableStateOf(false) }
    val showTime = remember { mutableStateOf(false) }

    // Keyed on local so formatting reruns only when the instant or zone changes; MEDIUM gives
    // locale-dependent text.
    val dateText = remember(local) {
        local.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
    }
    val timeText = remember(local) {
        // Non-breaking space keeps the time and its AM/PM marker on one line.
        local.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)).replace(' ', '\u00A0')
    }

    // A height of IntrinsicSize.Min together with fillMaxHeight on each button makes both buttons
    // as tall as the taller label, and never shorter than 48dp.
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each label is paired with its flag so one loop emits both buttons, the date button
        // first.
        listOf(true to dateText, false to timeText).forEach { (isDate, text) ->
            val setShow = remember(isDate) {
                {
                    if (isDate) {
                        showDate.value = true
                    } else {
                        showTime.value = true
                    }
                }
            }
            // The click goes through tracked with an action name chosen by isDate, then runs
            // setShow.
            OutlinedButton(
                onClick = tracked(
                    "diff_edit",
                    if (isDate) "open_date_picker" else "open_time_picker",
                    onClick = setShow,
                ),
                modifier = Modifier.weight(1f).fillMaxHeight().defaultMinSize(minHeight = 48.dp),
                shape = RoundedCornerShape(50),
                border = BorderStroke(1.dp, Theme.accent),
                content = { dateWellText(text) },
            )
        }
    }

    // The dialog stays composed only while the flag is true; the helpers get showDate so they can
    // clear it.
    if (showDate.value) {
        // Today's start in UTC millis; later days are not selectable.
        val todayUtcMillis = remember {
            // This is the local date at midnight UTC, the form the picker uses for days. For
            // example, 21:00 on the 10th in UTC-5 gives 00:00Z on the 10th.
            LocalDate.now(zone).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        }
        // The preselected day is also the local date at UTC midnight, so it matches dateText
        // rather than the instant's UTC date.
        val dateState = rememberDatePickerState(
            initialSelectedDateMillis = local.toLocalDate()
                .atStartOfDay(ZoneOffset.UTC)
                .toInstant()
                .toEpochMilli(),
            selectableDates = object : SelectableDates {
                // Both sides are UTC midnights, so an equal value is today and can still be
                // selected.
                override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                    utcTimeMillis <= todayUtcMillis
            },
        )
        // Dismissing only clears the flag and never calls onPicked.
        val dismiss = remember { { showDate.value = false } }
        DatePickerDialog(
            onDismissRequest = dismiss,
            confirmButton = {
                dateConfirmButton(dateState, onPicked, local, showDate)
            },
            dismissButton = { dateCancelButton(showDate) },
            colors = DatePickerDefaults.colors(containerColor = Theme.surface),
        ) { datePickerContent(dateState) }
    }

    if (showTime.value) {
        // The dial starts at the shown local hour and minute, and is24HourClock chooses the dial
        // format.
        val timeState = rememberTimePickerState(
            initialHour = local.hour,
            initialMinute = local.minute,
            is24Hour = is24HourClock(),
        )
        val surface = Theme.surface
        val dismiss = remember { { showTime.value = false } }
        // The time dialog is an AlertDialog with the picker in its text slot, and dismissing it
        // only hides it.
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { timeConfirmButton(onPicked, local, timeState, showTime) },
            dismissButton = { timeCancelButton(showTime) },
            text = { timePickerContent(timeState) },
            containerColor = surface,
        )
    }
}

/*
 * Renders an editable money amount and detects whether the locale uses a 24-hour clock. The amount
 * field is controlled: the caller owns the string, and an edit reaches onChange only after the
 * filter below accepts it, so a rejected keystroke leaves the shown value unchanged. The clock
 * check formats 15:00 in the default locale's short time style and inspects the text.
 */
/**
 * The editable amount with the currency symbol placed before or after the digits, as
 * [MoneyFormatting.symbolLeading] says. The field keeps a minimum height of 48dp.
 */
@Composable
private fun AmountEntry(value: String, onChange: (String) -> Unit) {
  val symbol = MoneyFormatting.currencySymbol
  Row(
      horizontalArrangement = Arrangement.spacedBy(3.dp),
      verticalAlignment = Alignment.Bottom,
  ) {
    // This check and the one after the field are opposites, so the symbol appears exactly once, on
    // the side symbolLeading picks.
    if (MoneyFormatting.symbolLeading) {
      // With the row bottom-aligned, the 6dp bottom padding lifts the 22sp symbol off the lower
      // edge beside the 32sp digits.
      Text(text = symbol, color = receiptSoft, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
          modifier = Modifier.padding(bottom = 6.dp))
    }
    // The intrinsic minimum width makes the field grow and shrink with its text, but never below
    // 24dp.
    BasicTextField(
        value = value,
        onValueChange = { s ->
          // Digits, one decimal mark, and at most two decimals
          if (s.all { it.isDigit() || it == ',' || it == '.' } && s.count { it == ',' || it == '.' } <= 1) {
            // The check above allows at most one mark, so the first one found is the only one.
            val dec = s.firstOrNull { it == ',' || it == '.' }
            // Counts characters after the mark. For "12,345" the mark is at index 2, so 6-2-1=3
            // and the edit is dropped, while "12,34" gives 2 and passes. An empty string has no
            // mark and is accepted, which clears the field.
            if (dec == null || (s.length - s.indexOf(dec) - 1) <= 2) onChange(s)
          }
        },
        modifier = Modifier.width(IntrinsicSize.Min).widthIn(min = 24.dp).defaultMinSize(minHeight = 48.dp),
        textStyle = TextStyle(color = receiptInk, fontSize = 32.sp, fontWeight = FontWeight.SemiBold),
        singleLine = true,
        cursorBrush = SolidColor(receiptInk),
        decorationBox = { inner ->
          Box(contentAlignment = Alignment.CenterEnd) {
            // The placeholder draws only while the value is empty, and the inner field is drawn
            // over it in the same end-aligned box.
            if (value.isEmpty()) Text("0,00", fontSize = 32.sp, color = receiptSoft)
            inner()
          }
        },
    )
    if (!MoneyFormatting.symbolLeading) {
      Text(text = symbol, color = receiptSoft, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
          modifier = Modifier.padding(bottom = 6.dp))
    }
  }
}

/** True when the locale's short time format shows 15:00 without a "3", i.e. a 24-hour clock. */
private fun is24HourClock(): Boolean =
    DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
        .withLocale(Locale.getDefault())
        .format(LocalTime.of(15, 0))
        .let { !it.contains("3") }

/*
 * Implements the delete flow of a diff through two shared MutableState flags. The delete button
 * sets confirmingDelete to true, and performDelete clears it again before calling
 * AppModel.deleteDecision. An IOException from that call raises deleteFailed, which the OK button
 * later lowers. Every tap goes through tracked or trackedClickable under the "diff_detail" screen,
 * except a keep tap from the "add_diff" area.
 */
// Delete-diff controls and their small state helpers: the delete button label,
// the confirm-delete action, the failure OK button, the amount row semantics,
// and the keep-diff and delete-confirm labels of the delete dialog.

@Composable
private fun DeleteWordsButton(canEdit: Boolean, confirmingDelete: MutableState<Boolean>, deleteWords: String) {
    // The one deliberate use of the "red" role.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .premiumLockedControl()
            .trackedClickable("diff_detail", "delete_diff", enabled = canEdit, role = Role.Button) {
                // Only opens the confirmation step and deletes nothing; when canEdit is false the
                // clickable is disabled, so the flag is never set from here.
                confirmingDelete.value = true
            },
        contentAlignment = Alignment.Center,
    ) {
        // Its color comes from deleteRed(), unlike the dialog button text, whose red is passed in
        // by the caller.
        Text(
            deleteWords,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            color = deleteRed(),
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * A plain function rather than a composable, so it can run directly inside a click handler.
 */
private fun performDelete(appModel: AppModel, decision: Decision, confirmingDelete: MutableState<Boolean>, deleteFailed: MutableState<Boolean>) {
    // The flag is cleared before the delete is attempted, so confirmingDelete ends up false
    // whether deleteDecision returns or throws.
    confirmingDelete.value = false
    try {
        appModel.deleteDecision(decision.id)
    } catch (e: IOException) {
        // Only IOException is caught; any other exception escapes to the caller, and deleteFailed
        // stays unchanged.
        deleteFailed.value = true
    }
}

@Composable
private fun DeleteFailedOkButton(deleteFailed: MutableState<Boolean>) {
    // Lowering deleteFailed is this button's only effect besides the tracked event.
    TextButton(
        onClick = tracked("diff_detail", "ok_delete_failed") { deleteFailed.value = false },
    ) { DeleteFailedOkLabel() }
}

private fun SemanticsPropertyReceiver.amountRowLabelSemantics() {
}

private fun SemanticsPropertyReceiver.amountRowValueSemantics() {
}

@Composable
private fun RowScope.deleteDiffButtonText(red: Color) {
    // Shows the confirm string from resources.
    Text(
        stringResource(Res.string.diff_delete_confirm),
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        color = red,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun DeleteDiffKeepButton(area: String, onKeep: () -> Unit, modifier: Modifier) {
    OutlinedButton(
        onClick = if (area == "add_diff") tracked("add_diff", "keep_diff", onClick = onKeep) else tracked("diff_detail", "keep_diff", onClick = onKeep),
        modifier = modifier.heightIn(min = 52.dp),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(2.dp, Theme.accent),
    ) { KeepDiffLabel() }
}

/*
 * Draws the delete-diff dialog's confirm button, a red-bordered outlined button whose click runs
 * onDelete wrapped by tracked.
 */
// Confirm button of the delete-diff dialog; the tracking area depends on the screen that opened it.
@Composable
private fun deleteDiffDialogButton(area: String, onDelete: () -> Unit, red: Color, modifier: Modifier) {
    // Any area except "add_diff", including an empty one, is reported as "diff_detail"; both
    // branches use the same event name.
    val onConfirm = if (area == "add_diff") tracked("add_diff", "confirm_delete_diff") { onDelete() } else tracked("diff_detail", "confirm_delete_diff") { onDelete() }
    // heightIn sets a 52 dp minimum height, and the content function receives the button's
    // RowScope as this.
    OutlinedButton(
        onClick = onConfirm,
        modifier = modifier.heightIn(min = 52.dp),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(2.dp, red)
    ) { deleteDiffButtonText(red) }
}

/*
 * Renders the body of the delete-diff confirmation dialog as a rounded, scrollable column with a
 * serif title, a block of soft-ink explanation lines and a pair of actions. The caller supplies
 * the formatted total, an optional goal line, the area label and the two callbacks, which are
 * passed straight to the button content functions and are not called here. The layout of the
 * actions is recomputed on each composition from the current density's font scale.
 */
// Part of the delete-diff dialog's content: the title, the totals text, the
// optional goal line and the keep and delete buttons, laid out in a column or
// a row depending on the font scale. The buttons are DeleteDiffKeepButton and
// deleteDiffDialogButton.
@Composable
private fun DeleteDiffDialogContent(
    totalDown: String,
    goalLine: String?,
    area: String,
    onKeep: () -> Unit,
    onDelete: () -> Unit,
    red: Color,
) {
    // Modifier order matters here. Clip comes before background so the fill follows the 20 dp
    // rounded corners. Padding comes before verticalScroll so the 20 dp inset stays fixed while
    // the content scrolls inside it, which lets a tall dialog at large font scales still reach its
    // buttons.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Theme.background)
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(Res.string.diff_delete_title),
            color = Theme.ink,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
            textAlign = TextAlign.Center,
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The totalDown string is substituted into the diff_delete_total resource as its
            // format argument, so the resource controls the wording around the number.
            Text(
                text = stringResource(Res.string.diff_delete_total, totalDown),
                color = Theme.inkSoft,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
            // Any non-null goalLine gets its own line between the total and the warning; null
            // leaves out both the line and the 6 dp gap it would add.
            if (goalLine != null) {
                Text(text = goalLine, color = Theme.inkSoft, fontSize = 15.sp, textAlign = TextAlign.Center)
            }
            Text(
                text = stringResource(Res.string.diff_delete_undone),
                color = Theme.inkSoft,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
        }
        // The comparison is inclusive: a font scale of exactly 1.5 stacks the buttons, while 1.3
        // keeps them side by side.
        val stacked = LocalDensity.current.fontScale >= 1.5f
        if (stacked) {
            // Large font scale: stack the two actions in a column, each at full width.
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                DeleteDiffKeepButton(area, onKeep, Modifier.fillMaxWidth())
                deleteDiffDialogButton(area, onDelete, red, Modifier.fillMaxWidth())
            }
        } else {
            // Height IntrinsicSize.Min together with fillMaxHeight on each button makes both as
            // tall as the taller one's minimum intrinsic height. Weight 1f splits the width left
            // after the 10 dp gap equally, so a 400 dp row gives each button 195 dp.
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                DeleteDiffKeepButton(area, onKeep, Modifier.weight(1f).fillMaxHeight())
                deleteDiffDialogButton(area, onDelete, red, Modifier.weight(1f).fillMaxHeight())
            }
        }
    }
}

/*
 * Connects the diff editor's Compose widgets to MutableState holders passed in by the caller and
 * sends edits back to AppModel. Each field composable reads its state's current value and writes
 * every change straight back, so the caller's state is what the save step later reads. saveOnClick
 * takes the already-parsed planned and spent amounts plus label, occurred-at, goal and category
 * from those holders, and calls updateDecision for the decision's id. It then either calls onDone
 * or sets saveFailed. The small *Changed helpers only assign a new value into the matching state.
 */
// Save action and input fields of the diff editor: label, planned and spent
// amounts, occurred-at, goal and category.
private fun SemanticsPropertyReceiver.semanticsHeading() { heading() }

// Saves only when both amounts parsed; a failed save raises the error flag.
private fun saveOnClick(
    planned: Money?,
    spent: Money?,
    appModel: AppModel,
    decision: Decision,
    onDone: () -> Unit,
    label: MutableState<String>,
    occurredAt: MutableState<Instant>,
    goalId: MutableState<String?>,
    categoryKey: MutableState<String?>,
    saveFailed: MutableState<Boolean>,
) {
    // If either amount is null, nothing happens: no update, no onDone, and saveFailed keeps its
    // previous value.
    if (planned != null && spent != null) {
        try {
            appModel.updateDecision(
                decision.id,
                label.value,
                planned,
                spent,
                occurredAt.value,
                goalId.value,
                categoryKey.value,
            )
            // onDone runs only after updateDecision returns without throwing, so a failed save
            // leaves the editor open.
            onDone()
        } catch (e: Exception) {
            // Any Exception from the update ends here, and this flag is the only signal of it;
            // nothing in this code resets it to false.
            saveFailed.value = true
        }
    }
}
@Composable
private fun RowScope.saveLabel(kept: Money?) {
    // kept only picks the colour, accent when non-null and soft ink otherwise; it does not decide
    // whether a click saves.
    Text(
        stringResource(Res.string.diff_edit_save),
        color = if (kept != null) Theme.accent else Theme.inkSoft,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
    )

}
private fun categoryKeyChanged(categoryKey: MutableState<String?>, value: String?) {
    categoryKey.value = value
}
private fun goalIdChanged(goalId: MutableState<String?>, value: String?) {
    goalId.value = value
}
@Composable
private fun labelField(label: MutableState<String>) {
    // The text wraps to at most four lines, while the decoration box keeps at least 56 dp of
    // height even when the label is empty.
    BasicTextField(
        value = label.value,
        onValueChange = { label.value = it },
        modifier = Modifier.fillMaxWidth(),
        maxLines = 4,
        textStyle = TextStyle(
            color = receiptInk,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
        ),
        cursorBrush = SolidColor(receiptGreen),
        decorationBox = { inner ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 56.dp)
                    .slip()
                    .padding(14.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The hint shows only while the label is empty, and inner() is drawn after it so
                // the cursor and typed text sit on top.
                if (label.value.isEmpty()) {
                    Text(
                        stringResource(Res.string.diff_edit_what_hint),
                        color = receiptSoft,
                        fontSize = 18.sp,
                    )
                }
                inner()
            }
        },
    )
}
@Composable
private fun plannedField(plannedText: MutableState<String>) {
    // Only the raw typed text is stored here; turning it into Money happens outside this function.
    AmountWell(
        text = plannedText.value,
        onChange = { plannedText.value = it },
    )
}
@Composable
private fun spentField(spentText: MutableState<String>) {
    AmountWell(
        text = spentText.value,
        onChange = { spentText.value = it },
    )
}
private fun occurredAtChanged(occurredAt: MutableState<Instant>, value: Instant) {
    occurredAt.value = value
}

/*
 * Private composables for the diff editor: a column of four labelled edit fields, an OK button
 * tied to a save-failed flag, and centred text for the date well. Every field reads and writes a
 * MutableState owned by the caller, so edits reach the caller through those states rather than
 * through return values. The date field replaces the stored Instant whenever a new date is picked.
 */
/* ───────────────────────── edit field helpers ───────────────────────── */

/*
 * Fields of the diff editor, stacked inside the receipt paper's column.
 * The ColumnScope receiver is only the paper's content context.
 */
@Composable
@Suppress("UnusedReceiverParameter")
private fun ColumnScope.diffEditFields(
    labelState: MutableState<String>,
    plannedTextState: MutableState<String>,
    spentTextState: MutableState<String>,
    occurredAtState: MutableState<Instant>,
    zone: ZoneId?,
) {
    // Stacks the fields 20 dp apart, in the order they appear on screen.
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        EditField(stringResource(Res.string.diff_edit_what)) { labelField(labelState) }
        EditField(stringResource(Res.string.diff_edit_planned)) { plannedField(plannedTextState) }
        EditField(stringResource(Res.string.diff_edit_spent)) { spentField(spentTextState) }
        // The date well is shown in the given zone, which must be non-null by the time this runs,
        // since !! throws otherwise.
        EditField(stringResource(Res.string.diff_edit_date)) {
            // onPicked is remembered without keys, so the same lambda is passed on every
            // recomposition; it writes the picked Instant straight into occurredAtState.
            DateWell(
                at = occurredAtState.value,
                zone = zone!!,
                onPicked = remember { { picked: Instant -> occurredAtState.value = picked } },
            )
        }
    }
}

@Composable
private fun saveFailedButton(saveFailed: MutableState<Boolean>) {
    // A click sets saveFailed back to false, and the remembered handler is passed through tracked
    // with the names diff_edit and ok_save_failed.
    val onClick = tracked("diff_edit", "ok_save_failed", onClick = remember { { saveFailed.value = false } })
    TextButton(onClick = onClick) {
        Text(stringResource(Res.string.diff_edit_ok), color = Theme.accent, fontWeight = FontWeight.SemiBold)
    }
}

/*
 * Centred date text inside the date well's outlined button; the RowScope
 * receiver is only the button's content context.
 */
@Composable
@Suppress("UnusedReceiverParameter")
private fun RowScope.dateWellText(text: String?) {
    // text must be non-null here, because !! throws on null.
    Text(
        text!!,
        color = Theme.accent,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}

/*
 * Builds the pieces of the date and time pickers used when editing an entry's moment, plus a
 * filter for typed money amounts. Each confirm button reads its picker's state and merges the
 * choice into the current local date-time. It then passes the result, capped at the present
 * moment, to the caller's callback and clears the shared visibility flag that keeps its dialog
 * open. Cancel buttons only clear that flag. Every button click is wrapped in a tracked action
 * under the "diff_edit" group with its own event name.
 */
/**
 * Reads the flag that controls whether the time dialog is shown, the counterpart of writeShowTime.
 */
private fun readShowTime(showTime: MutableState<Boolean>): Boolean = showTime.value

/**
 * Setting this to false is how the time confirm and cancel buttons close their dialog.
 */
private fun writeShowTime(showTime: MutableState<Boolean>, value: Boolean) { showTime.value = value }

/** The date dialog's counterpart of [writeShowTime]. */
private fun writeShowDate(showDate: MutableState<Boolean>, value: Boolean) { showDate.value = value }

/**
 * Caps a picked moment at the present, so picking today with a later hour or a future day yields
 * the current instant instead.
 */
private fun clampToNow(instant: Instant): Instant {
  val now = Instant.now()
  return if (instant > now) now else instant
}

/**
 * Apply the chosen calendar date to the current instant, keeping the local time-of-day. The picker
 * reports the date as UTC midnight, so its year-month-day is read back in UTC and grafted onto
 * [local]'s own zone and time. The result is never later than now.
 */
@Composable
private fun dateConfirmButton(
  state: DatePickerState,
  onPicked: (Instant) -> Unit,
  local: ZonedDateTime,
  showDate: MutableState<Boolean>,
) {
  TextButton(
    onClick = tracked("diff_edit", "confirm_date") {
      // With no day selected, nothing is reported, but the dialog below still closes.
      state.selectedDateMillis?.let { millis ->
        val day = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
        // For example, a picker value of midnight UTC on day D with local at 18:30 in +02:00 gives
        // D at 18:30 +02:00, whatever the offset.
        val instant = local.with(day).toInstant()
        onPicked(clampToNow(instant))
      }
      // Runs after the callback, so the dialog closes whether or not a day was picked.
      writeShowDate(showDate, false)
    },
  ) { Text("OK") }
}

@Composable
private fun dateCancelButton(showDate: MutableState<Boolean>) {
  TextButton(
    onClick = tracked("diff_edit", "cancel_date") { writeShowDate(showDate, false) },
  ) { Text("Cancel") }
}

@Composable
private fun datePickerContent(state: DatePickerState) {
  DatePicker(state = state, colors = DatePickerDefaults.colors(containerColor = Theme.surface))
}

@Composable
private fun timeConfirmButton(
  onPicked: (Instant) -> Unit,
  local: ZonedDateTime,
  state: TimePickerState,
  showTime: MutableState<Boolean>,
) {
  TextButton(
    onClick = tracked("diff_edit", "confirm_time") {
      // Keeps local's date and zone, takes hour and minute from the picker and sets seconds and
      // nanos to zero, so 14:05:37 becomes 14:05:00.
      onPicked(clampToNow(local.with(LocalTime.of(state.hour, state.minute)).toInstant()))
      writeShowTime(showTime, false)
    },
  ) { Text("OK") }
}

@Composable
private fun timeCancelButton(showTime: MutableState<Boolean>) {
  TextButton(
    onClick = tracked("diff_edit", "cancel_time") { writeShowTime(showTime, false) },
  ) { Text("Cancel") }
}

/** The Material time picker, coloured from the app theme. */
@Composable
private fun timePickerContent(state: TimePickerState) {
  // One faint accent tint shared by the dial and the selected period and time fields.
  val pale = Theme.accent.copy(alpha = 0.14f)
  TimePicker(
    state = state,
    colors =
      TimePickerDefaults.colors(
        clockDialColor = pale,
        clockDialSelectedContentColor = Theme.onAccent,
        selectorColor = Theme.accent,
        periodSelectorBorderColor = Theme.hairline,
        periodSelectorSelectedContainerColor = pale,
        periodSelectorSelectedContentColor = Theme.accent,
        periodSelectorContentColor = Theme.inkSoft,
        timeSelectorSelectedContainerColor = pale,
        timeSelectorContainerColor = Theme.hairline,
        timeSelectorSelectedContentColor = Theme.accent,
        timeSelectorContentColor = Theme.ink,
      ),
  )
}

/**
 * Keep only digits, '.', ',' and the locale's grouping mark from the typed text before passing it
 * on to [onChange].
 */
private fun amountEntryFilter(onChange: (String) -> Unit, new: String) {
  // Each character is compared as a string because groupingMark is a String, so a single-character
  // mark such as a space is kept.
  onChange(new.filter { it.isDigit() || it == '.' || it == ',' || it.toString() == MoneyFormatting.groupingMark })
}

/** The edit screen's cancel arrow, drawn pointing left and turned by [flipIfRtl]. */
private val ArrowLeft: ImageVector get() = Icons.Filled.KeyboardArrowLeft

/** The edit screen's save mark. */
private val Check: ImageVector get() = Icons.Filled.Check

/** Mirrors the content in a right-to-left layout. */
@Composable
private fun Modifier.flipIfRtl(): Modifier =
    if (LocalLayoutDirection.current == LayoutDirection.Rtl) scale(-1f, 1f) else this

/** The decision's receipt: planned and spent over a rule, then what was kept. */
@Composable
private fun decisionReceiptContent(decision: Decision) {
    AmountRow(stringResource(Res.string.diff_detail_planned), MoneyFormatting.string(decision.baselineCents))
    AmountRow(stringResource(Res.string.diff_detail_spent), MoneyFormatting.string(decision.actualCents))
    DottedRule()
    AmountRow(stringResource(Res.string.diff_detail_kept), MoneyFormatting.signedString(decision.diffCents))
}

/** The second receipt: the category when there is one, the goal, and the goal's photo. */
@Composable
private fun goalReceiptContent(decision: Decision, goal: Goal?) {
    decision.categoryKey?.let { key ->
        InfoRow(stringResource(Res.string.detail_category)) { CategoryTag(key) }
        InfoRule()
    }
    InfoRow(stringResource(Res.string.detail_goal)) { InfoValue(goal?.name ?: "—") }
    if (goal != null) GoalPhotoView(goal)
}

/** The Edit button, dimmed inside a locked area whose overlay then takes the tap. */
@Composable
private fun editPremiumContent(onEdit: () -> Unit, editWords: String) {
    Button(
        onClick = tracked("diff_detail", "edit_diff", onClick = onEdit),
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).premiumLockedControl(),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Theme.accent, contentColor = Theme.onAccent),
    ) { Text(editWords, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
}

/** The OK of the failed-delete dialog. */
@Composable
private fun DeleteFailedOkLabel() {
    Text(text = stringResource(Res.string.common_ok), color = Theme.accent)
}

/** The keep action of the delete dialog. */
@Composable
private fun KeepDiffLabel() {
    Text("Keep", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Theme.accent)
}

