/*
 * Runs the desktop first-run walkthrough as one composable, showing one page at a time from the
 * FirstRunPage entries and moving forward through a shared `next` callback that finishes on the
 * last entry. A single remembered FirstRunModel holds the draft goal, log, plan, check-in, alerts
 * and invite state, and every page reads and writes it through the callbacks built here. Photo
 * picking, alert permission requests, install-link sending and name saving are wrapped as
 * remembered lambdas so pages stay free of platform calls. Stats records a run start once, a step
 * view on every page change and a run end on finish, while environment-driven hooks can seed the
 * model and its draft state.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.category_coffee
import com.telvovia.desktop.generated.resources.category_dining
import com.telvovia.desktop.generated.resources.category_entertainment
import com.telvovia.desktop.generated.resources.category_other
import com.telvovia.desktop.generated.resources.category_shopping
import com.telvovia.desktop.generated.resources.category_transportation
import com.telvovia.desktop.generated.resources.fr_default_plan_label
import com.telvovia.desktop.generated.resources.fr_example_log_label
import com.telvovia.desktop.generated.resources.fr_example_plan_label
import com.telvovia.desktop.generated.resources.fr_got_it
import com.telvovia.desktop.generated.resources.fr_nothing_saved_title
import com.telvovia.desktop.generated.resources.goal_editor_choose_a_photo
import com.telvovia.desktop.generated.resources.walkthrough_example_goal
import com.telvovia.desktop.generated.resources.walkthrough_take_photo_tip
import com.telvovia.desktop.goals.GoalConfetti
import com.telvovia.desktop.goals.GoalPhotoStore
import com.telvovia.domain.CheckInTiming
import com.telvovia.domain.DisplayName
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/**
 * Shows the flow starting at startPage and calls onDone with false when the last page advances;
 * alertsPermission lets a caller supply its own permission handler instead of the one for this
 * computer.
 */
@Composable
fun FirstRunFlow(
    appModel: AppModel,
    onDone: (loadedSampleData: Boolean) -> Unit,
    startPage: Int = 0,
    alertsPermission: AlertsPermission? = null,
) {
    val pages = FirstRunPage.entries
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // The start page is clamped into the entries' index range, so a startPage of -3 opens page 0
    // and an oversized value opens the last page.
    var page by remember { mutableIntStateOf(startPage.coerceIn(0, pages.size - 1)) }

    val debug = false
    val displayName = LocalDisplayName.current
    // The text field starts from the saved display name when there is one, else from the
    // KTD_FIRSTRUN_NAME hook, else empty.
    var nameText by remember { mutableStateOf(displayName.value ?: env(debug, "KTD_FIRSTRUN_NAME").orEmpty()) }

    // Non-premium users get one extra page for the upgrade offer.
    val showsUpgrade = !appModel.isPremium
    // pageCount counts the entries plus one for the upgrade offer; it is only used as a remember
    // key for `next`.
    val pageCount = pages.size + (if (showsUpgrade) 1 else 0)

    val exampleGoalName = stringResource(Res.string.walkthrough_example_goal)
    val defaultPlanLabel = stringResource(Res.string.fr_default_plan_label)
    val exampleLogLabel = stringResource(Res.string.fr_example_log_label)
    val examplePlanLabel = stringResource(Res.string.fr_example_plan_label)

    // The model is built once, so the localized example goal name and plan label it receives are
    // the ones current at first composition.
    val model =
        remember {
            FirstRunModel(appModel, exampleGoalName, defaultPlanLabel).also { model ->
                env(debug, "KTD_FIRSTRUN_TAB")?.toIntOrNull()?.let { tab ->
                    if (tab in PanelTab.entries.indices) model.tab = PanelTab.entries[tab]
                }
                if (env(debug, "KTD_FIRSTRUN_SENT") == "1") {
                    model.devices.email = "sam@example.com"
                    model.devices.sent = true
                }
                if (env(debug, "KTD_FIRSTRUN_HEARD") == "1") {
                    model.heardFrom = HeardFrom.REDDIT
                }
                // The "denied" hook sets the asked, denied and hint flags together, the same
                // combination turnOnAlerts sets after a denied request.
                when (env(debug, "KTD_FIRSTRUN_ALERTS")) {
                    "on" -> {
                        model.alertsOn = true
                        model.alertsAsked = true
                    }
                    "denied" -> {
                        model.alertsDenied = true
                        model.alertsAsked = true
                        model.alertsHint = true
                    }
                }
            }
        }

    // Category labels from localized strings.
    val labels =
        listOf(
            stringResource(Res.string.category_coffee),
            stringResource(Res.string.category_dining),
            stringResource(Res.string.category_shopping),
            stringResource(Res.string.category_transportation),
            stringResource(Res.string.category_entertainment),
            stringResource(Res.string.category_other),
        )
    // Reassigned on every composition so the model always holds the current localized labels;
    // their order fixes which label each category index maps to.
    model.categoryLabels = labels
    // The bundled example goal photo, loaded once; null if it can't be read.
    val examplePhoto by
        produceState<ByteArray?>(null) {
            // Any failure to read the resource leaves the state at null rather than throwing.
            value = runCatching { Res.readBytes("drawable/example_goal_photo.png") }.getOrNull()
        }
    // Copied into the model on each composition, so the model sees null until the read completes
    // and the bytes afterwards.
    model.examplePhotoBytes = examplePhoto

    // Scripted-state driver (KTD_FIRSTRUN_STATE). Once the example photo has
    // loaded, seeds the draft state after a short delay.
    val debugState = env(debug, "KTD_FIRSTRUN_STATE")
    if (debugState != null) {
        // Keyed on the photo, so the effect first runs with null and returns, then runs again once
        // the bytes arrive; the 600 ms wait follows that second start.
        LaunchedEffect(examplePhoto) {
            if (examplePhoto == null) return@LaunchedEffect
            delay(600)
            // Each case rebuilds the state from scratch by saving the example goal first, so the
            // later steps always have a saved goal to work on.
            when (debugState) {
                "goal_saved" -> {
                    model.goalName = model.exampleGoalName
                    model.goalTargetText = model.exampleGoalTarget
                    model.exampleGoalShown = true
                    model.saveDraftGoal()
                }
                "log_ready" -> {
                    model.goalName = model.exampleGoalName
                    model.goalTargetText = model.exampleGoalTarget
                    model.exampleGoalShown = true
                    model.saveDraftGoal()
                    model.picked = ReceiptPicture.DINING
                    model.itemText = exampleLogLabel
                    model.readyText = "30"
                    model.spentText = "0"
                }
                "log_saved" -> {
                    model.goalName = model.exampleGoalName
                    model.goalTargetText = model.exampleGoalTarget
                    model.exampleGoalShown = true
                    model.saveDraftGoal()
                    model.picked = ReceiptPicture.DINING
                    model.itemText = exampleLogLabel
                    model.readyText = "30"
                    model.spentText = "0"
                    model.logTheDiff()
                }
                else -> {
                    model.goalName = model.exampleGoalName
                    model.goalTargetText = model.exampleGoalTarget
                    model.exampleGoalShown = true
                    model.saveDraftGoal()
                    model.picked = ReceiptPicture.DINING
                    model.planLabel = examplePlanLabel
                    model.planAmountText = "45"
                    if (debugState == "plan_ready") {
                        model.planWhen = CheckInTiming.LATER_TODAY
                        model.planWhenTouched = true
                    } else {
                        model.planWhen = CheckInTiming.TOMORROW_MORNING
                        model.planWhenTouched = true
                        model.planThisSpend()
                        // The 300 ms pause lets the submitted plan settle before the check-in
                        // amount is typed; "result" then also answers the check-in.
                        if (debugState == "checkin_filled") {
                            delay(300)
                            model.planSpentText = "30"
                        } else if (debugState == "result") {
                            delay(300)
                            model.planSpentText = "30"
                            model.answerPlanNow()
                        }
                    }
                }
            }
        }
    }

    // Opens a file dialog, stores the picked photo right away (falling back
    // to the previous one if storing fails) and deletes a superseded photo.
    val photoTitle = stringResource(Res.string.goal_editor_choose_a_photo)
    val pickPhoto: () -> Unit =
        remember(photoTitle) {
            {
                // AWT FileDialog is modal, so setting it visible blocks until the user picks a
                // file or cancels; a cancel leaves `file` null and nothing changes.
                val dialog = FileDialog(null as Frame?, photoTitle, FileDialog.LOAD)
                dialog.isVisible = true
                dialog.file?.let { fileName ->
                    val previous = model.goalPhotoRef
                    // If saving throws or yields null, the previous reference is kept, so a failed
                    // pick never clears an existing photo.
                    model.goalPhotoRef =
                        runCatching { GoalPhotoStore.save(File(dialog.directory ?: "", fileName)) }
                            .getOrNull() ?: previous
                    // The old photo is deleted only when a different reference replaced it, so a
                    // failed save or an identical reference keeps the file.
                    if (previous != null && previous != model.goalPhotoRef) {
                        GoalPhotoStore.delete(previous)
                    }
                }
            }
        }

    // Remembered so the start time survives recomposition and page changes for the whole run.
    val startedAt = remember { System.currentTimeMillis() }
    LaunchedEffect(Unit) {
        Stats.startOnboardingRun()
    }

    TrackSetupPage(
        true,
        page,
        pages.getOrNull(page)?.stepName ?: "upgrade",
        startedAt,
    )
    // Fires on each page change; the reported step is page + 1 capped at 11, so page 0 reports "1"
    // and page 12 would report "11", and any index outside the entries reports the step name
    // "upgrade".
    LaunchedEffect(page) {
        Stats.record(
            "onboarding_step_viewed",
            mapOf(
                "step" to minOf(page + 1, 11).toString(),
                "step_name" to (pages.getOrNull(page)?.stepName ?: "upgrade"),
            ),
        )
    }

    // Ends the Stats run before handing control back, and always reports that no sample data was
    // loaded.
    val finish: () -> Unit = remember(onDone) { { Stats.endOnboardingRun(); onDone(false) } }
    // Reads the current page when invoked, clears focus so a field being edited lets go, then
    // either finishes on the last entry or advances one page.
    val next: () -> Unit = remember(focusManager, pages, pageCount, finish, onDone) { { val idx = page
            focusManager.clearFocus()
            if (idx == pages.lastIndex) {
                finish()
            } else {
                page = idx + 1
            } } }

    // Saves the cleaned name to this device's name preference, then moves on.
    val canAdvanceName = DisplayName.clean(nameText) != null
    val saveName: () -> Unit =
        remember(displayName, next) {
            {
                DisplayName.clean(nameText)?.let { name -> displayName.value = name }
                // Advances even when the cleaned name is null, so the name is simply left
                // unchanged in that case.
                next()
            }
        }

    // Uses the given permission if one is passed in, otherwise this computer's.
    val permission = remember { alertsPermission ?: AlertsPermission.forThisComputer() }
    val turnOnAlerts: () -> Unit =
        remember(scope, permission) {
            {
                // The request is awaited in a coroutine, and the flags are set only after the user
                // answers; the page does not advance here, leaving MotionPage to offer Continue.
                scope.launch {
                    val pick = permission.request()
                    model.alertsAsked = true
                    // Exactly one of on or denied can be true for a given answer; any other result
                    // leaves both false with alertsAsked still set.
                    model.alertsOn = pick == AlertsPickResult.ON
                    model.alertsDenied = pick == AlertsPickResult.DENIED
                    model.alertsHint = pick == AlertsPickResult.DENIED
                }
            }
        }
    // Maybe later declines the alerts and moves on.
    val alertsMaybeLater: () -> Unit =
        remember(scope, permission, next) {
            {
                // The decline is awaited before advancing, so the page changes only after the
                // decline call returns.
                scope.launch {
                    permission.decline()
                    next()
                }
            }
        }
    // Sends the install link; clears focus first when the send will go through.
    val sendInstallLink: () -> Unit =
        remember(focusManager, scope) {
            {
                // Focus is cleared only when a send will actually start, keeping the keyboard on
                // an invalid email field; send is called either way with "first_run" as its
                // source.
                if (model.devices.valid && !model.devices.sending) focusManager.clearFocus()
                model.devices.send(scope, "first_run")
            }
        }

    // Both sheet flags start from the KTD_FIRSTRUN_ACTION hook, letting a run open straight into
    // the goal editor or the date picker.
    var editing by remember { mutableStateOf(env(debug, "KTD_FIRSTRUN_ACTION") == "edit") }
    var pickingDate by remember { mutableStateOf(env(debug, "KTD_FIRSTRUN_ACTION") == "picker") }

    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Theme.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // Indexes the entries directly, so page must stay inside their range, which the initial
        // clamp and `next` keep.
        val pageKind = pages[page]
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Pages switch to their compact layout when the available width is under 560 dp.
            val compact = maxWidth < 560.dp
            when (pageKind) {
                FirstRunPage.WELCOME -> WelcomePage(
                    model = model,
                    onKeepGoing = next,
                )
                FirstRunPage.DISPLAY_NAME -> DisplayNamePage(
                    nameText = nameText,
                    onNameText = { nameText = it },
                    canAdvance = canAdvanceName,
                    onKeepIt = saveName,
                    onMaybeLater = next,
                )
                FirstRunPage.FIRST_GOAL -> FirstGoalPage(
                    model = model,
                    compact = compact,
                    onEdit = { editing = true },
                    onRemoveExample = { model.removeExampleGoal() },
                    onAddGoal = next,
                    onTakePhoto = pickPhoto,
                    photoTipText = stringResource(Res.string.walkthrough_take_photo_tip),
                )
                // Picking a preset resets the amounts to 30 ready and 0 spent, and typed amounts
                // pass through filterMoneyInput before reaching the model.
                FirstRunPage.FIRST_LOG -> FirstLogPage(
                    model = model,
                    compact = compact,
                    onPickPreset = { p ->
                        model.picked = p
                        model.readyText = "30"
                        model.spentText = "0"
                    },
                    onPickCategory = { i -> model.selectedCategoryIndex = i },
                    onItemText = { model.itemText = it },
                    onReadyText = { model.readyText = filterMoneyInput(it) },
                    onSpentText = { model.spentText = filterMoneyInput(it) },
                    onLogTheDiff = { model.logTheDiff() },
                )
                FirstRunPage.PLAN -> PlanPage(
                    model = model,
                    compact = compact,
                    onPickPreset = { p ->
                        model.picked = p
                        model.planAmountText = "45"
                    },
                    onLabelEdited = { model.planLabel = it },
                    onLabelFocusLost = {
                        model.planLabelTouched = true
                    },
                    onAmountText = { model.planAmountText = filterMoneyInput(it) },
                    onSetWhen = {
                        model.planWhen = it
                        model.planWhenTouched = true
                    },
                    onOpenPicker = { pickingDate = true },
                    onPlanThisSpend = { model.planThisSpend() },
                )
                FirstRunPage.TAKE -> TakePage(
                    model = model,
                    onPickReason = { i -> model.reasonIndex = i },
                    onSpentText = { model.checkinSpentText = filterMoneyInput(it) },
                    onCustomText = { model.checkinCustomText = it },
                    onAnswerNow = { model.answerPlanNow() },
                    onAddDevice = { TutorialResume.requestSettingsOpen(SettingsTab.Desk, InviteEntry.FIRST_RUN) },
                )
                FirstRunPage.HEARD_FROM -> HeardFromPage(
                    model = model,
                    onSubmit = { next() },
                )
                FirstRunPage.MOTION -> MotionPage(
                    alertsOn = model.alertsOn,
                    alertsAsked = model.alertsAsked,
                    alertsDenied = model.alertsDenied,
                    showAlertsHint = model.alertsHint,
                    compact = compact,
                    onTurnOnAlerts = turnOnAlerts,
                    onMaybeLater = alertsMaybeLater,
                    onContinue = next,
                )
                FirstRunPage.SEND_IT -> SendItPage(
                    model = model,
                    onEmailChange = { email -> model.devices.email = email },
                    onSendLink = { sendInstallLink() },
                    onSkip = next,
                )
            }
        }

        // Confetti is drawn only after the model raises confettiKey above zero, over the page
        // content inside the same Box.
        if (model.confettiKey > 0) {
            GoalConfetti(model.confettiKey, 2f, {})
        }
    }

    // The sheets and the save-failure dialog are composed after the Box, independent of which page
    // is showing.
    if (editing) {
        GoalEditSheet(model = model, onDismiss = { editing = false }, onTakePhoto = pickPhoto)
    }
    if (pickingDate) {
        PlanDateSheet(
            model = model,
            onDismiss = { pickingDate = false },
        )
    }
    // Dismissing the dialog by either route clears saveFailed, which is what hides it again.
    if (model.saveFailed) {
        AlertDialog(
            onDismissRequest = { model.saveFailed = false },
            text = { Text(stringResource(Res.string.fr_nothing_saved_title)) },
            confirmButton = {
                TextButton(onClick = { model.saveFailed = false }) { Text(stringResource(Res.string.fr_got_it)) }
            },
            containerColor = Theme.background,
        )
    }
}
