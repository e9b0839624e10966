/*
 * Small Compose building blocks for the feedback screens: a text-only close button, a full-width
 * pill button, a themed outlined text field, a round portrait, and a centred sign-off row that
 * pairs a line of text with that portrait. Every colour comes from Theme unless a caller overrides
 * it. Both buttons pass an area and a button name to trackedClickable along with the click
 * handler. CheersLee reuses LeePortrait, so the portrait's crop and circular clip apply there as
 * well.
 */
package com.telvovia.desktop.feedback

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.action_close
import com.telvovia.desktop.generated.resources.lee_cheers_dash
import com.telvovia.desktop.generated.resources.lee_photo_description
import com.telvovia.desktop.generated.resources.lee_sign_round
import com.telvovia.desktop.generated.resources.review_cheers
import com.telvovia.desktop.support.trackedClickable

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * The 44dp minimum size keeps the tap target at least that large even though the word itself is
 * smaller. clip comes before trackedClickable, so the press feedback stays inside the 12dp rounded
 * corners. padding comes after it, so the padded space is clickable too. The button name is always
 * "close", and the label is the same localized string that is shown as text.
 */
@Composable
internal fun CloseWordButton(area: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .defaultMinSize(minWidth = 44.dp, minHeight = 44.dp)
            .clip(RoundedCornerShape(12.dp))
            .trackedClickable(
                area = area,
                button = "close",
                label = stringResource(Res.string.action_close),
                role = Role.Button,
                onClick = onClick
            )
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            stringResource(Res.string.action_close),
            color = Theme.accent,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
internal fun PillButton(
    text: String,
    area: String,
    button: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    container: Color = Theme.accent,
    content: Color = Theme.onAccent,
    outline: Color? = null,
    enabled: Boolean = true
) {
    // One shape is used for both clip and border, so the outline follows the same 26dp corners as
    // the fill.
    val shape = RoundedCornerShape(26.dp)
    // Order matters here: clip runs before background, so the fill colour is painted inside the
    // rounded shape rather than as a rectangle.
    var row = modifier
        .fillMaxWidth()
        .defaultMinSize(minHeight = 52.dp)
        .clip(shape)
        .background(container)
    // The outline is optional. With the default null, no border is drawn. When a colour is given,
    // the border is added after the background, so it is painted over the fill.
    if (outline != null) {
        row = row.border(BorderStroke(1.dp, outline), shape)
    }
    // enabled only reaches trackedClickable; container and content colours stay the same when it
    // is false. Any disabled look must come from the colours the caller passes.
    Box(
        modifier = row
            .trackedClickable(
                area = area,
                button = button,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .padding(horizontal = 20.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = content,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
internal fun LeeField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    minLines: Int = 1
) {
    // The caller's modifier runs first and fillMaxWidth is appended after it. Text and container
    // colours are the same whether the field is focused or not, so the border alone shows focus:
    // accent when focused, hairline when not.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = Theme.inkSoft) },
        singleLine = singleLine,
        minLines = minLines,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Theme.ink,
            unfocusedTextColor = Theme.ink,
            focusedContainerColor = Theme.surface,
            unfocusedContainerColor = Theme.surface,
            focusedBorderColor = Theme.accent,
            unfocusedBorderColor = Theme.hairline,
            cursorColor = Theme.accent
        )
    )
}

@Composable
internal fun LeePortrait(size: Dp, modifier: Modifier = Modifier) {
    // size is applied before clip, so a size of 44dp gives a 44dp circle. Crop fills that square
    // and trims any overflow, so a non-square picture is not letterboxed.
    Image(
        painter = painterResource(Res.drawable.lee_sign_round),
        contentDescription = stringResource(Res.string.lee_photo_description),
        modifier = modifier.size(size).clip(CircleShape),
        contentScale = ContentScale.Crop
    )
}

@Composable
internal fun CheersLee(modifier: Modifier = Modifier, review: Boolean = false) {
    // spacedBy with CenterHorizontally puts a 10dp gap between the text and the portrait and
    // centres the pair within the full width.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            stringResource(if (review) Res.string.review_cheers else Res.string.lee_cheers_dash),
            color = Theme.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        LeePortrait(size = 44.dp)
    }
}
