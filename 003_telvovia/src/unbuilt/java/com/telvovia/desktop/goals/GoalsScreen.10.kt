/*
 * Lays out the wide goals header, where the title, an optional toggle and an add button share one
 * row when there is room. Children report their measured widths into MutableState holders through
 * small read and write helpers. Because those holders are read during composition, a new
 * measurement makes the header recompose and decide the toggle's placement again. The toggle is
 * therefore measured wherever it is first shown, and it moves inline only once both its width and
 * the title's are known.
 */
package com.telvovia.desktop.goals

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.goals_title
import com.telvovia.desktop.support.PersonalizedTitleKind
import com.telvovia.desktop.support.ScreenTitle
import org.jetbrains.compose.resources.stringResource

// This file shows part of the GoalsScreen.kt top-level functions: the content of the wide goals header and small helpers that read and write its measured widths. The other parts hold the rest of the file.
// Used here, declared in other parts:
//   fun onTitleWidthChanged(titleWidth: MutableState<Int>, width: Int)
//   fun toggleOffset(start: Int, end: Int, toggleWidth: MutableState<Int>, density: Density): IntOffset
//   fun onToggleSizeChanged(toggleWidth: MutableState<Int>, size: IntSize)

private fun readTitleWidth(titleWidth: MutableState<Int>): Int = titleWidth.value

private fun writeTitleWidth(titleWidth: MutableState<Int>, width: Int) {
    titleWidth.value = width
}

private fun readToggleWidth(toggleWidth: MutableState<Int>): Int = toggleWidth.value

private fun writeToggleWidth(toggleWidth: MutableState<Int>, width: Int) {
    toggleWidth.value = width
}

/**
 * Records the toggle's width while it sits in the fallback row, so the next composition can test
 * whether it now fits beside the title.
 */
private fun onToggleFallbackSizeChanged(
    toggleWidth: MutableState<Int>,
    size: IntSize,
) {
    writeToggleWidth(toggleWidth, size.width)
}

/**
 * Wide header: the screen title stays centred; a [toggle] supplied by the caller is placed in the
 * open stretch between the right edge of the title and the add button, and dropped to its own row
 * when the title width is not known yet or the stretch is narrower than the toggle plus
 * [margin] on both sides.
 * [titleWidth] / [toggleWidth] carry the measured widths up from the children.
 */
@Composable
private fun GoalsWideHeaderContent(
    addButtonWidth: Int,
    toggle: (@Composable () -> Unit)?,
    margin: Int,
    titleWidth: MutableState<Int>,
    toggleWidth: MutableState<Int>,
    addButton: @Composable () -> Unit,
    boxScope: BoxWithConstraintsScope,
) {
    val rowWidth = boxScope.constraints.maxWidth
    // This is the right edge of a centred title: with rowWidth 1000 and titleWidth 300 it is (1000
    // + 300) / 2 = 650.
    val toggleStart = (rowWidth + readTitleWidth(titleWidth)) / 2
    // With addButtonWidth 100 the free stretch ends at 900, leaving 250 px for the toggle.
    val toggleEnd = rowWidth - addButtonWidth
    // A title width of 0 means the title is not measured yet, which forces the fallback row. With
    // toggleWidth 180 and margin 24 the toggle needs 228 of the 250 px, so it goes inline.
    val fits = toggle != null && readTitleWidth(titleWidth) > 0 &&
        toggleEnd - toggleStart >= readToggleWidth(toggleWidth) + 2 * margin

    Column(Modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.CenterEnd,
        ) {
            ScreenTitle(
                text = stringResource(Res.string.goals_title),
                kind = PersonalizedTitleKind.GOALS,
                modifier = Modifier.padding(horizontal = 56.dp),
                onTextWidth = { onTitleWidthChanged(titleWidth, it) },
            )
            // The repeated null check lets Kotlin smart-cast toggle so it can be invoked, even
            // though fits already implies that toggle is non-null.
            if (fits && toggle != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .offset {
                            // The offset block runs during placement with a Density receiver,
                            // which is passed to the helper as this.
                            toggleOffset(toggleStart, toggleEnd, toggleWidth, this)
                        }
                        .onSizeChanged { onToggleSizeChanged(toggleWidth, it) },
                    contentAlignment = Alignment.TopStart,
                ) { toggle() }
            }
            // The add button is added last, so it is drawn over the title and toggle, and the
            // Box's CenterEnd alignment puts it at the right end of the row.
            addButton()
        }
        // This condition is the negation of the inline one, so exactly one of the two branches
        // shows a non-null toggle.
        if (!fits && toggle != null) {
            Box(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // This inner wrapper measures only the toggle, not the full-width row, so the
                // recorded width is comparable with the inline fit test.
                Box(
                    modifier = Modifier.onSizeChanged { onToggleFallbackSizeChanged(toggleWidth, it) },
                    contentAlignment = Alignment.TopStart,
                ) { toggle() }
            }
        }
    }
}
