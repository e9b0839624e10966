/*
 * Anonymous usage statistics. Each install gets a random identifier, kept with its install time in
 * stats/install.properties under the app storage directory. Recorded events are checked against
 * UsageStats, queued in memory and posted in batches to the product server's /api/stats from one
 * daemon thread. The server's answer decides, through UsageStats.outcome, whether a batch is done,
 * kept for the next send or stops sending for the rest of the run. Nothing is recorded while the
 * "usageStats" preference is off.
 */
package com.telvovia.desktop.support

import com.telvovia.domain.Decision
import com.telvovia.domain.UsageStats
import com.telvovia.wire.CrashContext
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.Instant
import java.util.Properties
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object Stats {
    private class Event(val name: String, val props: Map<String, String>, val at: Instant)

    /** Read once; created and stored on first use. A failed write still gives an id for this run. */
    private val install: Properties by lazy {
        val file = File(AppStorageDirectory.resolve(), "stats/install.properties")
        val props = Properties()
        runCatching { file.inputStream().use(props::load) }
        if (props.getProperty("id").isNullOrBlank() || props.getProperty("installedAt")?.toLongOrNull() == null) {
            props.setProperty("id", UUID.randomUUID().toString())
            props.setProperty("installedAt", System.currentTimeMillis().toString())
            runCatching { file.parentFile.mkdirs(); file.outputStream().use { props.store(it, null) } }
        }
        props
    }

    /** Random identifier of this install; letters, digits and dashes only. */
    val installIdentifier: String get() = install.getProperty("id")

    /** When this install first recorded its identifier. */
    val installedAt: Instant get() = Instant.ofEpochMilli(install.getProperty("installedAt").toLong())

    /** Platform name sent with stats, journey and terms records. */
    val platformName: String
        get() = when (DesktopOs.current) {
            DesktopOs.WINDOWS -> WINDOWS_STATS_PLATFORM
            DesktopOs.MAC -> "mac"
            DesktopOs.LINUX -> "linux"
        }

    /** Whether this install has paid; paywall events are only recorded for those who have not. */
    @Volatile var paid: Boolean = false

    /** Paywall source stashed by whoever opens the upgrade screen; that screen reads and clears it. */
    @Volatile var nextPaywallSource: String? = null

    @Volatile private var on: Boolean? = null
    private val isOn: Boolean
        get() = on ?: OnByDefaultPreference("usageStats", AppStorageDirectory.resolve()).load().also { on = it }

    private val queue = ArrayDeque<Event>()
    @Volatile private var stopped = false
    private val sender = Executors.newSingleThreadExecutor { Thread(it, "stats").apply { isDaemon = true } }
    private val http: HttpClient by lazy { HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build() }

    @Volatile private var lastTab: Int? = null
    @Volatile private var onboardingStartedAt: Long? = null

    /** The "usageStats" setting was toggled: re-read it; turning it off drops what is queued. */
    fun settingChanged() {
        on = null
        if (!isOn) synchronized(queue) { queue.clear() }
    }

    /** Journey reports follow the same setting as the stats. */
    fun isEnabledForJourney(): Boolean = isOn

    /** Queues [event] and sends in the background; events UsageStats does not accept are dropped. */
    fun record(event: String, props: Map<String, String> = emptyMap()) {
        if (stopped || !isOn || !UsageStats.isValid(event, props)) return
        synchronized(queue) { queue.addLast(Event(event, props, Instant.now())) }
        sender.execute(::flush)
    }

    private val tabs = listOf("home", "goals", "history", "settings")

    /** A tab shown: index 0 to 3, in tab-bar order; the first report comes "from" launch. */
    fun screenOpened(tab: Int) {
        val name = tabs.getOrNull(tab) ?: return
        // Crash and problem reports name the screen on show, whether or not stats are on.
        CrashContext.screen = name
        val from = lastTab?.let { tabs[it] } ?: "launch"
        lastTab = tab
        record("screen_opened", mapOf("tab" to name, "from" to from))
    }

    /** A new diff saved, by its kind. */
    fun diffLogged(decision: Decision) = record("diff_logged", mapOf("kind" to decision.kind.name.lowercase()))

    fun startOnboardingRun() {
        onboardingStartedAt = System.currentTimeMillis()
    }

    /** Records onboarding_completed with the time since [startOnboardingRun]; once per run. */
    fun endOnboardingRun() {
        val start = onboardingStartedAt ?: return
        onboardingStartedAt = null
        record("onboarding_completed", mapOf("ms_bucket" to UsageStats.msBucket(System.currentTimeMillis() - start)))
    }

    /** Sends queued events, up to MAX_BATCH and MAX_BATCH_BYTES a request, until the queue is empty or a send fails. */
    private fun flush() {
        while (!stopped) {
            val now = Instant.now()
            val batch = synchronized(queue) {
                queue.removeAll { UsageStats.isExpired(it.at, now) }
                queue.take(UsageStats.MAX_BATCH)
            }.toMutableList()
            while (batch.size > 1 && body(batch).length > UsageStats.MAX_BATCH_BYTES) batch.removeLast()
            if (batch.isEmpty()) return
            val status = runCatching {
                http.send(
                    HttpRequest.newBuilder(URI.create("${ServerUrl.base}/api/stats"))
                        .timeout(Duration.ofSeconds(15))
                        .header("content-type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body(batch)))
                        .build(),
                    HttpResponse.BodyHandlers.discarding(),
                ).statusCode()
            }.getOrNull()
            when (UsageStats.outcome(status)) {
                UsageStats.SendOutcome.SENT, UsageStats.SendOutcome.DROP -> synchronized(queue) { queue.removeAll(batch) }
                UsageStats.SendOutcome.STOP_UNTIL_UPDATE -> stopped = true
                UsageStats.SendOutcome.KEEP_AND_RETRY -> return
            }
        }
    }

    private fun body(batch: List<Event>): String = buildJsonObject {
        put("install_id", installIdentifier)
        put("platform", platformName)
        put("events", buildJsonArray {
            batch.forEach { e ->
                add(buildJsonObject {
                    put("event", e.name)
                    put("at", e.at.epochSecond)
                    put("props", JsonObject(e.props.mapValues { JsonPrimitive(it.value) }))
                })
            }
        })
    }.toString()
}
