package com.telvovia.desktop

import com.telvovia.desktop.license.AccountClient
import com.telvovia.desktop.license.LicenseClient
import com.telvovia.desktop.license.combinedEntitlement

/**
 * The combined license answer from the license check and the account refresh.
 * Both are called directly, so the caller runs this on Dispatchers.IO.
 */
suspend fun fetchLicenseAnswer(
    license: LicenseClient,
    account: AccountClient,
): Boolean? = combinedEntitlement(license.checkEntitlement(), account.refresh())
