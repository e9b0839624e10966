/*
 * Lays out the upgrade screen body as one vertically scrolling column, centering an inner block
 * capped at contentMaxWidth, and wraps reads and writes of a string state holder.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.support.contentMaxWidth

/**
 * Both lambdas get the same space; when inline is false, pinned is never called here, and the
 * scroll is chained onto the caller's modifier.
 */
@Composable
private fun ScaffoldBody(
    space: UpgradeSpace,
    inline: Boolean,
    scroll: ScrollState,
    pinned: @Composable (UpgradeSpace) -> Unit,
    content: @Composable ColumnScope.(UpgradeSpace) -> Unit,
    modifier: Modifier,
) {
    Column(modifier = modifier.verticalScroll(scroll), horizontalAlignment = Alignment.CenterHorizontally) {
        // widthIn precedes fillMaxWidth, so the block fills the width only up to the cap, and the
        // padding applies inside that width.
        Column(
            modifier = Modifier.widthIn(max = contentMaxWidth).fillMaxWidth().padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { content(space) }
        // When inline, the pinned area scrolls along below the content.
        if (inline) pinned(space)
    }
}

private fun readLegalUrl(state: MutableState<String>): String = state.value

private fun writeLegalUrl(state: MutableState<String>, value: String) { state.value = value }
