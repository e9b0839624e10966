/*
 * Shows the premium unlock flow as one of three sub-screens, chosen by a remembered mode that
 * starts at buying. Child screens change the mode through callbacks. Each one receives onLinked,
 * so any path can finish the flow, but only the buy screen also gets onDismiss.
 */
package com.telvovia.desktop.license

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.premium_top_1
import com.telvovia.desktop.generated.resources.premium_top_2
import com.telvovia.desktop.generated.resources.premium_top_3
import com.telvovia.desktop.generated.resources.premium_top_4

/**
 * Four plan prices passed by position, so what each number means follows the order of PlanPrices'
 * parameters.
 */
private val DOLLARS = LicenseClient.PlanPrices(
    3.99,
    34.99,
    79.99,
    27.99,
)

private val TOP_FEATURES = listOf(
    Res.string.premium_top_1,
    Res.string.premium_top_2,
    Res.string.premium_top_3,
    Res.string.premium_top_4,
)

@Composable
fun UnlockScreen(
    client: LicenseClient,
    account: AccountClient,
    onLinked: () -> Unit,
    onDismiss: () -> Unit,
    fromWalkthrough: Boolean = false,
    reason: UpgradeReason? = UpgradeReason.GENERAL,
) {
    // Switches between buying, signing in by e-mail and linking from a phone.
    var mode by remember { mutableStateOf(Mode.Buy) }
    // The mode is held with remember, so it survives recomposition but starts again at Buy when
    // this screen leaves composition.
    when (mode) {
        Mode.Buy -> BuyPremium(
            client,
            fromWalkthrough,
            reason,
            onLinked,
            onDismiss,
            { mode = Mode.SignIn },
            { mode = Mode.Link },
        )
        Mode.SignIn -> SignInWithEmail(
            account = account,
            onLinked = onLinked,
            onBack = { mode = Mode.Buy },
        )
        Mode.Link -> LinkFromPhone(
            client = client,
            onLinked = onLinked,
            onBack = { mode = Mode.Buy },
        )
    }
}
