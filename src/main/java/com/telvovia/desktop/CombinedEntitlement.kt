package com.telvovia.desktop

import com.telvovia.desktop.license.AccountClient
import com.telvovia.desktop.license.LicenseClient
import com.telvovia.desktop.license.combinedEntitlement

/**
 * Combines the license entitlement and the account entitlement into one answer. The local
 * trial is not included here; call sites that need it union it in separately
 * (`trialStore.union(...)`).
 */
internal suspend fun loadCombinedEntitlement(license: LicenseClient, account: AccountClient): Boolean? =
    combinedEntitlement(license.checkEntitlement(), account.refresh())
