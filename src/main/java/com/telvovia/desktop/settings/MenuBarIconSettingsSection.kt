/*
 * Renders the settings section that chooses the menu bar icon, either the app icon or an outline
 * style. The public section lays out two equal-width options in a row inside PremiumLocked. It
 * reads the current choice from MenuBarIconState.outline and writes it back through
 * MenuBarIconState.choose. The private choice composable draws each option as a bordered row that
 * records its clicks through trackedClickable.
 */
package com.telvovia.desktop.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.settings_menu_bar_icon_app
import com.telvovia.desktop.generated.resources.settings_menu_bar_icon_outline
import com.telvovia.desktop.generated.resources.settings_menu_bar_icon_title
import com.telvovia.desktop.support.MenuBarIconState
import com.telvovia.desktop.support.PremiumLocked
import com.telvovia.desktop.support.SlipColumn
import com.telvovia.desktop.support.SlipHeading
import com.telvovia.desktop.support.premiumLockedControl
import com.telvovia.desktop.support.trackedClickable
import org.jetbrains.compose.resources.stringResource

/**
 * When allowed is false, the stored setting is neither shown nor changed: the app option always
 * appears selected, and taps on either option leave MenuBarIconState untouched.
 */
@Composable
fun MenuBarIconSettingsSection(allowed: Boolean, onLockedTap: () -> Unit) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SlipHeading(stringResource(Res.string.settings_menu_bar_icon_title))
        SlipColumn {
            // Receives !allowed plus the same two strings that each option later passes to
            // trackedClickable, so the lock and both options share one section and action name.
            PremiumLocked(
                !allowed,
                "settings",
                "choose_menu_bar_icon",
                onLockedTap,
                modifier = Modifier.padding(top = 12.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    choice(
                        label = stringResource(Res.string.settings_menu_bar_icon_app),
                        value = "app",
                        selected = !allowed || !MenuBarIconState.outline,
                        modifier = Modifier.weight(1f),
                    ) {
                        // Without this check, a tap that reaches the handler while locked would
                        // change the stored icon.
                        if (allowed) {
                            MenuBarIconState.choose(false)
                        }
                    }
                    choice(
                        label = stringResource(Res.string.settings_menu_bar_icon_outline),
                        value = "outline",
                        selected = allowed && MenuBarIconState.outline,
                        modifier = Modifier.weight(1f),
                    ) {
                        if (allowed) {
                            MenuBarIconState.choose(true)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun choice(
    label: String,
    value: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // A selected option gets a 2 dp accent border; an unselected one gets a 1 dp inkSoft border at
    // 40% alpha.
    val stroke = BorderStroke(
        if (selected) 2.dp else 1.dp,
        if (selected) Theme.accent else Theme.inkSoft.copy(alpha = 0.40f),
    )
    // Border and click are applied before padding, so the outline and the tap area cover the whole
    // row of at least 48 dp, while the padding only insets the label.
    Row(
        modifier = modifier
            .defaultMinSize(minHeight = 48.dp)
            .border(stroke, RoundedCornerShape(10.dp))
            .trackedClickable(
                "settings",
                "choose_menu_bar_icon",
                value,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .premiumLockedControl(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selection is also shown by the label's weight, SemiBold against Normal.
        Text(
            label,
            color = Theme.ink,
            fontSize = 16.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
