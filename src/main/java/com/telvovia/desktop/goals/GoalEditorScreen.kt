/*
 * Shows a scrolling form for creating a new goal or editing an existing one, built from Compose
 * state that starts from the `existing` goal or from blanks. Typed text and picked photos update
 * local state, and each recomposition re-derives the parsed target, the weekly plan and whether
 * Save is enabled. Save builds a `Goal`, writes it through `AppModel.saveGoal`, records a `Stats`
 * event and dismisses only when the write succeeds. Delete follows the same pattern and removes
 * the goal's stored photo afterwards. Photos are copied into `GoalPhotoStore` as they are picked,
 * and replaced ones are cleaned up. `LabelledField` is the shared text input that every field on
 * this screen uses.
 */
package com.telvovia.desktop.goals

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.goal_editor_add_a_photo
import com.telvovia.desktop.generated.resources.goal_editor_choose_a_photo
import com.telvovia.desktop.generated.resources.goal_editor_couldnt_save_body
import com.telvovia.desktop.generated.resources.goal_editor_delete_goal
import com.telvovia.desktop.generated.resources.goal_editor_delete_goal_body
import com.telvovia.desktop.generated.resources.goal_editor_edit_goal
import com.telvovia.desktop.generated.resources.goal_editor_how_much
import com.telvovia.desktop.generated.resources.goal_editor_name_placeholder
import com.telvovia.desktop.generated.resources.goal_editor_new_goal
import com.telvovia.desktop.generated.resources.goal_editor_photo_content_description
import com.telvovia.desktop.generated.resources.goal_editor_save_goal
import com.telvovia.desktop.generated.resources.goal_editor_what_are_you_saving_for
import com.telvovia.desktop.generated.resources.plan_goal_progress
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.CancelTextButton
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.ReceiptPaper
import com.telvovia.desktop.support.Stats
import com.telvovia.desktop.support.readingWidth
import com.telvovia.desktop.support.receiptGreen
import com.telvovia.desktop.support.receiptInk
import com.telvovia.desktop.support.receiptSoft
import com.telvovia.desktop.support.tracked
import com.telvovia.desktop.support.trackedClickable
import com.telvovia.domain.Goal
import com.telvovia.domain.GoalPhotoTextColor
import com.telvovia.domain.GoalStatus
import com.telvovia.domain.Money

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.util.UUID

import org.jetbrains.compose.resources.stringResource

/**
 * Create or edit a Goal: a name, a target amount (or a weekly plan), and an optional photo.
 * Editing also offers Delete.
 *
 * Target Date is not set here, so editing a goal preserves its existing target date unchanged.
 */
@Composable
fun GoalEditorScreen(
    appModel: AppModel,
    existing: Goal?,
    onDismiss: () -> Unit,
) {
    // `remember` has no key here, so every field is seeded from `existing` only on first
    // composition. If a different goal is passed in while the screen stays composed, the fields
    // keep their old values.
    var name by remember { mutableStateOf(existing?.name ?: "") }
    // Editing starts from the saved target written as a plain amount, so the text can be parsed
    // back by `Money.parsing` below. A new goal starts empty.
    var targetText by remember {
        mutableStateOf(existing?.let { MoneyFormatting.plainAmount(it.targetCents) } ?: "")
    }
    // Holds the photo currently shown. This may be a new reference picked in this session,
    // different from `existing.photoRef` until the goal is saved.
    var photoRef by remember { mutableStateOf(existing?.photoRef) }
    // A failed save/delete is shown here instead of being silently dropped.
    var saveFailed by remember { mutableStateOf(false) }
    // These requesters tie the name and amount fields together, so Enter in the name can move
    // focus to the amount field.
    val nameFocus = remember { FocusRequester() }
    val targetFocus = remember { FocusRequester() }
    // Captured here so the (non-composable) FileDialog can show a localized title.
    val choosePhotoDialogTitle = stringResource(Res.string.goal_editor_choose_a_photo)
    // Re-parsed on every recomposition. Unparseable text gives null, and `takeIf` also drops zero
    // or negative amounts, so "0" leaves `targetCents` null and keeps a once-off goal from being
    // saved.
    val targetCents = Money.parsing(
        targetText,
        minorUnitDigits = MoneyFormatting.minorUnitDigits,
        groupingMark = MoneyFormatting.groupingMark,
    )?.takeIf { it > Money.zero }

    // Weekly-plan state survives recomposition and starts from an existing goal's saved plan.
    val plan = remember { WeeklyPlanDraft(existing) }
    // Recomputed on every composition from the draft. It is null while the weekly inputs don't yet
    // form a valid plan.
    val derivedPlan = plan.planOrNull()
    // Weekly plans derive their target from the plan, so they validate on the plan rather than
    // on the target text.
    val canSave = name.trim().isNotEmpty() && if (plan.weekly) derivedPlan != null else targetCents != null

    // A new lambda is built on each recomposition, so it always sees the latest name, target,
    // photo and plan. The null check on `target` guards the same condition that `canSave` uses to
    // enable the button.
    val save: () -> Unit = {
        val target = if (plan.weekly) derivedPlan?.totalCents else targetCents
        if (target != null) {
            // An edit keeps the existing id, allocated amount, target date, status and text
            // colour, and only name, target, photo and plan come from the form. A new goal gets a
            // random UUID, zero allocated, ACTIVE status and LIGHT text.
            val saved = Goal.create(
                id = existing?.id ?: UUID.randomUUID().toString(),
                name = name.trim(),
                targetCents = target,
                allocatedCents = existing?.allocatedCents ?: Money.zero,
                photoRef = photoRef,
                targetDate = existing?.targetDate,
                status = existing?.status ?: GoalStatus.ACTIVE,
                photoTextColor = existing?.photoTextColor ?: GoalPhotoTextColor.LIGHT,
                weeklyPlan = derivedPlan,
            )
            // Checked before saving, because after a successful save the goal would already be in
            // `appModel.goals` and would always look like an edit.
            val isNewGoal = appModel.goals.none { it.id == saved.id }
            // Only close the editor when the write really persisted — otherwise a disk error
            // would silently drop the user's edits.
            runCatching { appModel.saveGoal(saved) }
                .onSuccess {
                    // Creation and editing are reported as different `Stats` events, so the check
                    // above decides which one is recorded.
                    if (isNewGoal) {
                        Stats.record("goal_created")
                    } else {
                        Stats.record("feature_used", mapOf("feature" to "goal_edited"))
                    }
                    // Dismissal happens only inside `onSuccess`. On failure the editor stays open
                    // with the user's input intact, and `saveFailed` shows the error text.
                    onDismiss()
                }
                .onFailure { saveFailed = true }
        }
    }

    // A new goal opens with the name focused; Enter in the name moves focus to how-much.
    LaunchedEffect(Unit) {
        // Only a new goal gets initial focus, so an edit opens with nothing focused.
        // `requestFocus` can throw if the requester is not yet attached to a field, so the call is
        // wrapped.
        if (existing == null) {
            runCatching { nameFocus.requestFocus() }
        }
    }

    // The outer Box centres the content at the top, the first Column scrolls and limits the width
    // through `readingWidth`, and the inner Column spaces every section 24dp apart.
    Box(Modifier.fillMaxSize().background(Theme.background), contentAlignment = Alignment.TopCenter) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).readingWidth()) {
        Column(
            Modifier.padding(horizontal = 16.dp).padding(top = 20.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
        // The heading is chosen by `existing`: null gives the new-goal title, otherwise the edit
        // title.
        Text(
            text = if (existing == null) stringResource(Res.string.goal_editor_new_goal)
                   else stringResource(Res.string.goal_editor_edit_goal),
            color = Theme.ink,
            style = Theme.hero(28.sp),
        )

        // Decoded once per photo ref; a missing or unreadable file shows no photo.
        val photoBitmap = photoRef?.let { ref ->
            remember(ref) {
                // Runs only when `ref` changes, because `remember(ref)` caches the decoded bitmap
                // for the current reference.
                val file = GoalPhotoStore.file(ref)
                // A decode failure is caught and becomes null, so a corrupt file shows the "add a
                // photo" prompt instead of crashing the screen.
                if (file.exists()) runCatching { loadImageBitmap(file) }.getOrNull() else null
            }
        }

        // Receipt-styled stack: photo, progress, and the name and amount fields.
        ReceiptPaper(null) {
            // Separates the photo-and-progress block from the form fields by 32dp.
            Column(verticalArrangement = Arrangement.spacedBy(32.dp)) {
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The photo with a receipt-green edit button riding its bottom-right corner.
                    Box(
                        // 48dp touch floor.
                        Modifier.padding(vertical = 10.dp).defaultMinSize(minHeight = 48.dp)
                            .trackedClickable("goal_editor", "choose_photo") {
                            // The AWT `FileDialog` in LOAD mode is modal, so setting it visible
                            // blocks this click handler until the user picks a file or cancels.
                            val dialog = FileDialog(null as Frame?, choosePhotoDialogTitle, FileDialog.LOAD)
                            dialog.isVisible = true
                            dialog.dispose()
                            // `file` is null when the dialog is cancelled, and the handler returns
                            // without touching the photo.
                            val picked = dialog.file ?: return@trackedClickable
                            // Builds the picked file's full path from the dialog's directory and
                            // file name.
                            val source = File(dialog.directory ?: "", picked)
                            // The reference shown before this pick is kept so it can be restored,
                            // or cleaned up afterwards.
                            val previous = photoRef
                            // Only replace (and delete the old file) once the new photo has saved —
                            // a copy failure must not lose the goal's existing photo.
                            val added = runCatching { GoalPhotoStore.save(source) }.getOrNull()
                            // If the copy into the store fails, `added` is null and the previous
                            // photo stays.
                            photoRef = added ?: previous
                            if (added != null) {
                                // Only a successful copy counts as a photo being added in `Stats`.
                                Stats.record("feature_used", mapOf("feature" to "goal_photo_added"))
                            }
                            // Only a photo picked earlier in this editor is an orphan to clean up;
                            // the saved goal's own photo is kept.
                            if (previous != null && previous != photoRef && previous != existing?.photoRef) {
                                // For example, editing a goal with photo A: picking B leaves A,
                                // since A is the saved photo; then picking C deletes B; if copying
                                // C fails, `photoRef` stays B and nothing is deleted.
                                GoalPhotoStore.delete(previous)
                            }
                        },
                        contentAlignment = Alignment.Center,
                    ) {
                        // White photo print with a bottom-heavy mat (Polaroid proportions) nudged
                        // slightly askew, lifted off the receipt by a soft shadow.
                        Box(
                            Modifier.rotate(-2f).shadow(3.dp).background(Color.White)
                                .padding(start = 6.dp, top = 6.dp, end = 6.dp, bottom = 20.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Both branches keep the 176dp width. Only the height rule depends on
                            // whether a bitmap loaded.
                            Box(
                                // With a photo, keep a hard 176x122 so the rotated mat doesn't
                                // reflow. Without one, set only the minimum height; the prompt
                                // expands past it as text scale grows.
                                (if (photoBitmap != null) Modifier.size(176.dp, 122.dp)
                                else Modifier.width(176.dp).heightIn(min = 122.dp)).background(Color(0xFFC9D8C8)),
                                contentAlignment = Alignment.Center,
                            ) {
                                // `ContentScale.Crop` fills the fixed 176x122 frame and trims
                                // whatever overflows, instead of letterboxing.
                                if (photoBitmap != null) {
                                    Image(
                                        bitmap = photoBitmap,
                                        contentDescription = stringResource(Res.string.goal_editor_photo_content_description),
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop,
                                    )
                                } else {
                                    // Shown whenever there is no decodable bitmap. That covers no
                                    // reference at all, a missing file or a failed decode.
                                    Text(
                                        stringResource(Res.string.goal_editor_add_a_photo),
                                        modifier = Modifier.padding(8.dp),
                                        color = receiptSoft,
                                        fontWeight = FontWeight.Medium,
                                        fontSize = 15.sp,
                                        textAlign = TextAlign.Center,
                                    )
                                }
                            }
                        }
                        // Always visible: "Add a photo" until one is chosen, then edits it.
                        Box(
                            Modifier.align(Alignment.BottomEnd).offset(10.dp, 4.dp).size(30.dp)
                                .background(receiptGreen, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The content description is null because the whole surrounding Box is
                            // the click target, and the badge only decorates it.
                            Icon(Icons.Filled.Edit, contentDescription = null, Modifier.size(16.dp), tint = Color.White)
                        }
                    }
                    // Below the photo: the goal's progress bar and amount.
                    existing?.takeIf { it.targetCents > Money.zero }?.let { goal ->
                        val pct = (goal.allocatedCents.value.toDouble() / goal.targetCents.value)
                            .coerceIn(0.0, 1.0).toFloat()
                        // The progress bar only appears for a saved goal with a positive target,
                        // which also rules out division by zero. It reflects the saved figures,
                        // not the target being edited. For example, 2500 allocated of 10000 fills
                        // 0.25 of the track, and over-allocation is clamped to 1.
                        Box(
                            Modifier.fillMaxWidth().padding(horizontal = 4.dp).height(9.dp)
                                .clip(CircleShape).background(receiptSoft.copy(alpha = 0.25f)),
                        ) { Box(Modifier.fillMaxWidth(pct).fillMaxHeight().background(receiptGreen)) }
                        // Formats the saved allocated and target amounts into the progress string
                        // resource.
                        Text(
                            stringResource(
                                Res.string.plan_goal_progress,
                                MoneyFormatting.string(goal.allocatedCents),
                                MoneyFormatting.string(goal.targetCents),
                            ),
                            color = receiptSoft,
                            fontSize = 15.sp,
                        )
                    }
                }

                // "What are you saving for?" as a field on the paper; Enter hops to "How much",
                // and pasted newlines become spaces.
                LabelledField(
                    onPaper = true,
                    label = stringResource(Res.string.goal_editor_what_are_you_saving_for), value = name,
                    onValueChange = { typed ->
                        when {
                            // Typed Enter on the name field: hop to "how much" and drop the
                            // newline so text never wraps to a second line.
                            typed.endsWith("\n") && typed.length == name.length + 1 -> {
                                // Counts as Enter only when exactly one "\n" was appended to the
                                // previous name, e.g. "Bike" becoming "Bike\n". A newline inserted
                                // mid-text falls to the paste branch and becomes a space.
                                name = typed.dropLast(1)
                                // Wrapped because `targetFocus` is attached only to the once-off
                                // amount field. In weekly mode no field holds it, so
                                // `requestFocus` would throw.
                                runCatching { targetFocus.requestFocus() }
                            }
                            // Paste can still carry newlines; turn them into spaces rather than wrap.
                            else -> name = typed.replace("\r", "").replace("\n", " ")
                        }
                    },
                    placeholder = stringResource(Res.string.goal_editor_name_placeholder),
                    focusRequester = nameFocus,
                )

                // Once-off or weekly goal; the plain target field is only for once-off goals.
                GoalKindPicker(plan)

                // `plan.weekly` selects the input. Weekly goals edit `plan.customText` inside
                // `WeeklyPlanFields`, and once-off goals edit `targetText`, which is the value
                // `canSave` checks.
                if (plan.weekly) {
                    // The trailing lambda is the amount field that `WeeklyPlanFields` places among
                    // its own plan inputs.
                    WeeklyPlanFields(plan) {
                        // No `focusRequester` is passed, so this field gets its own default one
                        // and Enter from the name cannot reach it.
                        LabelledField(
                            onPaper = true,
                            label = stringResource(Res.string.goal_editor_how_much), value = plan.customText,
                            onValueChange = { plan.customText = it },
                            placeholder = "${MoneyFormatting.currencySymbol}0",
                            keyboardType = KeyboardType.Decimal,
                        )
                    }
                } else {
                    // This is the only field that carries `targetFocus`, so the Enter hop from the
                    // name works only for once-off goals.
                    LabelledField(
                        onPaper = true,
                        label = stringResource(Res.string.goal_editor_how_much), value = targetText,
                        onValueChange = { targetText = it },
                        placeholder = "${MoneyFormatting.currencySymbol}0",
                        focusRequester = targetFocus,
                        keyboardType = KeyboardType.Decimal,
                    )
                }
            }
        }

        // Delete is offered only when editing, because a new goal has nothing saved to remove.
        if (existing != null) {
            Button(
                onClick = tracked("goal_editor", "delete_goal") {
                    // Drop the saved photo with the goal so the app dir doesn't keep orphaned files.
                    val photoToDelete = existing.photoRef
                    // The photo file is removed only after the goal delete succeeds, so a failed
                    // delete leaves both in place. A failure shares the `saveFailed` message with
                    // saving.
                    runCatching { appModel.deleteGoal(existing.id) }
                        .onSuccess {
                            // Passes the goal's saved `photoRef` as captured before the delete,
                            // not a photo picked in this session.
                            GoalPhotoStore.delete(photoToDelete)
                            // Closes the editor only after a successful delete, the same as Save.
                            onDismiss()
                        }
                        .onFailure { saveFailed = true }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Theme.surface, contentColor = Theme.ink),
            ) { Text(stringResource(Res.string.goal_editor_delete_goal)) }
            // Explanatory text shown under the Delete button.
            Text(
                stringResource(Res.string.goal_editor_delete_goal_body),
                color = Theme.inkSoft,
                fontSize = 13.sp,
            )
        }

        // This one flag covers both failed saves and failed deletes, so the same message appears
        // for either.
        if (saveFailed) {
            Text(
                stringResource(Res.string.goal_editor_couldnt_save_body),
                color = Theme.ink,
                fontSize = 14.sp,
            )
        }

        // `enabled = canSave` blocks saving without a non-blank name and a valid target or plan.
        // The click is wrapped in `tracked` before it calls `save`.
        Button(
            onClick = tracked("goal_editor", "save_goal") { save() },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            enabled = canSave,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Theme.accent, contentColor = Theme.onAccent),
        ) { Text(stringResource(Res.string.goal_editor_save_goal)) }

        // Cancel calls `onDismiss` directly, without saving anything.
        CancelTextButton("goal_editor", onDismiss)

        // Breathing room below the last control so nothing reads as clipped at the scroll edge.
        Box(Modifier.height(32.dp))
        }
        }
    }
}

/** A labelled text entry styled like the brand inputs (surface fill, 12dp corners). */
@Composable
fun LabelledField(
    /** Render the field on the receipt paper: a pale fill with a thin border. */
    onPaper: Boolean = false,
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    focusRequester: FocusRequester = remember { FocusRequester() },
    keyboardType: KeyboardType = KeyboardType.Text,
    /** Center the label above the field and the typed value inside it. */
    centered: Boolean = false,
) {
    // Clicking anywhere on the padded field, not just the text itself, focuses it.
    val interactionSource = remember { MutableInteractionSource() }
    // The whole padded column is the click target, and `indication = null` keeps it from drawing a
    // press effect. The default `focusRequester` is remembered once for each call site, so a field
    // with no requester passed in still focuses itself.
    Column(
        Modifier.fillMaxWidth().clickable(interactionSource = interactionSource, indication = null) {
            // Wrapped like the other focus requests, because `requestFocus` can throw when the
            // requester isn't attached to a focusable field.
            runCatching { focusRequester.requestFocus() }
        },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // An empty label skips the label Text entirely, so no 8dp gap is left above the box.
        if (label.isNotEmpty()) {
            Text(
                label,
                modifier = Modifier.fillMaxWidth(),
                color = if (onPaper) receiptSoft else Theme.inkSoftOnSage,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.1.sp,
                textAlign = if (centered) TextAlign.Center else null,
            )
        }
        // On-paper fields use a fixed pale fill and get a border below. All other fields use the
        // theme surface with no border.
        val fillColor = if (onPaper) Color(0xFFF1F6EF) else Theme.surface
        // The modifier order matters: clipping comes before the background and border so both
        // follow the 12dp corners, and the padding comes last so it insets the text inside the
        // border.
        Box(
            Modifier.fillMaxWidth().heightIn(min = 56.dp).clip(RoundedCornerShape(12.dp))
                .background(fillColor).then(
                    if (onPaper) Modifier.border(1.dp, Color(0xFFC9D3C6), RoundedCornerShape(12.dp))
                    else Modifier,
                ).padding(14.dp),
            contentAlignment = if (centered) Alignment.Center else Alignment.CenterStart,
        ) {
            // The placeholder sits in the same Box, beneath the text field, and is drawn only
            // while the value is empty, so it vanishes on the first character.
            if (value.isEmpty()) {
                Text(
                    placeholder,
                    color = if (onPaper) receiptSoft else Theme.inkSoftOnSage,
                    fontSize = 19.sp,
                    textAlign = if (centered) TextAlign.Center else null,
                )
            }
            // State is hoisted, so every edit goes through the caller's `onValueChange`. The name
            // field on this screen relies on that to catch a typed newline.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                textStyle = TextStyle(
                    color = if (onPaper) receiptInk else Theme.ink,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = if (centered) TextAlign.Center else TextAlign.Unspecified,
                ),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                // Text fields accept Enter (the caller decides what a newline means);
                // other keyboard types stay on a single line.
                singleLine = keyboardType != KeyboardType.Text,
                cursorBrush = SolidColor(Theme.accent),
            )
        }
    }
}
