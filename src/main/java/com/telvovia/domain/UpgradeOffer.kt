/*
 * Decides which purchase rows and which pay-now discount label the upgrade screen shows, based on
 * first-time flow and offer state.
 */
package com.telvovia.domain

/** What the upgrade screen shows. */
object UpgradeOffer {
    /**
     * raw holds each label's string form.
     */
    enum class PayNowLabel(val raw: String) { SAVE_25("save25"), SAVE_20("save20") }

    /**
     * Which purchase rows to show: the card trial row only while the trial is
     * unused, lifetime and monthly always, and the pay-now label.
     */
    data class Rows(
        val payNowLabel: PayNowLabel,
        val cardTrial: Boolean,
        val lifetime: Boolean,
        val monthly: Boolean,
    )

    fun rows(
        inFirstTimeFlow: Boolean,
        firstYearOfferAvailable: Boolean,
        firstYearOfferEnded: Boolean,
        cardTrialUsed: Boolean,
    ): Rows {
        /**
         * SAVE_25 is chosen only when all three hold: first-time flow, offer available, and offer
         * not ended; if any fails, the label falls back to SAVE_20.
         */
        val save25 = inFirstTimeFlow && firstYearOfferAvailable && !firstYearOfferEnded
        return Rows(
            payNowLabel = if (save25) PayNowLabel.SAVE_25 else PayNowLabel.SAVE_20,
            cardTrial = !cardTrialUsed,
            lifetime = true,
            monthly = true,
        )
    }
}
