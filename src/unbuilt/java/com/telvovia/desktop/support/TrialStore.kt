package com.telvovia.desktop.support

import com.telvovia.domain.PremiumTrial
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.time.Instant
import java.util.Properties
import kotlin.collections.mapOf
import kotlin.text.toLongOrNull

/**
 * File-backed store for the reverse trial.
 *
 * The trial status is combined with a server answer as a **union** ([union]): active whenever
 * *either* this device says so or the server does.
 *
 * It also tracks whether the offer has been shown ([offerShown]) and whether the "trial ended"
 * popup has been shown ([markEndingPopupShown]), so the ending notice is honoured exactly once.
 */
class TrialStore(directory: File) {

    private val file = File(directory, "trial.properties")

    private fun read(): Properties = Properties().apply {
        // A missing or unreadable file yields empty properties, so every key reads as absent and
        // the trial looks as if it was never started.
        runCatching { if (file.exists()) file.inputStream().use(::load) }
    }

    private fun write(props: Properties) {
        runCatching {
            file.parentFile?.mkdirs()
            // Write failures are swallowed, so a flag that fails to save stays unset and its
            // action repeats on the next call.
            file.outputStream().use { props.store(it, null) }
        }
    }

    /** The locally-recorded trial, or null if it was never started here. */
    fun getTrial(): PremiumTrial? = read().getProperty(STARTED)?.toLongOrNull()
        ?.let { PremiumTrial(Instant.ofEpochMilli(it)) }

    /** Local view only: is the locally-recorded trial active at [now]? */
    fun isActive(now: Instant = Instant.now()): Boolean = getTrial()?.isActive(now) ?: false

    /**
     * Record the start of the trial on the first run. Idempotent – an existing start is never
     * overwritten, so the trial cannot be restarted by re-running the app.
     */
    fun startIfNeeded(now: Instant = Instant.now()) {
        if (getTrial() != null) return
        // Re-reading before writing keeps the other keys, since store rewrites the whole file.
        write(read().apply { setProperty(STARTED, now.toEpochMilli().toString()) })
        Stats.record("reverse_trial_started")
    }

    /**
     * Does the trial-just-ended popup need to be shown? True only once the locally-recorded
     * trial has lapsed and the popup has not been shown before. [markEndingPopupShown] sets the
     * flag so the notice shows exactly once.
     */
    fun shouldShowEndingPopup(now: Instant = Instant.now()): Boolean =
        getTrial() != null && !isActive(now) && read().getProperty(ENDING_SHOWN) != "true"

    /**
     * Once the trial has lapsed (and not already been reported), report the end of the trial to
     * stats, together with whether the user converted.
     *
     * Idempotent: [END_REPORTED] is set so the end is counted exactly once.
     */
    fun reportEndedIfNeeded(converted: Boolean, now: Instant = Instant.now()) {
        if (getTrial() == null || isActive(now) || read().getProperty(END_REPORTED) == "true") return
        // The flag is saved before the stat is recorded, so a crash between the two loses one
        // report rather than counting it twice.
        write(read().apply { setProperty(END_REPORTED, "true") })
        Stats.record("reverse_trial_ended", mapOf("converted" to "$converted"))
    }

    /** Record that the trial-just-ended popup has been shown, so it is not shown again. */
    fun markEndingPopupShown() {
        write(read().apply { setProperty(ENDING_SHOWN, "true") })
    }

    /** Whether the offer has already been shown. */
    var offerShown: Boolean
        get() = read().getProperty(OFFER_SHOWN) == "true"
        set(value) {
            // On read, only the exact string "true" counts as shown.
            write(read().apply { setProperty(OFFER_SHOWN, value.toString()) })
        }

    /**
     * Combine the local trial status with the backend's verdict: the trial is available if
     * EITHER says so. Returns the backend value unchanged unless the local trial is active,
     * in which case it forces `true`.
     */
    fun union(serverAnswer: Boolean?): Boolean? = if (isActive()) true else serverAnswer

    /**
     * These keys are the on-disk format; renaming one makes existing files read as if that value
     * was never set.
     */
    private companion object {
        const val STARTED = "started-at-millis"
        const val ENDING_SHOWN = "ending-shown"
        const val END_REPORTED = "stats-end-reported"
        const val OFFER_SHOWN = "offer-shown"
    }
}
