/*
 * Builds a settings section for editing the user's display name. A local text buffer drives the
 * field and is seeded from the shared display-name holder. Each edit cleans the text and passes it
 * to the store's save. Whatever save returns is written back into the shared holder. When the
 * field loses focus, the buffer is reloaded from that holder, so the field then shows the stored
 * form of the name.
 */
package com.telvovia.desktop.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.settings_about_you_title
import com.telvovia.desktop.generated.resources.settings_your_name_helper
import com.telvovia.desktop.generated.resources.settings_your_name_label
import com.telvovia.desktop.support.DisplayNamePreferenceStore
import com.telvovia.desktop.support.LocalDisplayName
import com.telvovia.desktop.support.SlipHeading
import org.jetbrains.compose.resources.stringResource

/**
 * "About you" section of Settings, where the user's display name is edited.
 *
 * It reads/writes [LocalDisplayName], the shared display-name state, so a change here is
 * visible everywhere that state is read.
 *
 * Every edit is saved through [DisplayNamePreferenceStore]; when the field loses focus it
 * shows the saved value again.
 */
@Composable
fun AboutYouSettingsSection() {
    // The same holder feeds both the initial text and the reset on blur, and edits write into it,
    // so it is the single source the field returns to.
    val shownName = LocalDisplayName.current
    // The remember call keeps one store instance across recompositions instead of building a new
    // one each time this section redraws.
    val store = remember { DisplayNamePreferenceStore() }
    // The buffer is seeded only on first composition, and a null name gives an empty field.
    // Changes made to the holder elsewhere reach the field only after it loses focus.
    var name by remember { mutableStateOf(shownName.value.orEmpty()) }

    Column {
        SlipHeading(stringResource(Res.string.settings_about_you_title))

        Text(
            stringResource(Res.string.settings_your_name_label),
            style = Theme.smallPrint,
            color = Theme.inkSoft,
            modifier = Modifier.padding(bottom = 4.dp),
        )
        // The singleLine flag stops Enter from adding lines, but pasted text can still hold '\n',
        // which the handler turns into spaces, so "Ann\nLee" becomes "Ann Lee". The buffer keeps
        // that cleaned text while the holder gets save's result.
        OutlinedTextField(
            value = name,
            // Newlines become spaces; the result is saved and published right away.
            onValueChange = {
                name = it.replace('\n', ' ')
                shownName.value = store.save(name)
            },
            placeholder = { Text(stringResource(Res.string.settings_your_name_label)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
                .defaultMinSize(minHeight = 56.dp)
                // On blur, show the saved name again.
                .onFocusChanged { if (!it.isFocused) name = shownName.value.orEmpty() },
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Theme.ink,
                unfocusedTextColor = Theme.ink,
                focusedContainerColor = Theme.surface,
                unfocusedContainerColor = Theme.surface,
                cursorColor = Theme.accent,
                focusedBorderColor = Theme.accent,
                unfocusedBorderColor = Theme.hairline,
                focusedPlaceholderColor = Theme.inkSoft,
                unfocusedPlaceholderColor = Theme.inkSoft,
            ),
        )
        // The helper sits below the field with top padding, inside the same column.
        Text(
            stringResource(Res.string.settings_your_name_helper),
            style = Theme.smallPrint,
            color = Theme.inkSoft,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}
