/*
 * Wraps caller content in a modal dialog. Both back/Esc and an outside click reach the same
 * onDismissRequest, so the caller decides whether closing actually happens by changing its own
 * state. The card's width flexes between 360 dp and maxWidth.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telvovia.desktop.Theme

/**
 * The shared modal shell: a dialog that closes on back/Esc and on an
 * outside click, holding a rounded card on [Theme.background] that is at
 * least 360 dp and at most [maxWidth] wide.
 */
@Composable
fun ModalOverlay(
    onDismiss: () -> Unit,
    maxWidth: Dp = 440.dp,
    content: @Composable () -> Unit,
) {
    // The dialog only reports a dismiss request; it stays shown until the caller stops composing
    // it.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
        ),
    ) {
        // With the default maxWidth, the card's width ranges from 360 to 440 dp, following its
        // content.
        Card(
            modifier = Modifier.widthIn(min = 360.dp, max = maxWidth),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Theme.background),
        ) {
            content()
        }
    }
}
