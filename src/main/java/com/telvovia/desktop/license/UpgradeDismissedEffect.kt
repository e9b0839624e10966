/*
 * Implements a Compose disposable effect result whose dispose sends one stats event when the
 * upgrade sheet leaves composition, and skips users who have paid.
 */
package com.telvovia.desktop.license

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult
import com.telvovia.desktop.support.Stats
import com.telvovia.domain.UsageStats

/**
 * The upgrade sheet's dismiss tracking: on dispose, records `upgrade_dismissed` for users who haven't paid,
 * with how long the sheet was open and whether it was scrolled.
 */
internal class UpgradeDismissedEffect(
    val shownAt: Long,
    val scroll: ScrollState,
) : DisposableEffectResult {
    override fun dispose() {
        if (!Stats.paid)
            // Elapsed time is sent as a UsageStats.msBucket value rather than raw milliseconds.
            // scrolled is the string "true" for any offset above zero, otherwise "false".
            Stats.record(
                "upgrade_dismissed",
                mapOf(
                    "ms_bucket" to UsageStats.msBucket(System.currentTimeMillis() - shownAt),
                    "scrolled" to (scroll.value > 0).toString(),
                ),
            )
    }
}
