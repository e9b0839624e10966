package com.telvovia.desktop

import com.telvovia.desktop.license.AccountClient
import com.telvovia.domain.Goal

/** Sends the trial-ending notice with the goal's name, if there is a goal. */
internal suspend fun notifyTrialEnding(
    account: AccountClient,
    goal: Goal?,
    amount: String,
) = account.sendTrialEnding(goal?.name, amount)
