/*
 * Renders an offer letter as one centered column: each paragraph string goes through LetterText in
 * the order given, and a row pairing a localized cheers line with an avatar comes last.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.offer_cheers
import org.jetbrains.compose.resources.stringResource

/** The offer letter, its paragraphs, then a cheers line + avatar. */
@Composable
fun Letter(vararg paragraphs: String) {
    // spacedBy(12.dp) puts 12dp between neighbours, so two paragraphs plus the cheers row give two
    // 12dp gaps.
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With no paragraphs nothing is drawn here and only the cheers row remains.
        for (p in paragraphs) LetterText(p)
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Text comes from string resources, so it follows the current locale.
            Text(
                stringResource(Res.string.offer_cheers),
                color = Theme.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Sits 10dp right of the cheers text, vertically centered against it.
            Avatar(72.dp)
        }
    }
}
