/*
 * Draws one first-run page, chosen by the FirstRunPage value, inside an outer scrolling column and
 * an inner width-capped column. The caller owns the state: it passes in MutableState holders and
 * callbacks. Pages change shared state by writing those holders or by calling model methods, and
 * the caller sees the result on recomposition. Nothing here moves to another page; that depends on
 * whatever supplies current.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Page content of the first-run flow: a scrollable column at least as tall as the page,
// a width-limited column inside it, and the branch that picks the page to draw.
@Composable
private fun BoxWithConstraintsScope.FirstRunPageContent(
    current: FirstRunPage,
    wideMax: Dp,
    model: FirstRunModel,
    hasName: Boolean,
    saveNow: () -> Unit,
    appModel: AppModel,
    pickPhoto: () -> Unit,
    showingEdit: MutableState<Boolean>,
    showingDatePicker: MutableState<Boolean>,
    nameText: MutableState<String>,
    turnOnAlerts: () -> Unit,
    exampleGoalName: String,
    sendInstallLink: () -> Unit,
) {
    // heightIn(min = maxHeight) uses the BoxWithConstraints height, so short pages still fill the
    // visible area while taller ones scroll; because padding comes after it, the padding sits
    // inside that minimum height.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .heightIn(min = maxHeight)
            .padding(start = 22.dp, end = 22.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The agreement and widgets pages get their own width limits.
        Column(
            modifier = Modifier
                .widthIn(
                    max = when (current) {
                        // Because fillMaxWidth follows widthIn, the inner column takes the full
                        // width up to the cap; on a 900dp-wide page, AGREE gets 640dp while other
                        // pages get min(900dp, wideMax).
                        FirstRunPage.AGREE -> 640.dp
                        FirstRunPage.WIDGETS -> 1160.dp
                        else -> wideMax
                    }
                )
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (current) {
                FirstRunPage.AGREE -> OrbitFirstScreen(
                    nameText.value,
                    { nameText.value = it },
                    {
                        // Save taps do nothing while hasName is false, and the tag is recorded
                        // only when saveNow actually runs; hasName comes from the caller, not from
                        // nameText here.
                        if (hasName) {
                            ButtonTags.record("first_screen", "save_now")
                            saveNow()
                        }
                    },
                )
                // The edit and date-picker callbacks only set their flags to true, so whoever
                // reads those states must reset them.
                FirstRunPage.PANEL2 -> Panel2(
                    model,
                    pickPhoto,
                    { showingEdit.value = true },
                    { showingDatePicker.value = true },
                    { code -> model.onCodeEntered(code) },
                )
                FirstRunPage.ALERTS -> AlertsPage(
                    model,
                    goalNameForPictures(model, appModel),
                    turnOnAlerts,
                )
                // The widget preview gets its goal from widgetGoal, with exampleGoalName passed
                // along, and its weekly amount in cents.
                FirstRunPage.WIDGETS -> WidgetsPage(
                    widgetGoal(model, appModel, exampleGoalName),
                    model.shownWeekCents,
                )
                FirstRunPage.DEVICES -> DevicesPage(model, sendInstallLink)
                FirstRunPage.HEARD -> HeardPage(model.heardFrom, { model.onHeardFromSelected(it) })
            }
        }
    }
}
