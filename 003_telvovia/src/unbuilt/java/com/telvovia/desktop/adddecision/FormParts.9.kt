/*
 * Builds the goal and category picker sections of the add-decision form and helpers for its label
 * field. The goal section takes its options and locked set from AppModel's visibleGoals and
 * goalsShownByTier, then hands both to GoalPickerField along with the pick and locked-tap
 * callbacks. The category section wraps CategoryPickerField in a titled FormSection. The label
 * helpers keep the text on one line, report focus as a plain flag, and draw a centred placeholder
 * behind the inner field while the value is empty.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.category_picker_title
import com.telvovia.desktop.generated.resources.form_label_placeholder
import com.telvovia.desktop.support.AppModel
import com.telvovia.domain.Goal
import com.telvovia.domain.GoalStatus
import org.jetbrains.compose.resources.stringResource

/**
 * Goals the picker offers: the ACTIVE ones plus the currently-selected goal, whatever its status.
 */
private fun pickerGoals(appModel: AppModel, selectedId: String?): List<Goal> =
    appModel.visibleGoals.filter { it.status == GoalStatus.ACTIVE || it.id == selectedId }

/** IDs of goals beyond the number the tier shows — shown as locked. */
private fun lockedGoalIds(appModel: AppModel): Set<String> =
    appModel.goalsShownByTier?.let { shown -> appModel.visibleGoals.drop(shown).map { it.id }.toSet() }
        ?: emptySet()

/** The Goal picker, hidden entirely when there are no visible goals and none is selected. */
@Composable
fun FormGoalSection(
    appModel: AppModel,
    goalId: String?,
    onPick: (String) -> Unit,
    trackArea: String,
    onLockedTap: () -> Unit,
) {
    // A selected id keeps the section rendered even with no visible goals, though the option list,
    // filtered from visibleGoals, is then empty.
    if (appModel.visibleGoals.isEmpty() && goalId == null) return
    // Locking uses the full visibleGoals order, not the filtered list: with goalsShownByTier of 3
    // and five visible goals, the last two ids are locked, while a null tier count locks none.
    GoalPickerField(pickerGoals(appModel, goalId), goalId, onPick, lockedGoalIds(appModel), onLockedTap, trackArea)
}

/** The Category picker section. */
@Composable
fun FormCategorySection(
    allowed: Boolean,
    selection: String?,
    onSelect: (String) -> Unit,
    trackArea: String,
    onLockedTap: () -> Unit,
    onTextFocusChanged: ((Boolean) -> Unit)? = {},
) {
    FormSection(title = stringResource(Res.string.category_picker_title)) {
        // onTextFocusChanged passes through unchanged and may be null; when the caller omits it,
        // it defaults to a no-op lambda.
        CategoryPickerField(allowed, selection, onSelect, trackArea, onLockedTap, onTextFocusChanged)
    }
}

/** Marks a section title as a heading for accessibility. */
private fun SemanticsPropertyReceiver.markAsHeading() {
    heading()
}

/** Default focus callback for the label field: ignores focus changes. */
private fun ignoreLabelFocus(focused: Boolean) {}

/** Forwards the label field's focus state as a plain focused flag. */
private fun forwardLabelFocus(onFocusChanged: (Boolean) -> Unit, it: FocusState) { onFocusChanged(it.isFocused) }

/** Drops "\r" and turns every "\n" into a space before forwarding the label text. */
private fun forwardSingleLineLabel(onValueChange: (String) -> Unit, updated: String) { onValueChange(updated.replace("\r", "").replace("\n", " ")) }

/**
 * Decoration of the label field: a full-width box centring the inner text field, with a
 * centred placeholder shown while the value is empty.
 *
 * @param value The current field value
 * @param inner The inner text field supplied by the text field
 */
@Composable
private fun LabelFieldDecoration(value: String, inner: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The placeholder shows only while the value is empty, so typing the first character
        // removes it.
        if (value.isEmpty()) {
            Text(
                text = stringResource(Res.string.form_label_placeholder),
                color = Theme.inkSoft,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
        }
        // Drawn after the placeholder, the inner field sits on top of it in the same centred Box.
        inner()
    }
}
