/*
 * Runs the first-run intro video. It starts an FxIntroEngine, takes the engine's duration, time,
 * end and error callbacks, and holds the Compose state the UI reads: position, pause, end, failure
 * and which controls are visible. User actions such as pause, jump, replay, skip, get started and
 * leaving update that state, drive the engine and record an "intro_video" stat. Coroutines
 * launched in the given scope auto-hide the controls and the get-started button, and each new call
 * cancels the timers left running. Call start once before the other methods, and call leave to
 * dispose of the engine.
 */
package com.telvovia.desktop.support

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class FirstRunVideoModel(private val scope: CoroutineScope) : FxIntroEngine.Listener {
    private var engine: FxIntroEngine? = null

    var current by mutableDoubleStateOf(0.0); private set
    var duration by mutableDoubleStateOf(0.0); private set
    var isPaused by mutableStateOf(false); private set
    var hasEnded by mutableStateOf(false); private set
    var controlsVisible by mutableStateOf(true); private set
    var getStartedVisible by mutableStateOf(true); private set
    var failed by mutableStateOf(false); private set

    private var hideJob: Job? = null
    private var getStartedJob: Job? = null
    private var back5Count = 0
    private var fwd5Count = 0
    private var started = false
    private var sentLeft = false
    private var watchedSeconds = 0.0
    /**
     * Stays null until the first onTime, so the first tick adds no watched time.
     */
    private var lastTick: Double? = null

    fun start(engine: FxIntroEngine) {
        // A second call is ignored, so the first engine stays in use.
        if (started) return
        started = true
        this.engine = engine
        IntroVideoSession.active = this
        engine.play()
        // The controls hide after 1 second and the get-started button after 3 seconds.
        showControls(1.0, 3.0)
    }

    override fun onDuration(seconds: Double) {
        // Zero, negative or non-finite reports are ignored, and the last good duration stays.
        if (seconds.isFinite() && seconds > 0) duration = seconds
    }

    override fun onTime(seconds: Double) {
        if (!seconds.isFinite() || hasEnded) return
        val prev = lastTick
        if (prev != null && !isPaused) {
            // Only small forward steps count as watched time; seeks are ignored
            val dt = seconds - prev
            // For example, ticks at 10.0 and then 10.25 add 0.25, while a 5-second jump (dt 5) or
            // a backward step adds nothing.
            if (dt > 0 && dt < 1.5) watchedSeconds += dt
        }
        lastTick = seconds
        current = seconds
    }

    override fun onEnded() {
        if (hasEnded) return
        engine?.pause()
        // The full duration is recorded as secs, and this happens before hasEnded is set.
        send("completed", secsForStat = Math.round(duration).toInt())
        hasEnded = true
        isPaused = false
        // Setting this makes secondsLeft report 0 and remainingFraction report 0.
        current = duration
        controlsVisible = true
        getStartedVisible = true
        hideJob?.cancel()
        getStartedJob?.cancel()
    }

    override fun onError(message: String) {
        IntroVideoLog.why("player error: ${message.take(80)}")
        failed = true
    }

    fun screenTouched() {
        if (hasEnded) return
        showControls(3.0)
    }

    fun togglePause() {
        if (isPaused) {
            send("resumed")
            isPaused = false
            engine?.play()
            showControls(3.0)
        } else {
            send("paused")
            isPaused = true
            engine?.pause()
            // The hide timers are cancelled, so the controls stay shown while paused.
            hideJob?.cancel(); getStartedJob?.cancel()
            controlsVisible = true
            getStartedVisible = true
        }
    }

    fun jump(seconds: Double) {
        if (duration <= 0) return
        if (seconds < 0) back5Count += 1 else fwd5Count += 1
        send(if (seconds < 0) "back5" else "forward5")
        // With duration 30 and current 28, a jump of +5 lands on 29.95; with current 2, a jump of
        // -5 lands on 0.
        val target = max(0.0, min(duration - 0.05, current + seconds))
        engine?.seek(target)
        current = target
        // A jump made after the end resumes playback.
        if (hasEnded) {
            hasEnded = false
            isPaused = false
            engine?.play()
        }
        showControls(3.0)
    }

    fun replay() {
        send("replayed")
        hasEnded = false
        isPaused = false
        current = 0.0
        engine?.seek(0.0)
        engine?.play()
        showControls(1.0, 3.0)
    }

    fun skip() {
        sentLeft = true
        send("skipped")
    }

    fun getStarted() {
        sentLeft = true
        send("get_started")
    }

    fun leftApp() {
        // left_app is recorded only if no skip, get_started or left_app was recorded before it;
        // skip and getStarted do not check this flag.
        if (sentLeft) return
        sentLeft = true
        send("left_app")
    }

    fun leave() {
        // The registry is cleared only if it still points to this model.
        if (IntroVideoSession.active === this) IntroVideoSession.active = null
        hideJob?.cancel(); getStartedJob?.cancel()
        engine?.dispose()
        engine = null
    }

    private fun send(action: String, secsForStat: Int? = null) {
        val props = mutableMapOf(
            "action" to action,
            "secs" to (secsForStat ?: current.toInt()).coerceIn(0, 120).toString(),
            "length" to Math.round(duration).toInt().coerceIn(0, 120).toString(),
        )
        // Watched time under 1 second is left out.
        if (watchedSeconds >= 1) props["watched"] = Math.round(watchedSeconds).toInt().coerceIn(0, 120).toString()
        if (back5Count > 0) props["back5"] = min(120, back5Count).toString()
        if (fwd5Count > 0) props["fwd5"] = min(120, fwd5Count).toString()
        Stats.record("intro_video", props)
    }

    private fun showControls(seconds: Double, getStartedSeconds: Double = seconds) {
        controlsVisible = true
        getStartedVisible = true
        hideJob?.cancel(); getStartedJob?.cancel()
        hideJob = scope.launch {
            // The delay passes through IntroDevHold.seconds and is then turned into milliseconds.
            delay((IntroDevHold.seconds(seconds) * 1000).toLong())
            controlsVisible = false
        }
        getStartedJob = scope.launch {
            delay((IntroDevHold.seconds(getStartedSeconds) * 1000).toLong())
            getStartedVisible = false
        }
    }

    /**
     * Rounds up; for example, duration 30 and current 27.2 gives ceil(2.8), which is 3.
     */
    val secondsLeft: Int get() = if (duration > 0) max(0, ceil(duration - current).toInt()) else 0

    val remainingFraction: Float
        get() = if (duration > 0) (1 - current / duration).coerceIn(0.0, 1.0).toFloat() else 1f
}
