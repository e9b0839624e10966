/*
 * Computes entitlement by passing the license check and a refreshed account state to
 * combinedEntitlement, with the license checked first.
 */
package com.telvovia.desktop

import com.telvovia.desktop.license.AccountClient
import com.telvovia.desktop.license.LicenseClient
import com.telvovia.desktop.license.combinedEntitlement

internal suspend fun checkCombinedEntitlement(
    license: LicenseClient,
    account: AccountClient,
): Boolean? = combinedEntitlement(license.checkEntitlement(), account.refresh())
