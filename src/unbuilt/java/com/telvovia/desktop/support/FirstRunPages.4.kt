/*
 * Builds the first-run page for getting the app onto the user's other devices: a serif title, the
 * device art, then the shared install-link fields bound to the model's device state. Both the
 * fields and their button call the caller's onSend.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.fr_devices_title
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun DevicesPage(model: FirstRunModel, onSend: () -> Unit) {
    // Uses the same "setup" source tag that InstallLinkFields receives below, so both calls name
    // this page the same way.
    InstallLinkShownEffect("setup")
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(pt(32f)))
        Text(
            accentedAppName(stringResource(Res.string.fr_devices_title)),
            color = Theme.ink,
            fontSize = ptSp(32f),
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
            textAlign = TextAlign.Center,
            lineHeight = ptSp(36.8f), // 1.15
        )
        Spacer(Modifier.height(pt(16f)))
        DevicesArt(22.dp)
        Spacer(Modifier.height(pt(11f)))
        // The fixed 440-unit width makes the fields narrower than the full-width outer column, and
        // Alignment.Start left-aligns them, which matches centered = false.
        Column(Modifier.width(pt(440f)), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The trailing lambda draws the action button from the label and enabled flag that the
            // fields pass in. The button calls onSend directly.
            InstallLinkFields(
                model.devices,
                onSend,
                centered = false,
                source = "setup",
            ) { label, enabled ->
                FrButton(label, onClick = onSend, enabled = enabled, style = FrBtnStyle.Primary, full = true)
            }
        }
    }
}
