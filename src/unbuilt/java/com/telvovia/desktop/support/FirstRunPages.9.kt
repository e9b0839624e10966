/*
 * Renders the alerts page of the first-run flow: two example notification banners and a control
 * for turning alerts on. The caller owns the two MutableState flags that decide whether each
 * banner is shown, so it can reveal them one after the other. AlertToggle reads model.alertsOn to
 * choose between an outlined button and a filled confirmation. When alerts are still off and
 * model.alertsHint is set, it adds a hint for the current desktop OS.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.fr_alerts_denied_hint_linux
import com.telvovia.desktop.generated.resources.fr_alerts_denied_hint_mac
import com.telvovia.desktop.generated.resources.fr_alerts_denied_hint_windows
import com.telvovia.desktop.generated.resources.fr_alerts_on
import com.telvovia.desktop.generated.resources.fr_checkin_blurb
import com.telvovia.desktop.generated.resources.fr_example_spend
import com.telvovia.desktop.generated.resources.fr_now
import com.telvovia.desktop.generated.resources.fr_recap_detail_many
import com.telvovia.desktop.generated.resources.fr_recap_detail_one
import com.telvovia.desktop.generated.resources.fr_recap_kept
import com.telvovia.desktop.generated.resources.fr_sun_6pm
import com.telvovia.desktop.generated.resources.fr_turn_on_notifications
import org.jetbrains.compose.resources.stringResource

/** Example alert cards on the alerts page. */
@Composable
private fun AlertCards(
    model: FirstRunModel,
    goalName: String,
    card1: MutableState<Boolean>,
    card2: MutableState<Boolean>,
) {
    // The recap figures come from the model's shown week, not from any live total, so both banners
    // stay consistent with what the page displays.
    val weekText = MoneyFormatting.string(model.shownWeekCents)
    val count = model.shownWeekCount
    // With no planned label, the example spend text is used instead, so card 1 never gets an empty
    // title.
    val spend = model.plannedLabel.ifEmpty { stringResource(Res.string.fr_example_spend) }

    // Card 1 — the check-in for a spend.
    AlertBanner(
        title = spend,
        body = stringResource(Res.string.fr_checkin_blurb),
        time = stringResource(Res.string.fr_now),
        shown = card1.value,
    )
    // Card 2 — the week recap.
    AlertBanner(
        title = stringResource(Res.string.fr_recap_kept, weekText),
        body = if (count == 1) {
            // Only an exact count of 1 picks the singular string; 0 or 3 fall through to the
            // plural form, which also takes the count itself.
            stringResource(Res.string.fr_recap_detail_one, weekText, goalName)
        } else {
            stringResource(Res.string.fr_recap_detail_many, count, weekText, goalName)
        },
        time = stringResource(Res.string.fr_sun_6pm),
        shown = card2.value,
    )
}

/** The turn-on-notifications button, or the confirmation once alerts are on. */
@Composable
private fun AlertToggle(model: FirstRunModel, onTurnOn: () -> Unit) {
    // The confirmation box and the button share this shape, so the state change keeps the same
    // outline.
    val shape = RoundedCornerShape(pt(14f))
    // At least as tall as the panel buttons.
    val turnOnHeight = maxOf(pt(58f), panelButtonHeight)
    val btnFont = ptSp(19f)
    // Once alerts are on, the filled box has no click handler, so onTurnOn cannot fire a second
    // time from this page.
    if (model.alertsOn) {
        Box(
            modifier = Modifier.fillMaxWidth()
                .defaultMinSize(minHeight = turnOnHeight)
                .background(Theme.accent, shape)
                .padding(12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("✓ " + stringResource(Res.string.fr_alerts_on),
                color = Theme.onAccent, fontSize = btnFont, fontWeight = FontWeight.Bold)
        }
    } else {
        // Clip comes before the click modifier, so the press indication stays inside the rounded
        // border; the minimum height applies to the clickable area too.
        Box(
            modifier = Modifier.fillMaxWidth()
                .border(width = pt(2.5f), color = Theme.accent, shape = shape)
                .clip(shape)
                .trackedClickable(action = "notifications", featureId = "notifications_turn_on",
                    role = Role.Button, onClick = onTurnOn)
                .defaultMinSize(minHeight = turnOnHeight)
                .padding(12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(stringResource(Res.string.fr_turn_on_notifications),
                color = Theme.accent, fontSize = btnFont,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        }
        // The hint is only reachable while alerts are off, because it sits in the else branch.
        if (model.alertsHint) {
            // Used as a value, this when must cover every DesktopOs case, so adding an OS without
            // a hint string will not compile.
            val hintRes = when (DesktopOs.current) {
                DesktopOs.MAC -> Res.string.fr_alerts_denied_hint_mac
                DesktopOs.WINDOWS -> Res.string.fr_alerts_denied_hint_windows
                DesktopOs.LINUX -> Res.string.fr_alerts_denied_hint_linux
            }
            Text(stringResource(hintRes), color = hintBrown,
                fontSize = ptSp(14f), fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center)
        }
    }
}
