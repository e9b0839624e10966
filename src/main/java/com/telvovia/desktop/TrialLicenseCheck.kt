package com.telvovia.desktop

import com.telvovia.desktop.license.AccountClient
import com.telvovia.desktop.license.LicenseClient
import com.telvovia.desktop.license.combinedEntitlement
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.PremiumTestOverride
import com.telvovia.desktop.support.TrialStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Refreshes the license answer from the server on the IO dispatcher, unions it with the trial
 * store, and applies the result to the app model. Skipped while the premium-test override is on.
 */
internal suspend fun checkTrialLicense(
    appModel: AppModel,
    trialStore: TrialStore,
    license: LicenseClient,
    account: AccountClient,
) {
    // Both network calls and the trial-store union run on the IO dispatcher; only applying the
    // answer runs back on the caller's context.
    val answer = withContext(Dispatchers.IO) {
        trialStore.union(combinedEntitlement(license.checkEntitlement(), account.refresh()))
    }
    // While the override is on, the answer is still fetched but never applied to the model.
    if (!PremiumTestOverride.isOn()) appModel.applyLicenseAnswer(answer)
}
