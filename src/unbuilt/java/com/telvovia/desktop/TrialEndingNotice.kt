package com.telvovia.desktop

import com.telvovia.desktop.license.AccountClient
import com.telvovia.domain.Goal

/**
 * Sends the trial-ending notice with the goal's name (if there is a goal) and the amount.
 */
internal suspend fun sendTrialEndingNotice(account: AccountClient, goal: Goal?, amount: String) {
    // A null goal passes a null name; the amount is always sent.
    account.sendTrialEnding(goal?.name, amount)
}
