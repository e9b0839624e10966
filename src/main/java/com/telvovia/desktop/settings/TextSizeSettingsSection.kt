/*
 * Shows a text-size picker as a row of equal-width segments, one per TextSizePreference entry,
 * followed by a preview line and an explanatory note. The selected option is read from and written
 * to the LocalTextSizePreference composition local, and TextSizePreferenceStore persists each new
 * choice. Each click also goes through trackedClickable and adds a Stats record. textSizeLabel
 * turns each option into its localized label.
 */
package com.telvovia.desktop.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.LocalTextSizePreference
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.settings_text_size_body
import com.telvovia.desktop.generated.resources.settings_text_size_preview
import com.telvovia.desktop.generated.resources.settings_text_size_title
import com.telvovia.desktop.generated.resources.text_size_default
import com.telvovia.desktop.generated.resources.text_size_larger
import com.telvovia.desktop.generated.resources.text_size_largest
import com.telvovia.desktop.generated.resources.text_size_smaller
import com.telvovia.desktop.support.SlipColumn
import com.telvovia.desktop.support.SlipHeading
import com.telvovia.desktop.support.Stats
import com.telvovia.desktop.support.TextSizePreference
import com.telvovia.desktop.support.TextSizePreferenceStore
import com.telvovia.desktop.support.trackedClickable
import org.jetbrains.compose.resources.stringResource

/**
 * The reading-text-size control. The active step is filled in the accent so the choice
 * reads at a glance. The choice is saved through the local preference store.
 */
@Composable
internal fun TextSizeSettingsSection() {
    // This local decides which segment is highlighted, and clicks write to it, so the picker and
    // every other reader of the local see the same value.
    val preference = LocalTextSizePreference.current
    // remember keeps one store instance across recompositions, so each recomposition does not
    // build a new store.
    val store = remember { TextSizePreferenceStore() }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SlipHeading(stringResource(Res.string.settings_text_size_title))
        SlipColumn {
            Row(
                Modifier.fillMaxWidth().padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Segments follow the enum's declaration order, so reordering TextSizePreference
                // reorders the buttons. Each segment has weight 1f, so with four entries each
                // takes a quarter of the row after the three 8.dp gaps.
                TextSizePreference.entries.forEach { option ->
                    val selected = preference.value == option
                    // Clip comes before background so the accent fill gets the rounded corners.
                    // The padding comes after trackedClickable, so the padded area also takes
                    // clicks. Clicking the option that is already selected still saves it and
                    // records the event. The tracked label is the lowercased enum name, for
                    // example LARGEST becomes "largest".
                    Box(
                        Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                            .background(if (selected) Theme.accent else Theme.surface)
                            .trackedClickable(
                                "settings", "set_text_size", option.name.lowercase(),
                                onClick = {
                                    preference.value = option
                                    store.save(option)
                                    Stats.record(
                                        "feature_used",
                                        mapOf("feature" to "text_size_changed"),
                                    )
                                },
                            )
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The label keeps a fixed 13.sp size. When selected, it switches to
                        // onAccent and SemiBold so it stays readable on the accent fill.
                        Text(
                            textSizeLabel(option),
                            color = if (selected) Theme.onAccent else Theme.ink,
                            fontSize = 13.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
            // The preview sample sits below the row at a fixed 15.sp, 14.dp under the segments.
            Text(
                stringResource(Res.string.settings_text_size_preview),
                fontSize = 15.sp,
                color = Theme.ink,
                modifier = Modifier.padding(top = 14.dp),
            )
            // The note is styled more quietly than the preview, using smallPrint and inkSoft.
            Text(
                stringResource(Res.string.settings_text_size_body),
                style = Theme.smallPrint,
                color = Theme.inkSoft,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}

/**
 * This has to be composable because stringResource is. The when has no else branch, so adding a
 * TextSizePreference entry breaks compilation until it gets a label here.
 */
@Composable
private fun textSizeLabel(option: TextSizePreference): String = when (option) {
    TextSizePreference.SMALLER -> stringResource(Res.string.text_size_smaller)
    // STANDARD uses the text_size_default resource, not a resource named after the entry.
    TextSizePreference.STANDARD -> stringResource(Res.string.text_size_default)
    TextSizePreference.LARGER -> stringResource(Res.string.text_size_larger)
    TextSizePreference.LARGEST -> stringResource(Res.string.text_size_largest)
}
