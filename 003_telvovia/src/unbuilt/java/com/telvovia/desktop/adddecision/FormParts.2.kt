/*
 * Builds the rounded input boxes used by the add-decision form. FormBox draws a full-width,
 * surface-coloured frame with a minimum height and centres its content. LabelField places a
 * single-line text field inside that frame and sends taps on the frame to the field's
 * FocusRequester. It also reports focus changes to the caller and makes Tab and Shift+Tab move
 * focus between fields.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme

/** A form box that frames its content, centred, on the theme surface. */
@Composable
fun FormBox(
    modifier: Modifier = Modifier,
    minHeight: Dp = 44.dp,
    content: @Composable () -> Unit,
) {
    // The caller's modifier comes first, so a clickable passed in covers the whole frame;
    // background is applied before padding, so the surface colour also fills the padded area.
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .background(Theme.surface, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** A labelled text field. Taps anywhere on the box focus it.
 *  Pass [onFocusChanged] to follow focus. */
@Composable
fun LabelField(
    value: String,
    onValueChange: (String) -> Unit,
    onFocusChanged: (Boolean) -> Unit = {},
    focusRequester: FocusRequester = remember { FocusRequester() },
) {
    // Read during composition because the key handler below runs outside it and cannot read a
    // CompositionLocal itself.
    val focus = LocalFocusManager.current
    // Remembered so the clickable keeps one interaction source across recompositions; with
    // indication null, taps on the frame show no ripple.
    val source = remember { MutableInteractionSource() }
    FormBox(
        Modifier.clickable(
            interactionSource = source,
            indication = null,
            onClick = { focusRequester.requestFocus() },
        )
    ) {
        // The field is controlled, so its text changes only when the caller passes the new string
        // back in as value.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            cursorBrush = SolidColor(Theme.accent),
            textStyle = TextStyle(color = Theme.onBg, fontSize = 17.sp),
            modifier = Modifier.focusRequester(focusRequester).onFocusChanged { onFocusChanged(it.isFocused) }.onKeyEvent {
                // Tab is consumed by returning true, so it never reaches the field as input;
                // Shift+Tab moves focus back and plain Tab moves it forward, while every other key
                // returns false and passes on.
                if (it.key == Key.Tab) { focus.moveFocus(if (it.isShiftPressed) FocusDirection.Previous else FocusDirection.Next); true } else false
            },
        )
    }
}
