/*
 * Draws the add-decision form's category tile grid inside a premium lock wrapper, passing the
 * caller's selection, callbacks and tracking area straight through.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telvovia.desktop.support.PremiumLocked
import com.telvovia.desktop.support.premiumLockedControl

// ----------------------------------------------------------------------------
// MARK: - Category section
//
// Without premium access the tile grid is shown locked; taps on it go to `onLockedTap`.
// ----------------------------------------------------------------------------

@Composable
fun FormCategorySection(
    allowed: Boolean,
    selection: String,
    onSelect: (String) -> Unit,
    trackArea: String,
    onLockedTap: () -> Unit,
    onTextFocusChanged: (Boolean) -> Unit,
) {
    // The lock flag is the inverse of `allowed`, so the grid is locked exactly when `allowed` is
    // false.
    PremiumLocked(!allowed, trackArea, "choose_category", onLockedTap) {
        Box(Modifier.premiumLockedControl()) {
            // `allowed` is also passed to the grid itself, so the grid receives the access flag
            // even while the wrapper is locking it.
            CategoryTileGrid(selection, onSelect, trackArea, onTextFocusChanged, allowed)
        }
    }
}
