/*
 * Renders the checkout waiting screen from two caller-supplied inputs, a LoadPhase and a reload
 * callback, and keeps no state of its own apart from the scroll position. The reload button is
 * composed only while phase is RELOAD_OFFERED, and a tap on it is routed through trackedClickable
 * to onReload. dotsPhase is handed to BouncingDots unchanged.
 */
package com.telvovia.desktop.checkout

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.support.trackedClickable
import org.jetbrains.compose.resources.stringResource

// Checkout loading screen: a scrollable column with an icon, title, bouncing dots and,
// once offered, a reload button.
@Composable
fun CheckoutLoadingScreen(
    phase: LoadPhase,
    onReload: () -> Unit,
    dotsPhase: Float? = null,
) {
    // verticalScroll comes before padding, so the 32dp padding sits inside the scrolled content.
    // Arrangement.Center centers the children while they fit the window; in a short window the
    // column scrolls instead of clipping.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.background)
            .verticalScroll(rememberScrollState())
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The shadow is applied before the clip, so it is drawn around the 20dp rounded shape
        // rather than clipped away. A null contentDescription marks the icon as decorative.
        Image(
            painter = painterResource("icon-window.png"),
            contentDescription = null,
            modifier = Modifier
                .size(88.dp)
                .shadow(8.dp, RoundedCornerShape(20.dp))
                .clip(RoundedCornerShape(20.dp)),
        )
        Spacer(Modifier.height(20.dp))
        Text(
            text = stringResource(Res.string.checkout_loading_title),
            style = titleStyle
        )
        Spacer(Modifier.height(22.dp))
        BouncingDots(dotsPhase)
        // Fixed reserve: the block below the dots appears when the reload is offered without
        // moving anything above it.
        Spacer(Modifier.height(22.dp))
        // This 52dp minimum height equals the button's minimum height, so showing the button
        // leaves the column's height, and therefore the centered content, unchanged.
        Box(Modifier.defaultMinSize(minHeight = 52.dp), contentAlignment = Alignment.Center) {
            if (phase == LoadPhase.RELOAD_OFFERED) {
                // Clip comes before background, so the fill follows the 14dp corners. The click
                // modifier is placed before the padding, so the whole padded area is the tap
                // target.
                Box(
                    modifier = Modifier
                        .defaultMinSize(minWidth = 224.dp, minHeight = 52.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Theme.accent)
                        .trackedClickable("checkout", "reload_checkout", role = Role.Button, onClick = onReload)
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Center alignment keeps the label centered if it wraps within the 224dp
                    // minimum width.
                    Text(
                        text = stringResource(Res.string.checkout_reload),
                        color = Theme.onAccent,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
