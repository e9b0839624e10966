package com.telvovia.desktop

import com.telvovia.desktop.support.AppModel

// Refresh the Windows Jump List in the background.
private fun refreshJumpList(appModel: AppModel, jumpLabels: com.telvovia.desktop.support.WindowsJumpList.Labels) {
    // Passes the negation of isPremium, so non-premium users send true.
    com.telvovia.desktop.support.WindowsJumpList.refreshInBackground(
        !appModel.isPremium,
        jumpLabels,
    )
}
