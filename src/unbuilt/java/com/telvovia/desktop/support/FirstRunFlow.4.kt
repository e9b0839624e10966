/*
 * Runs a paged first-run setup flow. FirstRunFlow keeps the page index and the typed name in
 * Compose state, passes a FirstRunModel and a set of callbacks to FirstRunPageBody, and steps
 * through FirstRunPage entries until the last page calls onDone(true). The layout scales to the
 * window, and the scale is published through LocalWideUnit. Alert settings live on the model: each
 * alert callback builds an AlertsPanelState snapshot and writes the result back through show.
 * GoalEditSheet edits the goal in a dialog and re-saves a goal that was already stored during
 * setup.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.telvovia.domain.Goal
import com.telvovia.domain.Money
import kotlin.math.min

/**
 * startPage must be a valid index into FirstRunPage.entries, or pages[page] throws.
 */
@Composable
fun FirstRunFlow(
    appModel: AppModel,
    onDone: (Boolean) -> Unit,
    startPage: Int = 0,
    alertsPermission: AlertsPermission? = null,
) {
    val debug = appModel.isDebug

    // Environment overrides are only read in debug builds.
    fun env(name: String): String? = if (debug) System.getenv(name) else null

    // The model is remembered once, so a later appModel argument does not rebuild it.
    val model = remember { FirstRunModel(appModel) }
    val pages = FirstRunPage.entries
    var page by remember { mutableIntStateOf(startPage) }
    val current = pages[page]
    // The name is seeded from the model once, and edits stay local until saveNow hands them to the
    // model.
    var nameText by remember { mutableStateOf(model.name) }
    val hasName = nameText.isNotBlank()
    // The value is null until loadExamplePhoto returns, and with no keys the producer runs only
    // once.
    val examplePhoto by produceState<ByteArray?>(null) { value = model.loadExamplePhoto() }
    val exampleGoalName = model.goalName

    // Copies the model's five alert fields into a snapshot, which show later writes back field by
    // field.
    fun panelState() = AlertsPanelState(
        model.alertsOn, model.alertsAsked, model.alertsDenied,
        model.alertsHint, model.alertsMaybeLaterDone,
    )

    fun show(state: AlertsPanelState) {
        model.alertsOn = state.on
        model.alertsAsked = state.asked
        model.alertsDenied = state.denied
        model.alertsHint = state.hint
        model.alertsMaybeLaterDone = state.maybeLaterDone
    }

    var showingEdit by remember { mutableStateOf(false) }
    var showingDatePicker by remember { mutableStateOf(false) }

    // With four pages, lastIndex is 3. From page 3 the flow calls onDone(true) instead of
    // incrementing, so page never goes past the last index.
    val next: () -> Unit = {
        if (page < pages.lastIndex) {
            page += 1
        } else {
            onDone(true)
        }
    }
    val saveNow: () -> Unit = { model.saveNow(nameText) }
    val pickPhoto: () -> Unit = { model.pickPhoto() }
    // The model receives the current snapshot and a callback that applies the updated panel state
    // to the model.
    val turnOnAlerts: () -> Unit = { model.turnOnAlerts(alertsPermission, panelState()) { show(it) } }
    val alertsMaybeLater: () -> Unit = { model.alertsMaybeLater(panelState()) { show(it) } }
    val sendInstallLink: () -> Unit = { model.sendInstallLink() }

    BoxWithConstraints {
        // Scale the layout to the window, relative to the 880 x 658 design size.
        val unit = min(maxHeight.value / 658f, maxWidth.value / 880f).coerceIn(0.8f, 1.6f)
        // A 1100 x 800 window gives min(1.216, 1.25) = 1.216, so wideMax is about 1070dp. A 600 x
        // 400 window gives 0.608, which is clamped to 0.8, so wideMax is 704dp.
        val wideMax = (880f * unit).dp
        CompositionLocalProvider(LocalWideUnit provides unit) {
            // Every page inherits zero letter spacing and a 1.25em line height.
            ProvideTextStyle(TextStyle(letterSpacing = 0.sp, lineHeight = 1.25.em)) {
                FirstRunPageBody(
                    unit = unit,
                    current = current,
                    wideMax = wideMax,
                    hasName = hasName,
                    saveNow = saveNow,
                    model = model,
                    pickPhoto = pickPhoto,
                    appModel = appModel,
                    turnOnAlerts = turnOnAlerts,
                    exampleGoalName = exampleGoalName,
                    sendInstallLink = sendInstallLink,
                    nameText = nameText,
                    onNameTextChange = { nameText = it },
                    onEditGoal = { showingEdit = true },
                    onPickDate = { showingDatePicker = true },
                    next = next,
                    alertsMaybeLater = alertsMaybeLater,
                    pages = pages,
                    page = page,
                    examplePhoto = examplePhoto,
                )
            }
        }
    }

    // The edit dialog appears on top of the page body and clears its own flag on dismiss.
    if (showingEdit) {
        GoalEditSheet(model, onDismiss = { showingEdit = false })
    }

    // Both dismissing the dialog and pressing OK clear saveFailed, and tracked wraps the OK click
    // with its two event names.
    if (model.saveFailed) {
        AlertDialog(
            onDismissRequest = { model.saveFailed = false },
            confirmButton = {
                TextButton(
                    onClick = tracked(
                        "goal_and_diff",
                        "ok_save_failed",
                        onClick = remember { { model.saveFailed = false } },
                    ),
                ) {
                    Text("OK")
                }
            },
        )
    }
}

@Composable
private fun GoalEditSheet(model: FirstRunModel, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        // Name and target edits stay local and reach the model only on Save, so dismissing the
        // dialog discards them. A currency choice, however, is written to the model right away.
        var editName by remember { mutableStateOf(model.goalName) }
        var editTarget by remember { mutableStateOf(model.goalTargetText) }
        Column {
            Column {
                // Newlines are replaced with spaces, which keeps the goal name on a single line.
                OutlinedTextField(
                    value = editName,
                    onValueChange = { editName = it.replace('\n', ' ') },
                )
                Row {
                    Column {
                        OutlinedTextField(
                            value = editTarget,
                            onValueChange = { editTarget = it },
                        )
                    }
                    CurrencyPicker(
                        selected = model.currencyCode,
                        onSelect = { code ->
                            // Keep the example target in step with the currency until the user types their own.
                            if (editTarget == model.exampleGoalTarget) {
                                // The example amount is rebuilt for the new currency using the
                                // current grouping mark.
                                editTarget = SupportedCurrency.exampleGoalTargetText(code, MoneyFormatting.groupingMark)
                            }
                            model.currencyCode = code
                        },
                    )
                }
            }
            // This is null when the text does not parse, and in that case the stored goal keeps
            // its old target.
            val newTarget: Money? = MoneyFormatting.parseKeyedAmount(editTarget)
            // The trimmed name and the raw target text always go to the model. A re-save happens
            // only when savedGoalId matches a stored goal, and a failure of that save sets
            // saveFailed.
            Button(
                onClick = {
                    model.goalName = editName.trim()
                    model.goalTargetText = editTarget
                    // A goal already saved during setup is updated in place.
                    model.savedGoalId?.let { id ->
                        model.appModel.goals.firstOrNull { it.id == id }?.let { old ->
                            runCatching {
                                model.appModel.saveGoal(
                                    Goal.create(
                                        old.id,
                                        model.goalName,
                                        newTarget ?: old.targetCents,
                                        old.allocatedCents,
                                        model.goalPhotoRef ?: old.photoRef,
                                    )
                                )
                            }.onFailure { model.saveFailed = true }
                        }
                    }
                    onDismiss()
                },
            ) {
                Text("Save goal")
            }
        }
    }
}
