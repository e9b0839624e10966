/*
 * Computes the license answer from the trial store, license and account clients on the IO
 * dispatcher, then hands it to the app model unless the premium test override is on.
 */
package com.telvovia.desktop

import com.telvovia.desktop.license.AccountClient
import com.telvovia.desktop.license.LicenseClient
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.PremiumTestOverride
import com.telvovia.desktop.support.TrialStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The license read, computed off the UI thread. */
internal suspend fun checkLicense(
    appModel: AppModel,
    trialStore: TrialStore,
    license: LicenseClient,
    account: AccountClient,
) {
    // The IO work always runs, even when the override later discards its answer.
    val answer = withContext(Dispatchers.IO) {
        entitlementAnswer(trialStore, license, account)
    }
    // Skipped under the premium test override.
    if (PremiumTestOverride.isOn()) return
    appModel.applyLicenseAnswer(answer)
}
