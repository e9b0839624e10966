/*
 * Sorts trial features into titled sections: each entry pairs a string resource for the section
 * title with the features listed under it, and the list order is the section order.
 */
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

/**
 * Five sections hold 22 features in all: 7 under compare, 5 under detection, 2 under undo history,
 * 5 under export and 3 under workflow. No feature appears in more than one section. A feature that
 * is left out of every list belongs to no section here, so a new TrialFeature has to be added to
 * one of these lists to be grouped.
 */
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
