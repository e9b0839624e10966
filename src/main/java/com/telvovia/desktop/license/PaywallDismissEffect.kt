package com.telvovia.desktop.license

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult
import com.telvovia.desktop.support.Stats
import com.telvovia.domain.UsageStats

/** Records a paywall dismissal, with how long it was shown and whether it was scrolled,
 *  when the paywall leaves composition. */
public class PaywallDismissEffect(private val shownAt: Long, private val scroll: ScrollState) :
        DisposableEffectResult {
    /**
     * shownAt must be in System.currentTimeMillis units. "scrolled" reflects the position at
     * dispose, so scrolling back to the top counts as not scrolled.
     */
    override fun dispose() {
        // Skipped for paying users; the paid flag is read at dispose time.
        if (!Stats.paid) Stats.record("paywall_dismissed", mapOf(
                "ms_bucket" to UsageStats.msBucket(System.currentTimeMillis() - shownAt),
                "scrolled" to (scroll.value > 0).toString(),
        ))
    }
}
