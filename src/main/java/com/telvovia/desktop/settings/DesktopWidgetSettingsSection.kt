/*
 * Draws a settings block with a heading above one full-width row that pairs a label and
 * explanation with a switch. The state is hoisted: the caller passes `showing` and receives the
 * inverted value when the row is tapped, so the switch only changes once the caller passes the new
 * value back in.
 */
package com.telvovia.desktop.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.settings_widget_body
import com.telvovia.desktop.generated.resources.settings_widget_show
import com.telvovia.desktop.generated.resources.settings_widget_title
import com.telvovia.desktop.support.MirroredSwitch
import org.jetbrains.compose.resources.stringResource

/**
 * Settings section with a toggle for whether the desktop widget is shown.
 */
@Composable
fun DesktopWidgetSettingsSection(
    showing: Boolean,
    onShowingChange: (Boolean) -> Unit,
) {
    Column {
        Text(
            stringResource(Res.string.settings_widget_title),
            color = Theme.ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Keyed on both inputs, so the lambda is rebuilt only when either changes. It never
        // captures a stale value: with `showing` true, a tap calls `onShowingChange(false)`.
        val onClick = remember(showing, onShowingChange) { { onShowingChange(!showing) } }
        // Padding comes after `clickable`, so the 12dp top gap is also tappable.
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onClick).padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Weight 1f gives the text all remaining width, so long text wraps and the switch
            // keeps its size at the end.
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(Res.string.settings_widget_show),
                    color = Theme.ink, fontSize = 15.sp,
                )
                Text(
                    stringResource(Res.string.settings_widget_body),
                    color = Theme.inkSoft, style = Theme.smallPrint,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            // No change callback is passed here, so toggling relies on the row's click handler.
            MirroredSwitch(showing, Theme.switchColors)
        }
    }
}
