/*
 * Builds the Add Decision form's amount box and its category picker, plus the rules that turn a
 * category choice or typed name into the key stored in a record. FormAmountBox sizes a digit field
 * to its own text and places the currency symbol before or after it, as MoneyFormatting says.
 * CategoryTileGrid turns the caller's selection into a highlighted tile and passes every tap or
 * typed name back through onSelect, so the caller owns the selection and the grid only keeps local
 * state for the name field. presetKeys is shared by isCustomCategory and categoryKeyForTyped, so a
 * typed name that matches a preset is stored as "other" rather than as a second copy of a preset.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.category_coffee
import com.telvovia.desktop.generated.resources.category_custom_hint
import com.telvovia.desktop.generated.resources.category_dining
import com.telvovia.desktop.generated.resources.category_entertainment
import com.telvovia.desktop.generated.resources.category_other
import com.telvovia.desktop.generated.resources.category_shopping
import com.telvovia.desktop.generated.resources.category_transportation
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.ReceiptPicture
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.stringResource

/**
 * A data class, so the grid can use copy to swap in a localized name while keeping the key and
 * picture.
 */
internal data class PickerTile(val key: String, val name: String, val picture: ReceiptPicture)

/**
 * Every ReceiptPicture except OTHER, by storage key; a key outside this set (and not "other")
 * counts as custom.
 */
private val presetKeys: Set<String> = ReceiptPicture.entries
    .filter { it != ReceiptPicture.OTHER }.map { it.storageKey }.toSet()

/**
 * The amount entry box: the typed digits with the currency symbol on the side
 * the locale puts it. The digit field is sized to the measured width of the
 * current text ("0" while empty); a tap anywhere on the box focuses the field.
 */
@Composable
internal fun FormAmountBox(
    value: String,
    onValueChange: (String) -> Unit,
    focusRequester: FocusRequester,
    nextFocusRequester: FocusRequester? = null,
    onFocusChanged: (Boolean) -> Unit = {},
    placeholderGrey: Boolean = true,
) {
    // Both values are read on every recomposition, so the symbol and its side follow whatever
    // MoneyFormatting currently reports.
    val symbol = MoneyFormatting.currencySymbol
    val leading = MoneyFormatting.symbolLeading
    val digitStyle = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
    val symbolStyle = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal)
    val measurer = rememberTextMeasurer()
    // The field is exactly as wide as its text plus a 4dp margin, so the Row can centre symbol and
    // digits together; while empty it is measured as "0", so it has the same width as the
    // placeholder drawn over it.
    val fieldWidth = with(LocalDensity.current) {
        measurer.measure(value.ifEmpty { "0" }, digitStyle).size.width.toDp() + 4.dp
    }
    // indication = null makes a tap anywhere in the 44dp box move focus into the field without a
    // ripple.
    FormBox(
        modifier = Modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
        ) { focusRequester.requestFocus() },
        minHeight = 44.dp,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The symbol goes on one side only: before the digits when leading, otherwise after
            // them at the end of the row.
            if (leading) Text(symbol, style = symbolStyle)
            // The IME action is Next only when there is a field to move to; only onNext is
            // handled, so Done relies on the default behaviour.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = digitStyle.copy(color = MaterialTheme.colorScheme.onSurface),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal,
                    imeAction = if (nextFocusRequester != null) ImeAction.Next else ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onNext = { nextFocusRequester?.requestFocus() }),
                modifier = Modifier
                    .width(fieldWidth)
                    .focusRequester(focusRequester)
                    .onFocusChanged { onFocusChanged(it.isFocused) },
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.Center) {
                        // While empty, a "0" placeholder stands in for the digits.
                        if (value.isEmpty()) {
                            // The placeholder and the real field share a centred Box, so the typed
                            // digits replace the "0" in the same place.
                            Text(
                                "0",
                                style = digitStyle,
                                color = if (placeholderGrey) MaterialTheme.colorScheme.onSurfaceVariant
                                else MaterialTheme.colorScheme.onSurface,
                            )
                        }
                        // inner() is always drawn, even while empty, so the field keeps its cursor
                        // and input handling under the placeholder.
                        inner()
                    }
                },
            )
            if (!leading) Text(symbol, style = symbolStyle)
        }
    }
}

/** True for a category the user has made themselves. */
internal fun isCustomCategory(key: String?): Boolean =
    key != null && key != "other" && key !in presetKeys

/** What to keep in the record for text the user typed: blank text, or text that
 *  lower-cases to a preset key, becomes "other"; anything else is kept trimmed. */
internal fun categoryKeyForTyped(text: String): String {
    // The check is case-insensitive only against presets: "  Coffee " trims to "Coffee" and
    // lowercases to "coffee", and it becomes "other" only if "coffee" is in presetKeys.
    val typed = text.trim()
    if (typed.isEmpty()) return "other"
    return if (typed.lowercase() in presetKeys) "other" else typed
}

/** The receipt picture for a stored category key. Any other key falls back to
 *  "other". */
internal fun receiptPictureForKey(key: String?): ReceiptPicture = when (key) {
    "coffee" -> ReceiptPicture.COFFEE
    "dining" -> ReceiptPicture.DINING
    "shopping" -> ReceiptPicture.SHOPPING
    "entertainment" -> ReceiptPicture.FUN
    "transportation" -> ReceiptPicture.RIDES
    else -> ReceiptPicture.OTHER
}

/**
 * Add Decision's category tile grid: Coffee / Dining / Shopping / Rides / Fun
 * as tiles, plus an Other tile that expands an editable name field.
 * [selection] is the storage key ("coffee", a typed name, …) or null;
 * [onTextFocusChanged] fires as the name field gains/loses focus; all taps are
 * disabled when [enabled] is false.
 */
@Composable
internal fun CategoryTileGrid(
    selection: String?,
    onSelect: (String) -> Unit,
    trackArea: String,
    onTextFocusChanged: (Boolean) -> Unit = {},
    enabled: Boolean = true,
) {
    // Every tile key has an entry here, so each hard-coded English name below is replaced by its
    // localized string.
    val presetNames = mapOf(
        "coffee" to stringResource(Res.string.category_coffee),
        "dining" to stringResource(Res.string.category_dining),
        "shopping" to stringResource(Res.string.category_shopping),
        "transportation" to stringResource(Res.string.category_transportation),
        "entertainment" to stringResource(Res.string.category_entertainment),
        "other" to stringResource(Res.string.category_other),
    )

    // BoxWithConstraints supplies maxWidth, which chooses between the single row of tiles and the
    // wrapping chips.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val tiles = listOf(
            PickerTile("coffee", "Coffee", ReceiptPicture.COFFEE),
            PickerTile("dining", "Dining", ReceiptPicture.DINING),
            PickerTile("shopping", "Shopping", ReceiptPicture.SHOPPING),
            PickerTile("transportation", "Rides", ReceiptPicture.RIDES),
            PickerTile("entertainment", "Fun", ReceiptPicture.FUN),
            PickerTile("other", "Other", ReceiptPicture.OTHER),
        ).map { it.copy(name = presetNames[it.key] ?: it.name) }

        // A custom category is shown under the Other tile.
        val isCustom = isCustomCategory(selection)
        // A custom name has no tile of its own, so it highlights Other; for example a selection of
        // "Gym" gives a selectedKey of "other" as long as isCustomCategory("Gym") is true.
        val selectedKey = when {
            selection == null -> null
            isCustom -> "other"
            else -> selection
        }
        // Local UI state only; it is never reported to the caller and is reset only by taps or by
        // the LaunchedEffect below.
        var otherExpanded by remember { mutableStateOf(false) }
        // Seeded with the custom name when one is selected.
        var customText by remember {
            // remember has no key, so this seed is used once; a later outside change of selection
            // does not rewrite customText.
            mutableStateOf(if (isCustom) selection!! else "")
        }
        // Collapse when the selection is changed from outside (e.g. via search).
        LaunchedEffect(selection) { if (!isCustom) otherExpanded = false }
        // The key a typed name is stored under.
        fun customKey(text: String) = categoryKeyForTyped(text)

        // Every tap runs here: taps are ignored when the grid is disabled, otherwise the expansion
        // flag is updated before onSelect is called with the tile's key.
        fun tileSelect(key: String) {
            if (!enabled) return
            // The flag toggles only when "other" is found both in presetKeys and among the tile
            // keys; any other tap closes the name field.
            if (key == "other" && presetKeys.intersect(tiles.map { t -> t.key }.toSet()).contains("other")) {
                otherExpanded = !otherExpanded // toggle the name field under the Other tile
            } else {
                otherExpanded = false
            }
            // The caller is always told, even when the same tile is tapped again, so reselecting
            // Other still reports "other".
            onSelect(key)
        }

        // For example, at 800dp the six tiles share the row equally: (800 - 5 × 6) / 6 ≈ 128dp
        // each.
        val wide = maxWidth >= 720.dp
        if (wide) {
            // Wide window: the six tiles in one row, and the name field, when
            // open, below them.
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Tiles follow list order, and selection is decided only by comparing with
                    // selectedKey.
                    tiles.forEach { tile ->
                        CategoryTile(
                            label = tile.name,
                            imageResource = tile.picture.res,
                            selected = selectedKey == tile.key,
                            onClick = { tileSelect(tile.key) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                // In the wide layout the field follows otherExpanded, so it can be open while
                // Other itself, not a custom name, is selected.
                if (otherExpanded) {
                    Spacer(Modifier.height(8.dp))
                    // Blank text updates the field but skips onSelect, so clearing the field keeps
                    // the previous selection. If the caller passes a typed preset name back as
                    // "other", selection changes to a non-custom value and the LaunchedEffect
                    // closes the field.
                    ToolTextField(
                        value = customText,
                        onValueChange = { customText = it; if (it.isNotBlank()) onSelect(customKey(it)) },
                        singleLine = true,
                        focusRequester = remember { FocusRequester() },
                        placeholder = { Text(stringResource(Res.string.category_custom_hint)) },
                        trackArea = trackArea,
                        translucent = true,
                        onFocusChanged = onTextFocusChanged,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        } else {
            // Narrow fallback: wrapping rows of chips, and the name field below
            // the grid when a custom category is chosen.
            Column {
                // Chips wrap onto new rows with 8dp gaps in both directions, so all six stay
                // reachable however narrow the window is.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    tiles.forEach { tile ->
                        CategoryChip(
                            label = tile.name,
                            imageResource = tile.picture.res,
                            selected = selectedKey == tile.key,
                            onClick = { tileSelect(tile.key) },
                        )
                    }
                }
                // Here the field follows isCustom rather than otherExpanded, so it shows only
                // while a custom name is the current selection.
                if (isCustom) {
                    Spacer(Modifier.height(14.dp))
                    // Each branch remembers its own FocusRequester; switching between layouts
                    // recreates it.
                    ToolTextField(
                        value = customText,
                        onValueChange = { customText = it; if (it.isNotBlank()) onSelect(customKey(it)) },
                        singleLine = true,
                        focusRequester = remember { FocusRequester() },
                        placeholder = { Text(stringResource(Res.string.category_custom_hint)) },
                        trackArea = trackArea,
                        translucent = true,
                        onFocusChanged = onTextFocusChanged,
                        modifier = Modifier.wrapContentWidth(),
                    )
                }
            }
        }
    }
}

/**
 * A large picture tile with a caption, filling the weight given to it by the wide row.
 */
@Composable
private fun CategoryTile(
    label: String,
    imageResource: DrawableResource,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // The interaction source is remembered so it survives recomposition; with indication null the
    // tile gives no ripple on press.
    val source = remember { MutableInteractionSource() }
    FormBox(
        modifier = modifier.clickable(
            interactionSource = source,
            indication = null,
            enabled = enabled,
            onClick = onClick,
        ),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The label doubles as the hover tracking area and the animation seed, so each tile
            // has its own hover and entry animation.
            PictureHover(
                trackArea = label,
                modifier = Modifier.entryAnimation(
                    seed = label,
                    captionFirst = true,
                    applyCaption = { it.alpha(if (enabled) 1f else 0.4f) },
                ),
                content = { over ->
                    PictureImage(
                        resource = imageResource,
                        maxSize = 40.dp,
                        modifier = Modifier.hoverSwell(over.value),
                    )
                },
            )
            // Only 1dp separates picture and caption, keeping the 40dp picture and label inside
            // the tile's small padding.
            Spacer(Modifier.height(1.dp))
            // The label dims to 0.4 alpha when disabled, the same factor used for the caption
            // inside PictureHover.
            MiddleTruncatedText(
                text = label,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (enabled) 1f else 0.4f),
            )
        }
    }
}

/**
 * The compact chip used by the narrow layout: an outlined button holding a small picture and a
 * name.
 */
@Composable
private fun CategoryChip(
    label: String,
    imageResource: DrawableResource,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    // Selection is shown only by colour and border: tonal secondary container colours when
    // selected, outlined colours with a dimmed disabled content colour otherwise.
    val colors = if (selected) {
        ButtonDefaults.filledTonalButtonColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
        )
    } else {
        ButtonDefaults.outlinedButtonColors(
            contentColor = MaterialTheme.colorScheme.onSurface,
            disabledContentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
        )
    }
    // A selected chip has no border; an unselected one uses the standard outlined border at
    // Chrome.borderWidth.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        border = if (selected) null else
            ButtonDefaults.outlinedButtonBorder(enabled).copy(width = Chrome.borderWidth),
        colors = colors,
        shape = MenuDefaults.shape,
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
    ) {
        // The same hover and entry animation as the tile, with the picture capped at 18dp to fit a
        // chip row.
        PictureHover(
            trackArea = label,
            modifier = Modifier.entryAnimation(
                seed = label,
                captionFirst = true,
                applyCaption = { it.alpha(if (enabled) 1f else 0.4f) },
            ),
            content = { over ->
                PictureImage(
                    resource = imageResource,
                    maxSize = 18.dp,
                    modifier = Modifier.hoverSwell(over.value),
                )
            },
        )
        // A 4dp gap separates the picture from the name inside the button's own padding.
        Spacer(Modifier.width(4.dp))
        // Middle-truncates a long name to what the grid column can fit.
        MiddleTruncatedText(text = label)
    }
}
