/*
 * Locks the app at launch, on return from the background after a grace window, or on demand, and
 * exposes the lock as Compose state. Settings live in LockStore, and every change writes through
 * to the store and then reloads a cached snapshot. onBackground must come before onForeground: it
 * stores a wall-clock time and a monotonic time, which onForeground uses once and then clears.
 * verify clears the lock only when the passcode is correct, while noteLapse always clears it.
 */
package com.telvovia.desktop.support

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Duration
import java.time.Instant

/**
 * The app-wide lock gate. It locks at launch (when enabled and a passcode is
 * set), once the app has been backgrounded for at least the grace window, or
 * on demand for a capture.
 */
class AppLockGate(
    private val store: LockStore,
    private val graceWindowSeconds: Long = 15,
) {
    /**
     * Held as Compose state, so composables reading the derived properties recompose whenever a
     * new snapshot is loaded.
     */
    private var snapshot by mutableStateOf(store.load())

    /** True while the lock must gate everything recoverable. */
    var locked by mutableStateOf(false)
        private set

    val lockEnabled: Boolean get() = snapshot.lockEnabled
    val hasPasscode: Boolean get() = snapshot.hashBase64 != null
    /**
     * A stored value that is not in LOCK_AFTER_CHOICES reads as 0, which leaves graceWindowSeconds
     * as the effective window.
     */
    val lockAfterSeconds: Int get() = snapshot.lockAfterSeconds.takeIf { it in LockStore.LOCK_AFTER_CHOICES } ?: 0

    private var backgroundedAt: Instant? = null

    /** Monotonic stamp taken together with [backgroundedAt], so the grace
     *  decision is not fooled by wall-clock changes. */
    private var backgroundedAtNanos: Long = 0

    /** Lock for a capture regardless of the time window. */
    fun lockForScreenshot() {
        locked = true
    }

    /**
     * All three conditions must hold, and both launch and foreground use this same check.
     */
    private fun isEnforced(allowsAppLock: Boolean): Boolean = allowsAppLock && lockEnabled && hasPasscode

    fun onLaunch(allowsAppLock: Boolean) {
        // This assigns the lock rather than only setting it, so a launch where locking is not
        // enforced starts unlocked.
        locked = isEnforced(allowsAppLock)
    }

    /** Record the moment the app goes to the background; the decision waits
     *  for [onForeground]. */
    fun onBackground(now: Instant = Instant.now(), nanos: Long = System.nanoTime()) {
        backgroundedAt = now
        backgroundedAtNanos = nanos
    }

    /** Re-evaluate the grace window on foreground against the current "now".
     *  The window is the longer of [graceWindowSeconds] and [lockAfterSeconds]. */
    fun onForeground(allowsAppLock: Boolean, now: Instant = Instant.now(), nanos: Long = System.nanoTime()) {
        val since = backgroundedAt
        // It is cleared before the checks, so each background stamp serves at most one foreground,
        // and a foreground with no earlier background never locks.
        backgroundedAt = null
        if (since == null || !isEnforced(allowsAppLock)) return
        val wall = Duration.between(since, now).seconds
        // Integer division truncates, so a 14.9 s monotonic gap counts as 14.
        val mono = (nanos - backgroundedAtNanos) / 1_000_000_000
        // For example, with a grace of 15 and lockAfter of 60 the window is 60, so a 30 s gap
        // stays unlocked.
        val effectiveWindow = maxOf(graceWindowSeconds, lockAfterSeconds.toLong())
        // The larger of the wall and monotonic gaps governs, so a forward
        // clock leap fails toward locking; a backward jump locks as well.
        if (wall < 0 || maxOf(wall, mono) >= effectiveWindow) locked = true
    }

    // Store mutations refresh the snapshot so Compose-observed reads follow.
    var hideWidgetAmounts: Boolean
        get() = snapshot.hideWidgetAmounts
        set(value) {
            store.setHideWidgetAmounts(value)
            snapshot = store.load()
        }

    fun setLockAfter(seconds: Int) {
        store.setLockAfter(seconds)
        snapshot = store.load()
    }

    fun setPasscode(passcode: String) {
        store.setPasscode(passcode)
        snapshot = store.load()
    }

    fun setEnabled(enabled: Boolean) {
        store.setEnabled(enabled)
        Stats.record("feature_used", mapOf("feature" to "app_lock_changed"))
        snapshot = store.load()
    }

    fun verify(passcode: String): LockStore.VerifyResult {
        val result = store.verify(passcode)
        snapshot = store.load()
        // The snapshot is reloaded after verifying, so any stored change made by verify shows in
        // reads, and only a Correct result unlocks.
        if (result is LockStore.VerifyResult.Correct) locked = false
        return result
    }

    fun noteLapse() {
        store.recordLapse()
        // Lock surfaces withdraw immediately.
        locked = false
    }

    /**
     * This delegates to the store and leaves the gate's lock state untouched.
     */
    fun consumeLapseNotice(): Boolean = store.consumeLapseNotice()
}
