/*
 * Shows the waiting screen while checkout runs in the browser, and holds no state of its own. Both
 * actions are callbacks, so the caller decides what reopening or going back does.
 */
package com.telvovia.desktop.checkout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Spacer
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.checkout_browser_line
import com.telvovia.desktop.generated.resources.checkout_open_again
import com.telvovia.desktop.generated.resources.premium_back_to_plans
import org.jetbrains.compose.resources.stringResource

// Shown while checkout runs in the browser: a status line, a spinner, and links
// to reopen the checkout or go back to the plans.
@Composable
fun CheckoutBrowserScreen(onReopen: () -> Unit, onBack: () -> Unit) {
    // The background is applied before scrolling and padding, so it fills the whole window while
    // the 32 dp padding sits inside the scrolled content. Scrolling keeps the links reachable in
    // short windows.
    Column(
        Modifier
            .fillMaxSize()
            .background(Theme.background)
            .verticalScroll(rememberScrollState())
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 440 dp cap keeps the status line from stretching across wide windows.
        BalancedText(
            stringResource(Res.string.checkout_browser_line),
            bodyStyle.copy(fontSize = 18.sp, lineHeight = 26.sp),
            Modifier.widthIn(max = 440.dp),
        )
        Spacer(Modifier.height(18.dp))
        // No progress value is passed, so the indicator spins indefinitely until the caller
        // replaces this screen.
        CircularProgressIndicator(
            modifier = Modifier.size(30.dp),
            color = Theme.accent,
            strokeWidth = 3.dp,
        )
        Spacer(Modifier.height(10.dp))
        // Reopening is the primary action, drawn at 16 sp semibold. The back link keeps
        // TextLinkRow's default size and weight.
        TextLinkRow(
            stringResource(Res.string.checkout_open_again),
            "checkout", "reopen_checkout", onReopen,
            fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
        )
        TextLinkRow(stringResource(Res.string.premium_back_to_plans), "checkout", "back_to_plans", onBack)
    }
}
