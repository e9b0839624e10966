/*
 * Renders a centred screen title from the current display name: the phrase from personalizedTitle
 * when it is non-null, otherwise the possessive followed by the word, split into two stacked lines
 * on a narrow shell. Each rendered Text measures its widest line, rounded up to whole pixels
 * (119.2 becomes 120), and stores it in an array slot for its position. The callback then reports
 * the largest stored value, so the caller gets one width that covers every visible line.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme
import com.telvovia.domain.DisplayName

import kotlin.math.ceil

/**
 * Header title that shows the personalized phrase for [kind] when one is available,
 * and otherwise the default `Your <text>` phrasing.
 *
 * Single-line mode (a personalized phrase is present, or the shell is wide): one centred
 * line with the personalized phrase, or `<possessive> <text>` when there is none.
 *
 * Column mode (no personalized phrase on a narrow shell): the possessive above the word,
 * both centred.
 *
 * @param text the dynamic part in the generic phrasing.
 * @param kind the personalized alternative.
 * @param onTextWidth if given, called after each layout with the widest line width (px)
 *             seen so far across the rendered title texts.
 */
@Composable
fun ScreenTitle(
    text: String,
    kind: PersonalizedTitleKind,
    modifier: Modifier = Modifier,
    onTextWidth: ((Int) -> Unit)? = null,
) {
    // May be null, in which case the possessive falls back to "Your".
    val name = LocalDisplayName.current.value
    // A non-null result forces single-line mode whatever the shell width.
    val tailored = personalizedTitle(kind, name)
    // Possessive form of the display name, or "Your" when there is no name.
    val possessive = name?.let(DisplayName::possessive) ?: "Your"
    // All texts share one style, so widths measured in either mode are directly comparable.
    val style = Theme.hero(30.sp).copy(textAlign = TextAlign.Center, lineHeight = 36.sp)

    // Widest measured line per rendered text, reset whenever the displayed texts change.
    val lineWidths = remember(possessive, text, tailored) { IntArray(2) }
    // Per-text layout callback; null when the caller doesn't want width reports.
    val onLaidOut: (Int) -> ((TextLayoutResult) -> Unit)? = remember(onTextWidth, lineWidths) {
        { index: Int ->
            onTextWidth?.let { report ->
                { result: TextLayoutResult ->
                    lineWidths[index] = (0 until result.lineCount).maxOf { line ->
                        ceil(result.getLineRight(line) - result.getLineLeft(line)).toInt()
                    }
                    // Each text reports separately; report the maximum over all known widths.
                    report(lineWidths.max())
                }
            }
        }
    }

    // With no tailored phrase, a wide shell shows "Your word" on one line, while a narrow shell
    // stacks "Your" above the word.
    if (tailored != null || LocalWideShell.current) {
        // One centred line: the tailored phrase, or the default phrase.
        Text(
            text = tailored ?: "$possessive $text",
            modifier = modifier.fillMaxWidth(),
            color = Theme.ink,
            style = style,
            onTextLayout = onLaidOut(0) ?: {},
        )
    } else {
        // Column: the possessive above the word.
        Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // Writes slot 0, the same slot the single-line text uses.
            Text(
                possessive,
                Modifier.fillMaxWidth(),
                color = Theme.ink,
                style = style,
                onTextLayout = onLaidOut(0) ?: {},
            )
            // Slot 1 is only written here, so if the possessive measures 120px and the word 180px,
            // 180 is reported.
            Text(
                text,
                Modifier.fillMaxWidth(),
                color = Theme.ink,
                style = style,
                onTextLayout = onLaidOut(1) ?: {},
            )
        }
    }
}
