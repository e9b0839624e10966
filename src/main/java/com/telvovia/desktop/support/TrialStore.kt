/*
 * Keeps a trial start instant and several yes/no flags in a properties file inside the given
 * directory, so they survive restarts. Nothing is cached in memory: every getter reads the whole
 * file again, and every setter reads it, changes one key and writes all of it back, so other keys
 * are kept. The stored epoch-millisecond start becomes a PremiumTrial, which decides whether the
 * trial is active and when its ending notice is due. The one-time methods pair such a check with a
 * stored flag, so each event happens only once.
 */
package com.telvovia.desktop.support

import com.telvovia.domain.PremiumTrial
import com.telvovia.domain.UserCalendar
import java.io.File
import java.time.Instant
import java.util.Properties

/**
 * Where the trial's start date and related flags are kept, on this machine,
 * between runs. A start date already set here is never replaced.
 */
class TrialStore(directory: File) {

    private val file = File(directory, "trial.properties")

    private fun read(): Properties = Properties().also {
        // If the file is missing or cannot be read, the result is empty Properties, so every flag
        // reads false and getTrial returns null.
        runCatching { if (file.exists()) file.inputStream().use(it::load) }
    }

    private fun write(properties: Properties) {
        // Write errors are swallowed, and in that case the change is simply not saved.
        runCatching {
            // Creates the directory before the first write if it does not exist yet.
            file.parentFile?.mkdirs()
            file.outputStream().use { properties.store(it, null) }
        }
    }

    /**
     * A missing or non-numeric value means there is no trial. A value such as "1000" becomes the
     * instant 1000 ms after the epoch.
     */
    fun getTrial(): PremiumTrial? =
        read().getProperty("started-at-millis")?.toLongOrNull()
            ?.let { PremiumTrial(Instant.ofEpochMilli(it)) }

    /**
     * Having no trial at all counts as not active.
     */
    fun isActive(now: Instant = Instant.now()): Boolean = getTrial()?.isActive(now) ?: false

    /** Starts the trial, once. A second call changes nothing. */
    fun startIfNeeded(now: Instant = Instant.now()) {
        // This guard makes sure a start that is already stored is never overwritten.
        if (getTrial() != null) return
        write(read().apply { setProperty("started-at-millis", now.toEpochMilli().toString()) })
        Stats.record("trial_started")
    }

    fun shouldShowEndingPopup(
        now: Instant = Instant.now(),
        calendar: UserCalendar,
    ): Boolean {
        val trial = getTrial()
        // Because of !isBefore, the notice is due from the notice instant itself onward.
        val due = trial != null && !now.isBefore(trial.endNoticeAt(calendar))
        // After markEndingPopupShown has stored the flag, this returns false for good.
        return due && read().getProperty(ENDING_SHOWN) != "true"
    }

    /**
     * Reports the end of the trial once — the first time it is seen to have
     * run out. `converted` is recorded with the event.
     */
    fun reportEndedIfNeeded(converted: Boolean, now: Instant = Instant.now()) {
        // Nothing is recorded, and the flag is left as it is, until a trial exists and has stopped
        // being active.
        if (getTrial() == null || isActive(now)) return
        val properties = read()
        if (properties.getProperty(END_REPORTED) == "true") return
        // The flag is saved before the event is recorded, so a later call returns at the check
        // above.
        properties.setProperty(END_REPORTED, "true")
        write(properties)
        Stats.record("trial_ended", mapOf("converted" to converted.toString()))
    }

    fun markEndingPopupShown() {
        write(read().apply { setProperty(ENDING_SHOWN, "true") })
    }

    /** Whether the offer has already been shown. */
    var offerShown: Boolean
        get() = read().getProperty(OFFER_SHOWN) == "true"
        set(value) = write(read().apply { setProperty(OFFER_SHOWN, value.toString()) })

    /** Whether the first-time flow has ended. */
    var firstTimeFlowEnded: Boolean
        get() = read().getProperty(FIRST_FLOW_ENDED) == "true"
        set(value) = write(read().apply { setProperty(FIRST_FLOW_ENDED, value.toString()) })

    /** Whether the card trial has already been used. */
    var cardTrialUsed: Boolean
        get() = read().getProperty(CARD_TRIAL_USED) == "true"
        set(value) = write(read().apply { setProperty(CARD_TRIAL_USED, value.toString()) })

    /** Whether trial alerts are switched on. */
    var trialAlertsOn: Boolean
        get() = read().getProperty(ALERTS_ON) == "true"
        set(value) = write(read().apply { setProperty(ALERTS_ON, value.toString()) })

    /** Whether the trial alert has been sent. */
    var trialAlertSent: Boolean
        get() = read().getProperty(ALERT_SENT) == "true"
        set(value) = write(read().apply { setProperty(ALERT_SENT, value.toString()) })

    /**
     * The local answer and the server's answer, unioned to `true`: while the
     * local trial is active it is true whatever the server says.
     */
    fun union(serverAnswer: Boolean?): Boolean? = if (isActive()) true else serverAnswer

    /**
     * These are the key names in the properties file, and every value is stored as text.
     */
    private companion object {
        const val STARTED = "started-at-millis"
        const val ENDING_SHOWN = "ending-shown"
        const val END_REPORTED = "stats-end-reported"
        const val OFFER_SHOWN = "offer-shown"
        const val FIRST_FLOW_ENDED = "first-time-flow-ended"
        const val CARD_TRIAL_USED = "card-trial-used"
        const val ALERTS_ON = "trial-alerts-on"
        const val ALERT_SENT = "trial-alert-sent"
    }
}
