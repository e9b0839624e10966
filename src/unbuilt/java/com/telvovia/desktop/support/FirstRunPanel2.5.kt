/*
 * Builds parts of a first-run setup panel in Compose: a tab cell whose colors flip when selected,
 * a goals tab that puts a photo picker beside goal amount and currency inputs, and a lookup from
 * receipt categories to short display names. GoalsTab reads its state from FirstRunModel. Amount
 * edits go straight into the model, while photo and currency actions go back to the caller through
 * callbacks. Each clickable element passes an area and button identifier along with its handler.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.category_coffee
import com.telvovia.desktop.generated.resources.category_dining
import com.telvovia.desktop.generated.resources.category_other
import com.telvovia.desktop.generated.resources.category_shopping
import com.telvovia.desktop.generated.resources.fr_cat_entertain
import com.telvovia.desktop.generated.resources.fr_cat_transport
import com.telvovia.desktop.generated.resources.fr_currency
import com.telvovia.desktop.generated.resources.fr_goal
import com.telvovia.desktop.generated.resources.goal
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun TabCell(
    label: String,
    selected: Boolean,
    modifier: Modifier,
    area: String,
    button: String,
    onClick: () -> Unit,
) {
    // The colors swap with selection. A selected tab has an accent fill and white text, and an
    // unselected one has a white fill and accent text.
    val background = if (selected) Theme.accent else Color.White
    val foreground = if (selected) Color.White else Theme.accent
    // Modifier order matters here. The minimum height comes before the background so the fill
    // covers the whole cell. The padding comes after the click handler, so the horizontal inset
    // still counts as part of the click area.
    Box(
        modifier = modifier
            .defaultMinSize(minHeight = pt(54f))
            .background(background)
            .trackedClickable(area, button, role = Role.Tab, onClick = onClick)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = twoLines(label),
            color = foreground,
            fontSize = ptSp(16.2f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = ptSp(16.5f),
        )
    }
}

@Composable
private fun GoalsTab(
    model: FirstRunModel,
    onUploadPhoto: () -> Unit,
    onEditGoal: () -> Unit,
    onCurrencyChanged: (String) -> Unit,
) {
    // A goal counts as saved whenever savedGoalId is non-null, whatever the other goal fields
    // hold.
    val goalSaved = model.savedGoalId != null
    // The bitmap is only loaded (and cached per reference) when a photo has been chosen.
    val goalBitmap = model.goalPhotoRef?.let { ref ->
        remember(ref) { desktopGoalBitmap(ref) }
    }
    val photo: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The button identifier and the click handler switch together. A saved goal reports
            // BTN_UPDATE_GOAL and calls onEditGoal; otherwise it reports BTN_CHOOSE_GOAL_PHOTO and
            // calls onUploadPhoto.
            CenteredPhotoUpload(
                width = 120,
                height = 100,
                bitmap = goalBitmap,
                placeholderRes = Res.drawable.goal,
                area = FirstRunAreas.goal,
                button = if (goalSaved) BTN_UPDATE_GOAL else BTN_CHOOSE_GOAL_PHOTO,
                onClick = if (goalSaved) onEditGoal else onUploadPhoto,
            )
        }
    }
    // The focus manager is read here, during composition, because the currency callback runs later
    // and cannot read a CompositionLocal itself.
    val focusManager = LocalFocusManager.current
    val fields: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            TextLabel(Res.string.fr_goal)
            // Amount text goes directly to the model's update method rather than through a
            // caller-supplied callback.
            CompactTextField(model.goal.amount, model::updateGoalAmount, area = FirstRunAreas.GOAL_AMOUNT)
            TextLabel(Res.string.fr_currency)
            // Focus is cleared before the new currency is passed on, so no text field keeps focus
            // after a pick.
            CurrencyPicker(
                value = model.goal.currency,
                areaPrefix = FirstRunAreas.GOAL_CURRENCY,
                onChanged = {
                    focusManager.clearFocus()
                    onCurrencyChanged(it)
                },
            )
        }
    }
    // The photo goes in the left column and the goal inputs in the right.
    TwoColumns(
        left = { photo() },
        right = { fields() },
    )
}

/**
 * RIDES and FUN use first-run-specific labels, while the other categories reuse the shared
 * category strings.
 */
@Composable
private fun shortCategoryName(kind: ReceiptPicture): String = stringResource(
    when (kind) {
        ReceiptPicture.COFFEE -> Res.string.category_coffee
        ReceiptPicture.DINING -> Res.string.category_dining
        ReceiptPicture.SHOPPING -> Res.string.category_shopping
        ReceiptPicture.RIDES -> Res.string.fr_cat_transport
        ReceiptPicture.FUN -> Res.string.fr_cat_entertain
        ReceiptPicture.OTHER -> Res.string.category_other
    },
)
