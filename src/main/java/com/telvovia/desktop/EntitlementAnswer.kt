package com.telvovia.desktop

import com.telvovia.desktop.license.AccountClient
import com.telvovia.desktop.license.LicenseClient
import com.telvovia.desktop.license.combinedEntitlement
import com.telvovia.desktop.support.TrialStore

/**
 * The entitlement answer: the license check combined with a fresh account refresh, joined with
 * the trial state.
 */
suspend fun entitlementAnswer(
    trialStore: TrialStore,
    license: LicenseClient,
    account: AccountClient,
): Boolean? = trialStore.union(combinedEntitlement(license.checkEntitlement(), account.refresh()))
