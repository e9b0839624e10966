/*
 * Builds the first-run screen from state and callbacks passed in by the caller. The page body
 * fills whatever height is left, and a centred footer below it holds one main button chosen by the
 * current page, an optional second line and the progress bars. Navigation and side effects come
 * only from the passed lambdas (saveNow, next, alertsMaybeLater), so this code decides only what
 * is shown and when a button is usable. Most button states are read from the model's answers, and
 * sizes grow or shrink with unit.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.fr_last_question
import com.telvovia.desktop.generated.resources.fr_onboarding_maybe_later
import com.telvovia.desktop.generated.resources.fr_save_now
import com.telvovia.desktop.generated.resources.fr_start_saving
import com.telvovia.desktop.generated.resources.fr_stay_in_sync
import com.telvovia.desktop.generated.resources.fr_weekly_recap
import com.telvovia.desktop.generated.resources.fr_widgets_button
import kotlin.enums.EnumEntries
import kotlin.math.max
import org.jetbrains.compose.resources.stringResource

// Lays out the first-run screen: the page content box, the footer buttons for the current
// page, and the progress bars.
@Composable
private fun FirstRunFlowContent(
    unit: Float,
    current: FirstRunPage,
    wideMax: Dp,
    hasName: Boolean,
    saveNow: () -> Unit,
    model: FirstRunModel,
    pickPhoto: () -> Unit,
    appModel: AppModel,
    turnOnAlerts: () -> Unit,
    exampleGoalName: String,
    sendInstallLink: () -> Unit,
    nameText: MutableState<String>,
    showingEdit: MutableState<Boolean>,
    showingDatePicker: MutableState<Boolean>,
    next: () -> Unit,
    alertsMaybeLater: () -> Unit,
    pages: EnumEntries<FirstRunPage>,
    page: MutableIntState,
) {
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the body only the height the footer leaves free. clipToBounds stops a
        // tall page from drawing over the footer.
        BoxWithConstraints(Modifier.weight(1f).clipToBounds()) {
            FirstRunPageBody(
                current, wideMax, hasName, saveNow, model, pickPhoto, appModel, turnOnAlerts,
                exampleGoalName, sendInstallLink, nameText, showingEdit, showingDatePicker,
            )
        }

        // The footer width is capped at the larger of 357·unit and 340 dp, so the cap is never
        // below 340. For example, unit 0.9 gives 321.3, so the cap is 340, while unit 1.2 gives a
        // cap of 428.4.
        Column(
            Modifier.widthIn(max = max(357f * unit, 340f).dp)
                .align(Alignment.CenterHorizontally)
                .fillMaxWidth()
                .padding(bottom = 6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // These three sizes scale with unit; at unit 1 they are a 20 dp inset, a 30 dp
            // main-button height and 20 dp of maybe-later padding.
            val btnPad = (20f * unit).dp
            val footerVisual = (30f * unit).dp
            val laterVisual = (20f * unit).dp
            // Text sizes and the corner radius are not given unit here, so they do not follow the
            // same scaling as the sizes above.
            val footerText = ptSp(10.5f)
            val laterText = ptSp(8.5f)
            val footerRadius = pt(12f)

            // Every footer button has the same horizontal inset.
            val pad = Modifier.padding(horizontal = btnPad)

            // Each page maps to exactly one main button. Where a page passes both flags, selected
            // mirrors enabled, so the button lights up as soon as it becomes usable.
            when (current) {
                // The agree page is the only one whose main button calls saveNow instead of next,
                // and it is usable only once hasName is true.
                FirstRunPage.AGREE -> PanelButton(
                    stringResource(Res.string.fr_save_now), "first_screen", "save_now", PanelButtonKind.MAIN,
                    enabled = hasName, modifier = pad, textSize = footerText, shape = footerRadius,
                    designHeight = footerVisual,
                ) { saveNow() }
                // This button stays disabled until model.planAnswered is true.
                FirstRunPage.PANEL2 -> PanelButton(
                    stringResource(Res.string.fr_weekly_recap), "panel_2", "weekly_savings_recap",
                    PanelButtonKind.MAIN, enabled = model.planAnswered, selected = model.planAnswered,
                    modifier = pad, textSize = footerText, shape = footerRadius,
                    designHeight = footerVisual,
                ) { next() }
                FirstRunPage.ALERTS -> PanelButton(
                    stringResource(Res.string.fr_widgets_button), "notifications", "widgets",
                    PanelButtonKind.MAIN, enabled = model.alertsAnswered, selected = model.alertsAnswered,
                    modifier = pad, textSize = footerText, shape = footerRadius,
                    designHeight = footerVisual,
                ) { next() }
                // No enabled or selected value is passed here, so this button's state comes from
                // PanelButton's defaults rather than from any answer.
                FirstRunPage.WIDGETS -> PanelButton(
                    stringResource(Res.string.fr_stay_in_sync), "widgets", "stay_in_sync", PanelButtonKind.MAIN,
                    modifier = pad, textSize = footerText, shape = footerRadius,
                    designHeight = footerVisual,
                ) { next() }
                // This button is gated on model.devices.typed.
                FirstRunPage.DEVICES -> PanelButton(
                    stringResource(Res.string.fr_last_question), "add_devices", "last_question", PanelButtonKind.MAIN,
                    enabled = model.devices.typed, selected = model.devices.typed,
                    modifier = pad, textSize = footerText, shape = footerRadius,
                    designHeight = footerVisual,
                ) { next() }
                // Any non-null heardFrom value enables this button, whichever choice it is.
                FirstRunPage.HEARD -> PanelButton(
                    stringResource(Res.string.fr_start_saving), "heard_from", "start_saving", PanelButtonKind.MAIN,
                    enabled = model.heardFrom != null, selected = model.heardFrom != null,
                    modifier = pad, textSize = footerText, shape = footerRadius,
                    designHeight = footerVisual,
                ) { next() }
            }

            // Second line for each screen: a secondary skip line, the agree-screen line,
            // or nothing.
            when (current) {
                // This box has a minimum height of PanelButtonHeight, and pages without a second
                // line get a Spacer of that same height. As a result the second line is always at
                // least one button tall, so the body above keeps a steady size as pages change.
                FirstRunPage.AGREE -> Box(
                    Modifier.defaultMinSize(minHeight = PanelButtonHeight).then(pad),
                    contentAlignment = Alignment.Center,
                ) {
                    WalkthroughTermsLine(ptSp(9f))
                }
                // On the alerts page, skipping goes through alertsMaybeLater instead of next.
                FirstRunPage.ALERTS -> MaybeLaterButton(
                    stringResource(Res.string.fr_onboarding_maybe_later), "notifications", "maybe_later",
                    modifier = pad, textSize = laterText, verticalDesignPadding = laterVisual,
                    shape = footerRadius,
                ) { alertsMaybeLater() }
                // On the devices page, skipping calls next, the same as the main button, but
                // without needing model.devices.typed.
                FirstRunPage.DEVICES -> MaybeLaterButton(
                    stringResource(Res.string.fr_onboarding_maybe_later), "add_devices", "maybe_later",
                    modifier = pad, textSize = laterText, verticalDesignPadding = laterVisual,
                    shape = footerRadius,
                ) { next() }
                else -> Spacer(Modifier.height(PanelButtonHeight))
            }

            // The bars are given the current index from page.intValue and the total from
            // pages.size, and they are read on every recomposition of the footer.
            FirstRunBars(page.intValue, pages.size)
        }
    }
}
