/*
 * Shows the language setting as a help row whose value is the current preference, plus a dropdown
 * listing every LanguagePreference. A local choosing flag links the two: clicking the row sets it,
 * and picking an item or dismissing the menu clears it, with a changed choice reported through
 * onChange.
 */
package com.telvovia.desktop.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.settings_language_system
import com.telvovia.desktop.generated.resources.settings_language_title
import com.telvovia.desktop.generated.resources.settings_selected
import com.telvovia.desktop.support.LanguagePreference
import com.telvovia.desktop.support.tracked
import org.jetbrains.compose.resources.stringResource

/** Settings row showing the current language; clicking it opens a menu of all languages. */
@Composable
fun LanguageHelpRow(
    current: LanguagePreference,
    onChange: (LanguagePreference) -> Unit,
) {
    // Remembered across recompositions, so the menu stays open until an item is chosen or
    // dismissed; it starts closed.
    var choosing by remember { mutableStateOf(false) }
    Box {
        // SYSTEM shows the localized system label instead of a native name; every other preference
        // shows its own nativeName.
        val value = if (current == LanguagePreference.SYSTEM) {
            stringResource(Res.string.settings_language_system)
        } else {
            current.nativeName
        }
        HelpRow(
            Icons.Filled.Translate,
            stringResource(Res.string.settings_language_title),
            "open_language",
            value,
            "language",
        ) { choosing = true }

        // Read once here and reused by every menu item below.
        val systemLabel = stringResource(Res.string.settings_language_system)
        val selectedLabel = stringResource(Res.string.settings_selected)
        DropdownMenu(expanded = choosing, onDismissRequest = { choosing = false }) {
            // Items follow the enum's declaration order, one per entry.
            LanguagePreference.entries.forEach { option ->
                DropdownMenuItem(
                    text = {
                        Text(
                            if (option == LanguagePreference.SYSTEM) {
                                systemLabel
                            } else {
                                option.nativeName
                            },
                            fontSize = 14.sp,
                        )
                    },
                    onClick = tracked("settings", "choose_language", option.name.lowercase()) {
                        choosing = false
                        // Picking the already-current language only closes the menu, with no
                        // onChange call.
                        if (option != current) onChange(option)
                    },
                    trailingIcon = if (option == current) {
                        { Icon(Icons.Filled.Check, selectedLabel, tint = Theme.accent) }
                    } else {
                        // Other options get no trailing icon, so only the current one shows the
                        // accent check mark.
                        null
                    },
                )
            }
        }
    }
}
