/*
 * The sync page's picture of the devices that can share one ledger.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.welcome_icon
import org.jetbrains.compose.resources.painterResource

/** Devices circling the app icon, 250 units high, every size scaled by [LocalWideUnit]. */
@Composable
fun SyncDevicesPicture() {
    val unit = LocalWideUnit.current
    DevicesOrbit(
        Modifier.fillMaxWidth().height((250f * unit).dp),
        unit = unit,
        iconSize = (74f * unit).dp,
        icon = painterResource(Res.drawable.welcome_icon),
        still = false,
        ringColor = Theme.accent.copy(alpha = 0.22f),
        fadeColor = Theme.background,
    )
}
