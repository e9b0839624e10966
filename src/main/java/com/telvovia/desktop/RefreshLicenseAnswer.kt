package com.telvovia.desktop

import com.telvovia.desktop.license.AccountClient
import com.telvovia.desktop.license.LicenseClient
import com.telvovia.desktop.license.combinedEntitlement
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.PremiumTestOverride
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Re-checks the license service and applies the answer, skipping while the Premium test override drives the mode. */
suspend fun refreshLicenseAnswer(
    appModel: AppModel,
    license: LicenseClient,
    account: AccountClient,
) {
    val answer =
        withContext(Dispatchers.IO) {
            combinedEntitlement(
                license.checkEntitlement(),
                account.refresh(),
            )
        }
    // The override is checked after the reads finish, so turning it on during them still stops the
    // answer from being applied.
    if (!PremiumTestOverride.isOn()) appModel.applyLicenseAnswer(answer)
}
