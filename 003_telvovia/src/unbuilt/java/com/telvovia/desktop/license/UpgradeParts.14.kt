/*
 * Places one upgrade button in a pinned bar, inside a padded column no wider than the shared
 * content width.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.support.contentMaxWidth

/** A single upgrade button in a pinned bar, kept within the reading width. */
@Composable
fun PinnedButton(text: String, id: String, onClick: () -> Unit) {
    PinnedBar {
        // widthIn comes before fillMaxWidth, so the column fills narrow windows but stops at
        // contentMaxWidth on wide ones.
        Column(
            Modifier
                .widthIn(max = contentMaxWidth)
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 10.dp)
        ) {
            // The id and onClick pass straight through without being read here.
            UpgradeButton(text, id, onClick = onClick)
        }
    }
}
