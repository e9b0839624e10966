/*
 * Compose pieces for the upgrade screen: an amber button that turns on alerts, a hint shown
 * beneath it, and a general accent-colored upgrade button. Both buttons give their click handler
 * to trackedClickable together with "upgrade" and a button id, so each click is reported under
 * that pair. The hint reads the shared TrialAlertsHint.show flag and DesktopOs.current on each
 * composition and emits nothing while the flag is off, so callers can place it under AlertsButton
 * unconditionally.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.fr_alerts_denied_hint_linux
import com.telvovia.desktop.generated.resources.fr_alerts_denied_hint_mac
import com.telvovia.desktop.generated.resources.fr_alerts_denied_hint_windows
import com.telvovia.desktop.generated.resources.offer_alerts_button
import com.telvovia.desktop.support.DesktopOs
import com.telvovia.desktop.support.hintBrown
import com.telvovia.desktop.support.trackedClickable
import org.jetbrains.compose.resources.stringResource

/**
 * Uses fixed colors rather than Theme, with a fixed id "turn_on_alerts" and no value.
 */
@Composable
fun AlertsButton(onClick: () -> Unit) {
    // clip comes before background so the fill takes the 14dp rounded shape; reversing them would
    // paint square corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 52.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFFE3A82B))
            .trackedClickable(
                "upgrade",
                "turn_on_alerts",
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(Res.string.offer_alerts_button),
            modifier = Modifier.padding(8.dp),
            color = Color(0xFF14211A),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Short, OS-specific hint under the alerts button, shown only while [TrialAlertsHint.show] is set.
 */
@Composable
fun AlertsDeniedHint() {
    if (!TrialAlertsHint.show) return
    // This when has no else, so it compiles only while these three branches cover every DesktopOs
    // value; adding a value requires a matching hint string here.
    val textRes = when (DesktopOs.current) {
        DesktopOs.MAC -> Res.string.fr_alerts_denied_hint_mac
        DesktopOs.WINDOWS -> Res.string.fr_alerts_denied_hint_windows
        DesktopOs.LINUX -> Res.string.fr_alerts_denied_hint_linux
    }
    Text(
        text = stringResource(textRes),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 0.dp),
        color = hintBrown,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}

/**
 * value defaults to null and goes to trackedClickable unchanged, next to the caller's id.
 */
@Composable
fun UpgradeButton(text: String, id: String, value: String? = null, onClick: () -> Unit) {
    // padding comes after background and trackedClickable, so the 16dp/10dp inset is both colored
    // and clickable.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 48.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Theme.accent)
            .trackedClickable(
                "upgrade", id, value = value,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text = text, color = Theme.onAccent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center) }
}
