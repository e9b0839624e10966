package com.telvovia.desktop

import com.telvovia.desktop.license.AccountClient

/** Links the terms if needed, then claims what is pending. */
internal suspend fun attachAccount(account: AccountClient): AccountClient.AttachResult? {
    // Finishes before claimPending starts, so the claim always follows the terms step.
    account.linkTermsIfNeeded()
    return account.claimPending()
}
