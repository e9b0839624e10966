/*
 * Describes, validates and condenses the analytics events that the app records. The `events` table
 * maps each event name to its allowed properties, each written as a small shape string, and
 * `isValid` checks an outgoing property map against it through `matches`. Helper functions turn
 * raw durations, day counts, prices, tier names and upgrade ids into the exact tokens those shapes
 * accept. `crashContext` and `scrubTrace` reduce crash details to short token-like strings.
 * `isExpired`, `startsNewSession` and `outcome` decide whether a queued event is kept, grouped
 * into a session, retried or dropped.
 */
package com.telvovia.domain

import java.time.Duration
import java.time.Instant

object UsageStats {
    /**
     * Equals 1800 seconds; `startsNewSession` starts a new session once a gap reaches this value.
     */
    const val SESSION_IDLE_SECONDS: Long = 30 * 60
    const val MAX_BATCH = 20
    const val MAX_BATCH_BYTES = 7000
    /**
     * `isExpired` multiplies this by 86,400, giving a limit of 604,800 seconds.
     */
    const val MAX_EVENT_AGE_DAYS = 7L
    /**
     * `isValid` accepts this key beyond an event's own spec, but only on events listed in
     * `FIRST_TIME_EVENTS`, and its value must be one of `INSTALL_SOURCES`.
     */
    const val INSTALL_SOURCE_KEY = "install_source"
    /**
     * `isValid` accepts this key on every known event, as long as its value fits the "str" shape
     * of 1 to 64 characters.
     */
    const val GLOBAL_LANGUAGE_KEY = "app_language"

    /**
     * Membership here is the only thing that lets `isValid` accept an `install_source` prop on an
     * event that does not declare it.
     */
    val FIRST_TIME_EVENTS = setOf(
        "first_launch", "onboarding_completed", "first_diff_entered", "first_diff_logged"
    )

    // key -> value shape. "int:lo-hi", "enum:a|b|c", "bool", "str"; trailing "?" = optional.
    private const val INSTALL_SOURCES =
        "enum:app_store|testflight|google_play|microsoft_store|mac_app_store|snap_store|flatpak|appimage|direct|debug"
    /**
     * These values are the outputs of `upgradeSourceName`, so a mapped id always passes this enum.
     */
    private const val SOURCES = "enum:tour_last_screen|tapped_locked_feature|settings_get_pro|diff_count_prompt|milestone_push|trial_ending|existing_offer|offer_replay"
    /**
     * These values are exactly the buckets that `msBucket` returns.
     */
    private const val MS = "enum:<5s|5-15s|15-60s|1-5m|>5m"
    private const val OFFER_PAGES = "enum:offer_last_page|offer_breakdown|trial_card|day3_ending|tapped_feature|milestone"
    private const val OFFER_OPTIONS = "enum:annual_25|annual_20|annual_trial|lifetime|monthly"
    private const val OFFER_BUTTONS = "enum:save_top|save_bottom|buy|maybe_later|got_it|no_thanks|turn_on_alerts|terms_of_service|privacy_policy"
    // Enum sets for the checkout window + email-capture funnel. `checkout` adds
    // the same `page`/`option` context to every event as the offer funnel.
    private const val OFFER_ACTIONS = "enum:save_top|save_bottom|buy|maybe_later|got_it|no_thanks|turn_on_alerts"
    private const val CHECKOUT_REASONS = "enum:not_available|would_not_start|page_failed|load_timeout"
    private const val CHECKOUT_SCREENS = "enum:thank_you|sure_neither|sure_email|sure_review"
    private const val CHECKOUT_KINDS = "enum:neither|email_only|review_only"
    private const val CHECKOUT_DONE = "enum:none|review|email|both"
    private const val CHECKOUT_HOW = "enum:close|maybe_later|completed"
    private const val CHECKOUT_RESULT = "enum:sent|not_sent"
    /**
     * Every checkout event gets `page` and `option` as required props. Because `+` keeps the
     * right-hand entry, an extra pair with the same key would replace the base shape.
     */
    private fun checkout(vararg extra: Pair<String, String>): Map<String, String> =
        mapOf("page" to OFFER_PAGES, "option" to OFFER_OPTIONS) + extra

    /**
     * `isValid` rejects any event name that is not a key here. An empty map means the event may
     * carry no props except the global language key, and `install_source` on first-time events.
     */
    private val events: Map<String, Map<String, String>> = mapOf(
        "first_launch" to mapOf(
            "install_channel" to "enum:store|direct?",
            "install_source" to "$INSTALL_SOURCES?",
            "installer" to "enum:dmg|exe|msi?",
        ),
        "onboarding_step_viewed" to mapOf("step" to "int:1-11", "step_name" to "str?"),
        "onboarding_left_app" to mapOf("step" to "int:1-11", "step_name" to "str?", "secs" to "int:0-86400?"),
        "install_link_flow" to mapOf("action" to "enum:shown|email_focus|continued", "source" to "enum:setup|settings"),
        "button_tapped" to mapOf("button" to "str", "area" to "str?"),
        "onboarding_completed" to mapOf("ms_bucket" to MS),
        "intro_video" to mapOf(
            "action" to "enum:started|paused|resumed|replayed|skipped|completed|back5|forward5|get_started|left_app|failed|returned",
            "secs" to "int:0-120", "length" to "int:0-120", "back5" to "int:0-120?", "fwd5" to "int:0-120?", "watched" to "int:0-120?",
        ),
        "first_diff_entered" to emptyMap(),
        "first_diff_logged" to mapOf("kind" to "enum:didnt_buy|not_sure"),
        // funnel: user intent
        "diff_logged" to mapOf("kind" to "enum:spent_less|skipped|swapped|reduced_recurring"),
        "goal_created" to emptyMap(),
        // crash/error diagnostics
        "app_crashed" to mapOf("code" to "str", "sig" to "str"),
        "app_error" to mapOf(
            "kind" to "enum:error|promise|native", "area" to "str", "code" to "str", "sig" to "str", "count" to "int:1-1000",
            "build" to "str?", "screen" to "str?", "os_build" to "str?", "display_lang" to "str?",
            "since_launch" to "int:0-2592000?", "crumbs" to "str?",
        ),
        // usage -- bare screen visits + overall feature adoption
        "screen_opened" to mapOf("tab" to "enum:home|goals|history|settings", "from" to "enum:launch|home|goals|history|settings?"),
        "feature_used" to mapOf("feature" to "enum:plan_a_spend|goal_edited|text_size_changed|app_lock_changed|recurring_ended|goal_deleted|category_picked|sync_turned_on|goal_photo_added|history_exported|decline_panel_shown|watch_diff_logged|widget_added|crash_prompt_shown|crash_report_sent|crash_auto_send_changed"),
        "opened_from_widget" to mapOf("widget" to "str"),
        "notification_permission" to mapOf("granted" to "bool"),
        "heard_from" to mapOf("source" to "str"),
        // funnel: paywall
        "upgrade_viewed" to mapOf("source" to SOURCES),
        "upgrade_ask_shown" to mapOf("n" to "int:0-100000"),
        "upgrade_dismissed" to mapOf("ms_bucket" to MS, "scrolled" to "bool"),
        "maybe_later_tapped" to emptyMap(),
        // offer pages
        "offer_page_shown" to mapOf("page" to OFFER_PAGES),
        "offer_option_selected" to mapOf("page" to OFFER_PAGES, "option" to OFFER_OPTIONS),
        "offer_button_tapped" to mapOf("page" to OFFER_PAGES, "button" to OFFER_BUTTONS, "option" to "$OFFER_OPTIONS?"),
        "offer_action" to mapOf("page" to OFFER_PAGES, "action" to OFFER_ACTIONS, "option" to "$OFFER_OPTIONS?"),
        "locked_feature_tapped" to mapOf("feature" to "str"),
        "one_time_offer_shown" to mapOf("plan" to "str?"),
        "one_time_offer_taken" to mapOf("plan" to "str?"),
        "one_time_offer_skipped" to emptyMap(),
        "plan_option_tapped" to mapOf("plan" to "str"),
        // funnel: purchase (price_minor = price in minor units)
        "purchase_started" to mapOf("plan" to "str", "price_minor" to "int:0-100000000?", "currency" to "str?"),
        "purchase_completed" to mapOf("plan" to "str", "price_minor" to "int:0-100000000?", "currency" to "str?"),
        "trial_started" to emptyMap(),
        "trial_ending_notice_shown" to mapOf("channel" to "enum:popup|push|email"),
        "trial_ended" to mapOf("converted" to "bool"),
        // checkout window + email-capture funnel
        "checkout_started" to checkout(),
        "checkout_window_opened" to checkout(),
        "checkout_window_failed_to_open" to checkout("reason" to CHECKOUT_REASONS),
        "checkout_browser_fallback" to checkout("reason" to CHECKOUT_REASONS),
        "checkout_thanks_page_reached" to checkout(),
        "checkout_window_closed_by_user" to checkout("ms_bucket" to MS),
        "checkout_payment_confirmed_by_server" to checkout("ms_bucket" to MS),
        "checkout_timed_out" to checkout(),
        "checkout_poll_error" to checkout(),
        "checkout_window_closed_after_confirm" to checkout(),
        "checkout_loading_shown" to checkout(),
        "checkout_reload_offered" to checkout(),
        "checkout_reload_tapped" to checkout(),
        "checkout_thank_you_shown" to checkout(),
        "checkout_stars_tapped" to checkout(),
        "checkout_review_link_tapped" to checkout(),
        "checkout_review_page_opened" to checkout(),
        "checkout_review_page_closed" to checkout("result" to CHECKOUT_RESULT),
        "checkout_email_typed" to checkout(),
        "checkout_send_tapped" to checkout(),
        "checkout_email_sent" to checkout(),
        "checkout_email_send_failed" to checkout(),
        "checkout_maybe_later_tapped" to checkout("screen" to CHECKOUT_SCREENS),
        "checkout_close_tapped" to checkout("done" to CHECKOUT_DONE),
        "checkout_are_you_sure_shown" to checkout("kind" to CHECKOUT_KINDS),
        "checkout_back_tapped" to checkout("kind" to CHECKOUT_KINDS),
        "checkout_review_completed_from_sure" to checkout(),
        "checkout_email_completed_from_sure" to checkout(),
        // deep-link attach
        "checkout_attach_shown" to checkout(),
        "checkout_attach_yes_tapped" to checkout(),
        "checkout_attach_succeeded" to checkout(),
        "checkout_attach_failed" to checkout(),
        "checkout_attach_maybe_later_tapped" to checkout(),
        "checkout_attach_back_tapped" to checkout(),
        "checkout_browser_reopened" to checkout(),
        // Closes the funnel. `how` = which exit ran; `done` = what was submitted by then.
        "checkout_flow_finished" to checkout("how" to CHECKOUT_HOW, "done" to CHECKOUT_DONE),
        // funnel: auth
        "sign_in_started" to mapOf("provider" to "str?"),
        "sign_in_completed" to mapOf("provider" to "str?"),
        "settings_row_tapped" to mapOf("row" to "enum:rate|share|send_feedback|visit_website|whats_new|language|welcome_guide|help_improve|reminders|weekly_recap|text_size|appearance|app_lock|sync|account|upgrade|export|crash_reports|help|privacy|terms|restore_purchases|other"),
        // in-app review + feedback prompt
        "review_flow" to mapOf("step" to "enum:opened|stars_changed|name_entered|submit_tapped|sent|failed|closed_empty|closed_after_edit|thanks_closed", "via" to "enum:settings|menu_bar|tray|checkout", "store" to "enum:app_store|play|microsoft|website"),
        "store_review_opened" to mapOf("store" to "enum:app_store|play|microsoft|website"),
        "feedback_prompt" to mapOf("step" to "enum:shown|message_tapped|sent|failed|no_thanks|thanks_closed|push_delivered|push_tapped", "before" to "enum:home|add_diff|goals|history|settings|other", "ask_number" to "int:0-3"),
        // What's New popup
        "whats_new" to mapOf("step" to "enum:shown|closed|dont_show_again|setting_on|setting_off"),
    )

    /**
     * Lists the prop keys whose shapes in `events` are "int:" ranges.
     */
    val INT_PROPS = setOf(
        "step", "n", "price_minor", "count", "secs", "length", "back5", "fwd5", "ask_number", "watched", "since_launch"
    )

    /**
     * Bounds are exclusive upper limits: 4,999 ms gives "<5s" and 5,000 ms gives "5-15s". Negative
     * input also falls into "<5s".
     */
    fun msBucket(milliseconds: Long): String = when {
        milliseconds < 5_000L -> "<5s"
        milliseconds < 15_000L -> "5-15s"
        milliseconds < 60_000L -> "15-60s"
        milliseconds < 300_000L -> "1-5m"
        else -> ">5m"
    }

    /**
     * Zero and negative day counts give "0". Days 1 to 3 each get their own bucket, so 5 gives
     * "4-7" and 31 gives "31+".
     */
    fun daysBucket(days: Int): String = when {
        days < 1 -> "0"
        days == 1 -> "1"
        days == 2 -> "2"
        days == 3 -> "3"
        days <= 7 -> "4-7"
        days <= 30 -> "8-30"
        else -> "31+"
    }

    // screen ids allowed in crash context
    private val SCREEN_NAME = Regex("[a-z0-9-]{1,24}")

    // keeps only ASCII letters, digits and the given extra characters, trimmed and capped
    private fun plain(text: String, extra: String, max: Int = 64): String =
        text.filter { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it in extra }
            .trim().take(max)

    /** The allow-listed, capped detail a crash/error event may carry; every value token-shaped. */
    fun crashContext(
        build: String?, screen: String?, osBuild: String?, language: String?,
        sinceLaunchSeconds: Long?, crumbs: List<String>,
    ): Map<String, String> {
        // A key is added only when its input survives filtering, so the result can be empty.
        val out = mutableMapOf<String, String>()
        // Filtering happens before the emptiness test, so a build string made only of disallowed
        // characters is left out entirely.
        plain(build.orEmpty(), "._+()- ").takeIf { it.isNotEmpty() }?.let { out["build"] = it }
        // `matches` needs the whole string to fit the regex, so an uppercase or 25-character
        // screen id is dropped rather than trimmed.
        screen?.takeIf { it.matches(SCREEN_NAME) }?.let { out["screen"] = it }
        plain(osBuild.orEmpty(), "._+()- ").takeIf { it.isNotEmpty() }?.let { out["os_build"] = it }
        // The language gets a tighter 16-character cap and allows only `_` and `-` besides letters
        // and digits.
        plain(language.orEmpty(), "_-", 16).takeIf { it.isNotEmpty() }?.let { out["display_lang"] = it }
        // The value is clamped to 0..2,592,000, which matches the "since_launch" int range in the
        // `app_error` spec, so it never fails validation.
        sinceLaunchSeconds?.let { out["since_launch"] = it.coerceIn(0, 2_592_000).toString() }
        // last 5 quantized screen ids (oldest first), capped to 64 chars total
        val trail = crumbs.filter { it.matches(SCREEN_NAME) }.takeLast(5).toMutableList()
        // Oldest entries are dropped until the comma-joined text fits. For example, five
        // 24-character ids join to 124 characters; removing the oldest gives 99, then 74, then 49,
        // so the two newest are kept.
        while (trail.isNotEmpty() && trail.joinToString(",").length > 64) trail.removeAt(0)
        if (trail.isNotEmpty()) out["crumbs"] = trail.joinToString(",")
        return out
    }

    /**
     * Strip words that look like paths, addresses, hex values or bare numbers, and reduce each
     * line to the public stack shape ([a-zA-Z0-9_$.<>+:-], ≤120 chars per line, ≤10 lines).
     */
    fun scrubTrace(stack: String): String? {
        // Each line is split on single spaces. Words that contain `/`, `@` or `\`, start with
        // "0x", or are all digits are dropped, and the rejoined text then loses any character
        // outside the allowed set. The 120-character cut comes before trimming, so a line can end
        // up shorter. Lines left empty are skipped before the first ten are taken.
        val lines = stack.lineSequence()
            .map { raw ->
                raw.split(' ')
                    .filter { w ->
                        w.isNotEmpty() && '/' !in w && '@' !in w && '\\' !in w &&
                            !w.startsWith("0x") && !w.all { it.isDigit() }
                    }
                    .joinToString(" ")
                    .filter { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it in "_\$.<>+:- " }
                    .take(120)
                    .trim()
            }
            .filter { it.isNotEmpty() }
            .take(10)
            .toList()
        // Returns null when no line survives, so callers can omit the field instead of sending an
        // empty trace.
        return if (lines.isEmpty()) null else lines.joinToString("\n")
    }

    /**
     * Checks run in this order: unknown event, extra keys, the two global keys, and then every key
     * declared in the spec.
     */
    fun isValid(event: String, props: Map<String, String>): Boolean {
        val spec = events[event] ?: return false
        // The global app-language prop is accepted on any event even though none declare it;
        // install_source is also accepted on first-time events.
        val installSource = INSTALL_SOURCE_KEY.takeIf { event in FIRST_TIME_EVENTS }
        // Any key that is neither in the spec nor one of the allowed global keys makes the whole
        // event invalid.
        if (props.keys.any { it !in spec && it != GLOBAL_LANGUAGE_KEY && it != installSource }) return false
        props[GLOBAL_LANGUAGE_KEY]?.let { if (!matches("str", it)) return false }
        installSource?.let { key -> props[key]?.let { if (!matches(INSTALL_SOURCES, it)) return false } }
        // A missing required key fails, and a missing optional key passes. An optional key that is
        // present must still match its shape.
        return spec.all { (key, rawSpec) ->
            val optional = rawSpec.endsWith("?")
            // Only a trailing "?" marks a key as optional, so `INSTALL_SOURCES` with "?" appended
            // still parses as an enum.
            val shape = if (optional) rawSpec.dropLast(1) else rawSpec
            val value = props[key] ?: return@all optional
            matches(shape, value)
        }
    }

    /**
     * Any shape not listed here, including a mistyped prefix, matches nothing.
     */
    private fun matches(shape: String, value: String): Boolean = when {
        // Only the exact lowercase strings "true" and "false" pass.
        shape == "bool" -> value == "true" || value == "false"
        shape == "str" -> value.isNotEmpty() && value.length <= 64
        // Enum matching is exact and case-sensitive against the `|`-separated list.
        shape.startsWith("enum:") -> value in shape.removePrefix("enum:").split("|")
        shape.startsWith("int:") -> {
            // "int:1-11" splits into 1 and 11. Both bounds are inclusive, so "11" passes and "12"
            // or "abc" fails. A range that does not parse to two numbers rejects every value.
            val r = shape.removePrefix("int:").split("-").mapNotNull { it.toIntOrNull() }
            r.size == 2 && value.toIntOrNull()?.let { it in r[0]..r[1] } == true
        }
        else -> false
    }

    /**
     * An event is stale only when it is strictly older than 604,800 seconds. A timestamp later
     * than `now` gives a negative duration, so it never expires.
     */
    fun isExpired(eventAt: Instant, now: Instant): Boolean =
        Duration.between(eventAt, now).seconds > MAX_EVENT_AGE_DAYS * 86_400L

    /**
     * With no earlier activity, a new session always starts. Otherwise a gap of exactly 1,800
     * seconds already counts as new.
     */
    fun startsNewSession(lastActiveAt: Instant?, now: Instant): Boolean =
        lastActiveAt == null || Duration.between(lastActiveAt, now).seconds >= SESSION_IDLE_SECONDS

    /**
     * Folds four tier names into two groups. Any other tier gives null, so callers must handle an
     * unrecognised tier.
     */
    fun tierNorm(tier: String): String? = when (tier) {
        "classic", "trial" -> "base"
        "premium", "lifetime" -> "paid"
        else -> null
    }

    // Converts micro-units to minor units for the given number of fraction digits, rounding half up
    fun minorUnitsFromMicros(micros: Long, fractionDigits: Int): Int {
        // Example: 1,990,000 micros with 2 fraction digits gives a divisor of 10,000, and
        // (1,990,000 + 5,000) / 10,000 = 199 minor units.
        var divisor = 1_000_000L
        // Negative digit counts are treated as zero, so the divisor stays 1,000,000. With zero
        // digits, 2,500,000 micros rounds to (2,500,000 + 500,000) / 1,000,000 = 3.
        repeat(fractionDigits.coerceAtLeast(0)) { divisor /= 10L }
        // Adding half the divisor before integer division rounds halves up for non-negative input.
        // With seven or more digits the divisor reaches zero, and the coercion makes it divide by
        // one.
        return ((micros + divisor / 2) / divisor.coerceAtLeast(1)).toInt()
    }

    /**
     * Renames internal upgrade ids to the values in `SOURCES`, so the result passes the
     * `upgrade_viewed` spec. An unknown id passes through unchanged and then fails validation
     * unless it already is a `SOURCES` value.
     */
    fun upgradeSourceName(id: String): String = when (id) {
        "onboarding" -> "tour_last_screen"
        "locked_feature" -> "tapped_locked_feature"
        "settings" -> "settings_get_pro"
        "third_use" -> "diff_count_prompt"
        "diff_milestone" -> "milestone_push"
        "trial_day3" -> "trial_ending"
        else -> id // "existing_offer", "offer_replay" pass through unshortened
    }

    /**
     * `raw` holds the string form of each outcome.
     */
    enum class SendOutcome(val raw: String) {
        SENT("sent"),
        KEEP_AND_RETRY("keepAndRetry"),
        STOP_UNTIL_UPDATE("stopUntilUpdate"),
        DROP("drop"),
    }

    // no status, throttling (429) and server errors are kept for a retry
    fun outcome(status: Int?): SendOutcome = when {
        status == null -> SendOutcome.KEEP_AND_RETRY
        status in 200..299 -> SendOutcome.SENT
        status == 401 -> SendOutcome.STOP_UNTIL_UPDATE
        status == 429 || status in 500..599 -> SendOutcome.KEEP_AND_RETRY
        else -> SendOutcome.DROP
    }

}
