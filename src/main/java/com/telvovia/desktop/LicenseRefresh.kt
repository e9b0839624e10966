package com.telvovia.desktop

import com.telvovia.desktop.license.AccountClient
import com.telvovia.desktop.license.LicenseClient
import com.telvovia.desktop.license.combinedEntitlement
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.PremiumTestOverride
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Combines the license entitlement answer with the account entitlement answer on the
 * IO dispatcher and applies it, unless the Premium test override is on.
 */
suspend fun refreshLicense(appModel: AppModel, license: LicenseClient, account: AccountClient) {
    // Both checks run on the IO dispatcher; the answer is applied back on the caller's context.
    val answer = withContext(Dispatchers.IO) {
        combinedEntitlement(license.checkEntitlement(), account.refresh())
    }
    // With the override on, the answer is still computed but then dropped.
    if (!PremiumTestOverride.isOn()) appModel.applyLicenseAnswer(answer)
}
