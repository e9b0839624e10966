/*
 * Builds the countdown, weekly-recap, confetti and usage-stats settings sections. Most sections
 * put a SlipHeading over a SlipColumn; the usage-stats section is only a SlipColumn. The countdown
 * toggle goes through OnByDefaultSwitchRow, which keeps local on/off state seeded from an
 * OnByDefaultPreference and writes every flip back to it. SwitchRow then draws the row and reports
 * clicks, which always flip, persist and notify in that order.
 */
package com.telvovia.desktop.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.confetti_skip_title
import com.telvovia.desktop.generated.resources.settings_countdown_body
import com.telvovia.desktop.generated.resources.settings_countdown_body_free
import com.telvovia.desktop.generated.resources.settings_countdown_show
import com.telvovia.desktop.generated.resources.settings_countdown_title
import com.telvovia.desktop.generated.resources.settings_weekly_recap
import com.telvovia.desktop.support.MirroredSwitch
import com.telvovia.desktop.support.OnByDefaultPreference
import com.telvovia.desktop.support.ProblemReporting
import com.telvovia.desktop.support.ShowCountdownPreferenceStore
import com.telvovia.desktop.support.SlipColumn
import com.telvovia.desktop.support.SlipHeading
import com.telvovia.desktop.support.receiptGreen
import com.telvovia.desktop.support.trackedClickable
import com.telvovia.wire.CrashReports

import org.jetbrains.compose.resources.stringResource

/** "Show a countdown" toggle, backed by [ShowCountdownPreferenceStore]. */
@Composable
fun CountdownSettingsSection(isPremium: Boolean) {
    Column {
        SlipHeading(stringResource(Res.string.settings_countdown_title))
        SlipColumn {
            // Remembered so recompositions reuse one store instance; the row keys its toggle
            // lambda on the store, so a fresh store on every recomposition would rebuild that
            // lambda each time.
            val store = remember { ShowCountdownPreferenceStore() }
            // The body text differs between premium and free users.
            OnByDefaultSwitchRow(
                store = store,
                title = stringResource(Res.string.settings_countdown_show),
                button = "toggle_countdown",
                body = stringResource(
                    if (isPremium) Res.string.settings_countdown_body else Res.string.settings_countdown_body_free
                ),
                icon = Icons.Filled.Timer,
            )
        }
    }
}

/** The weekly recap section, shown without any premium gate. */
@Composable
fun WeeklyRecapSettingsSection() {
    Column {
        SlipHeading(stringResource(Res.string.settings_weekly_recap))
        // The rows inside come from weeklyRecapContent; this section only adds the heading and the
        // column around them.
        SlipColumn { weeklyRecapContent() }
    }
}

/** "Confetti on the Skip button" section. */
@Composable
fun ConfettiOnSkipSettingsSection() {
    Column {
        SlipHeading(stringResource(Res.string.confetti_skip_title))
        // Same heading-over-column layout as the weekly recap, with confettiSkipContent filling
        // the column.
        SlipColumn { confettiSkipContent() }
    }
}

/**
 * The desktop usage-stats card, shown without any premium gate.
 *
 * [reports] defaults to [ProblemReporting.crashReports]; the card content does not read it.
 */
@Composable
fun UsageStatsSettingsSection(reports: CrashReports? = ProblemReporting.crashReports()) {
    // Unlike the other sections, this one has no heading and shows only the card content inside a
    // SlipColumn.
    SlipColumn { usageStatsContent() }
}

/**
 * A receipt row with an on/off toggle, persisted through an [OnByDefaultPreference].
 */
@Composable
internal fun OnByDefaultSwitchRow(
    store: OnByDefaultPreference,
    title: String,
    button: String,
    body: String? = null,
    icon: ImageVector,
    /** Runs right after the flip persists; defaults to a no-op. */
    onChange: () -> Unit = {},
) {
    // Seeded from the store at first compose.
    var on by remember { mutableStateOf(store.load()) }
    // Keyed on store and onChange, so the lambda keeps one identity across recompositions until
    // either changes. It reads `on` through the state delegate, so each click sees the current
    // value rather than the value at creation.
    val onToggle = remember(store, onChange) {
        {
            // Flipping first means the next line saves the new value. For example, on = true, a
            // click sets false and then calls save(false).
            on = !on
            store.save(on)
            // Runs only after save returns, so a callback that reads the store sees the value just
            // written.
            onChange()
        }
    }
    SwitchRow(title, button, on, icon, body, onToggle)
}

// Icon, title with optional body text, and a MirroredSwitch; the whole row toggles on click.
@Composable
private fun SwitchRow(
    title: String,
    button: String,
    on: Boolean,
    icon: ImageVector,
    body: String? = null,
    onToggle: () -> Unit,
) {
    // The tracked description names the state the click switches to.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .trackedClickable("settings", button, value = if (on) "off" else "on", onClick = onToggle)
            .heightIn(min = 44.dp)
            .padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon carries no content description because the title text beside it already names
        // the setting.
        Icon(imageVector = icon, contentDescription = null, tint = receiptGreen)
        // Weight 1f gives the text column all width left after the icon and switch, which keeps
        // the switch at the row's end.
        Column(Modifier.weight(1f)) {
            Text(title, color = Theme.ink, fontSize = 15.sp)
            // With a null body the row shows only the title line, and the 44dp minimum height
            // still applies.
            if (body != null) {
                Text(
                    text = body,
                    modifier = Modifier.padding(top = 2.dp),
                    color = Theme.inkSoft,
                    style = Theme.smallPrint,
                )
            }
        }
        // The switch gets only the state and colours and no click handler, so toggling happens
        // only through the row's trackedClickable.
        MirroredSwitch(on, Theme.switchColors)
    }
}
