/*
 * Supplies the pieces of the first-run setup flow: the goal shown in the widget preview, goal-edit
 * and plan-date sheets inside a full-width dialog, and handlers for page advance, name entry,
 * alerts permission, currency and how-heard choices. The handlers write straight into
 * FirstRunModel fields that the rest of the flow reads. The alerts handlers take a panel snapshot
 * before launching their coroutine work.
 */
package com.telvovia.desktop.support

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telvovia.domain.DisplayName
import com.telvovia.domain.Money
import kotlin.enums.EnumEntries
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The saved goal is only used once it has a photo; otherwise an example goal is shown.
internal fun widgetGoal(model: FirstRunModel, appModel: AppModel, exampleName: String): WidgetGoal {
    val made = appModel.goals.firstOrNull { it.id == model.savedGoalId }
        ?.takeIf { it.photoRef != null }
    return if (made != null) {
        WidgetGoal(
            made.name,
            made.allocatedCents.takeIf { it.cents > 0L } ?: Money(3000),
            made.targetCents,
            made.photoRef,
        )
    } else {
        WidgetGoal(exampleName, Money(3000), Money(300_000), null)
    }
}

internal fun goalNameForPictures(model: FirstRunModel, appModel: AppModel): String =
    appModel.goals.firstOrNull { it.id == model.savedGoalId }?.name ?: model.goalName.ifEmpty { model.exampleGoalName }

@Composable
private fun GoalEditSheet(model: FirstRunModel, onDismiss: () -> Unit, onChangePhoto: () -> Unit) {
    // Closing the sheet is recorded as a cancel tap.
    AdaptiveSheet(onDismiss = {
        ButtonTags.record("goal_and_diff", "goal_edit_cancel")
        onDismiss()
    }) {
        goalEditSheetContent(model, onChangePhoto, onDismiss)
    }
}

@Composable
private fun PlanDateSheet(model: FirstRunModel, onDismiss: () -> Unit) {
    val zone = model.appModel.calendar.zoneId
    val local = remember(model.planPick, zone) { model.planPick.atZone(zone) }
    // Captured once when the sheet opens (no keys), so restore reverts to the values from before
    // any edits made in the sheet.
    val before = remember { model.planWhen to model.planPick }
    val restore: () -> Unit = {
        model.planWhen = before.first
        model.planPick = before.second
        onDismiss()
    }
    // Dismissing the dialog restores the old plan; the content gets both restore and the plain
    // onDismiss.
    AdaptiveSheet(onDismiss = restore) {
        planDateSheetContent(zone, local, restore, model, onDismiss)
    }
}

@Composable
fun AdaptiveSheet(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        adaptiveSheetContent(content)
    }
}

private fun FirstRunModel.onNextPage(
    focusManager: FocusManager,
    pages: EnumEntries<FirstRunPage>,
    pageCount: Int,
    finish: () -> Unit,
    onDone: (Boolean) -> Unit,
    pageState: MutableIntState,
) {
    focusManager.clearFocus()
    if (pages.getOrNull(pageState.intValue) == FirstRunPage.HEARD) heardFrom?.send()
    if (pages.getOrNull(pageState.intValue) == FirstRunPage.DEVICES) InstallLinkStats.continued("setup")
    // Checks use the current index before it is incremented. With pageCount 3 and index 2, 3 >= 3
    // calls finish; onDone(true) runs only when pageCount exceeds the enum size and the last entry
    // is reached.
    if (pageState.intValue + 1 >= pageCount) finish() else if (pageState.intValue + 1 >= pages.size) onDone(true) else pageState.intValue += 1
}

private fun onNameNext(displayName: MutableState<String>, next: () -> Unit, nameState: MutableState<String>) {
    // A name that clean rejects returns null, and the tap does nothing.
    if (DisplayName.clean(nameState.value) != null) {
        displayName.value = DisplayNamePreferenceStore().save(nameState.value)
        TermsAcceptance.accept()
        next()
    }
}

private fun FirstRunModel.onTurnOnAlerts(scope: CoroutineScope, permission: AlertsPermission) {
    // The snapshot is taken before launching, so the coroutine compares against the state at tap
    // time.
    val before = panelState(this)
    scope.launch { turnOnAlerts(permission, before) }
}

private fun FirstRunModel.onAlertsMaybeLater(scope: CoroutineScope, next: () -> Unit, permission: AlertsPermission) {
    val before = panelState(this)
    scope.launch { alertsMaybeLater(permission, before, next) }
}

private fun onNameChanged(nameState: MutableState<String>, text: String) {
    nameState.value = text
}

private fun FirstRunModel.onCurrencyChanged(code: String) {
    // Only an untouched example target is re-formatted for the new currency; a typed or empty
    // target is kept.
    if (goalTargetText.length > 0 && goalTargetText == exampleGoalTarget) {
        goalTargetText = SupportedCurrency.exampleGoalTargetText(code, MoneyFormatting.groupingMark)
    }
    currencyCode = code
}

private fun FirstRunModel.onHeardFromChanged(heardFrom: HeardFrom) {
    this.heardFrom = heardFrom
}
