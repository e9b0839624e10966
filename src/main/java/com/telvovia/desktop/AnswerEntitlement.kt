/*
 * Gives the same answer as checkCombinedEntitlement: a license check, then an account refresh,
 * combined into a single Boolean.
 */
package com.telvovia.desktop

import com.telvovia.desktop.license.AccountClient
import com.telvovia.desktop.license.LicenseClient
import com.telvovia.desktop.license.combinedEntitlement

internal suspend fun answerEntitlement(
    license: LicenseClient,
    account: AccountClient,
): Boolean? = combinedEntitlement(license.checkEntitlement(), account.refresh())
