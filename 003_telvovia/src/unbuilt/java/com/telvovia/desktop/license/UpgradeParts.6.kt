package com.telvovia.desktop.license

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.checkout.TextLinkRow
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.offer_no_thanks
import com.telvovia.desktop.generated.resources.upgrade_group_compare
import com.telvovia.desktop.generated.resources.upgrade_group_detection
import com.telvovia.desktop.generated.resources.upgrade_group_export
import com.telvovia.desktop.generated.resources.upgrade_group_undo_history
import com.telvovia.desktop.generated.resources.upgrade_group_workflow
import com.telvovia.desktop.support.trackedClickable
import java.util.Locale
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

private val GROUPS: List<Pair<StringResource, List<TrialFeature>>> = listOf(
    Res.string.upgrade_group_compare to listOf(
        TrialFeature.NUDGE, TrialFeature.ALIGN, TrialFeature.SWAP, TrialFeature.HALF, TrialFeature.HIGHLIGHT,
        TrialFeature.GRID, TrialFeature.GRID_SPACING,
    ),
    Res.string.upgrade_group_detection to listOf(
        TrialFeature.ANALYZE_IMAGES,
        TrialFeature.AI_DIFFS,
        TrialFeature.SENSITIVITY,
        TrialFeature.MASK_PATTERNS,
        TrialFeature.MASK_REGIONS,
    ),
    Res.string.upgrade_group_undo_history to listOf(TrialFeature.UNDO_REDO, TrialFeature.COLLAPSE_ALL),
    Res.string.upgrade_group_export to listOf(
        TrialFeature.BATCH_EXPORT, TrialFeature.WATERMARK, TrialFeature.REPORTS, TrialFeature.METADATA,
        TrialFeature.JPEG_DOWNSCALE,
    ),
    Res.string.upgrade_group_workflow to listOf(TrialFeature.BATCH_SIZE, TrialFeature.AUTOSAVE, TrialFeature.AUTO_RERUN),
)

/**
 * The feature list, grouped: each group gets an uppercased header label and a
 * thin rule above its rows. Features in [excluding] are left out, and a group
 * left with no features is skipped entirely.
 */
@Composable
fun FeatureList(excluding: List<TrialFeature> = emptyList()) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        for ((header, all) in GROUPS) {
            val features = all - excluding.toSet()
            if (features.isEmpty()) continue
            // The group header. Locale.ROOT keeps the uppercasing identical in any locale.
            Text(
                stringResource(header).uppercase(Locale.ROOT),
                color = Theme.inkSoft,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.2.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    // A heading, for screen readers.
                    .semantics(mergeDescendants = false) { heading() },
            )
            // A quiet rule between bundles: inkSoft at quarter strength.
            Spacer(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Theme.inkSoft.copy(alpha = 0.25f)),
            )
            FeatureRows(features, gridWords = false)
        }
    }
}

/** Decline. A low-key, underlined "no thanks" link. */
@Composable
fun MaybeLater(onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth()
            .heightIn(min = 48.dp)
            .trackedClickable(
                "upgrade", "maybe_later",
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            stringResource(Res.string.offer_no_thanks),
            color = Theme.accent,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            textDecoration = TextDecoration.Underline,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The centred text-link row for the upgrade screen.
 */
@Composable
fun LinkButton(text: String, button: String, onClick: () -> Unit) =
    TextLinkRow(text, screen = "upgrade", button = button, onClick = onClick)
