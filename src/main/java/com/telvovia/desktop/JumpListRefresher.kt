/*
 * Passes the inverse of isPremium, plus the given labels, to the jump list refresh.
 */
package com.telvovia.desktop

import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.WindowsJumpList

// Refreshes the Windows jump list; the first flag tells whether the user is on the free plan.
internal fun refreshJumpList(appModel: AppModel, jumpLabels: WindowsJumpList.Labels) {
    // For example, a premium model passes false.
    WindowsJumpList.refreshInBackground(!appModel.isPremium, jumpLabels)
}
