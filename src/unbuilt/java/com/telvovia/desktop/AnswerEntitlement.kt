package com.telvovia.desktop

import com.telvovia.desktop.license.AccountClient
import com.telvovia.desktop.license.LicenseClient
import com.telvovia.desktop.license.combinedEntitlement

/**
 * Combined license and account entitlement, used to decide the answer. The local trial is not
 * included here.
 */
internal suspend fun loadAnswerEntitlement(license: LicenseClient, account: AccountClient): Boolean =
    combinedEntitlement(license.checkEntitlement(), account.refresh())
