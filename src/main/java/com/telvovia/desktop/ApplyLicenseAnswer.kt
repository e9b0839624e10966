package com.telvovia.desktop

import com.telvovia.desktop.license.AccountClient
import com.telvovia.desktop.license.LicenseClient
import com.telvovia.desktop.license.combinedEntitlement
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.PremiumTestOverride

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Asks both the license entitlement and the account for the premium answer and applies the
 * combination to the model.
 *
 * The lookup runs on the IO dispatcher; applying the answer happens back in the caller's context.
 */
internal suspend fun checkLicenseAndApply(
    appModel: AppModel,
    license: LicenseClient,
    account: AccountClient,
) {
    // Both lookups run on the IO dispatcher even when the test override is on. Only the apply step
    // below is skipped, and it runs back in the caller's context.
    val canUsePremium =
        withContext(Dispatchers.IO) { combinedEntitlement(license.checkEntitlement(), account.refresh()) }
    // The premium test override, when on, takes precedence over the looked-up answer.
    if (!PremiumTestOverride.isOn()) appModel.applyLicenseAnswer(canUsePremium)
}
