/*
 * Renders the settings section where the user picks the menu bar icon style, either the app icon
 * or an outline, as two side-by-side options. The row is wrapped in PremiumLocked, which receives
 * the inverse of allowed and the onLockedTap callback. Selection is read from
 * MenuBarIconState.outline and written through MenuBarIconState.choose, but only while allowed is
 * true. The private choice helper draws each option as a bordered, clickable row styled by its
 * selected flag.
 */
package com.telvovia.desktop.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import org.jetbrains.compose.resources.stringResource

@Composable
fun MenuBarIconSettingsSection(allowed: Boolean, onLockedTap: () -> Unit) {
    Column {
        SlipHeading(stringResource(Res.string.settings_menu_bar_icon_title))
        SlipColumn {
            PremiumLocked(locked = !allowed, onTap = onLockedTap, modifier = Modifier.padding(top = 12.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Exactly one option shows as selected in every case: when locked, the app
                    // option is forced on; when allowed, the two options follow the stored outline
                    // flag.
                    choice(
                        label = stringResource(Res.string.settings_menu_bar_icon_app),
                        selected = !allowed || !MenuBarIconState.outline,
                        modifier = Modifier.weight(1f),
                        onClick = { if (allowed) MenuBarIconState.choose(false) },
                    )
                    choice(
                        label = stringResource(Res.string.settings_menu_bar_icon_outline),
                        selected = allowed && MenuBarIconState.outline,
                        modifier = Modifier.weight(1f),
                        onClick = { if (allowed) MenuBarIconState.choose(true) },
                    )
                }
            }
        }
    }
}

/**
 * Draws one option; the caller's modifier comes first so the weight from the parent Row splits the
 * width evenly.
 */
@Composable
private fun choice(
    label: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    // Border and clickable come before padding, so the border sits at the outer edge and the whole
    // padded area takes taps.
    Row(
        modifier = modifier
            .defaultMinSize(minHeight = 48.dp)
            .border(
                BorderStroke(
                    if (selected) 2.dp else 1.dp,
                    if (selected) Theme.accent else Theme.inkSoft.copy(alpha = 0.4f),
                ),
                shape,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .premiumLockedControl(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = Theme.ink,
            fontSize = 16.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
