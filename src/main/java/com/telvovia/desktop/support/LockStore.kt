package com.telvovia.desktop.support

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Optional app-lock passcode for the desktop app. Only a salted PBKDF2
 * hash and the failure/throttle state are persisted; the passcode itself is
 * never written to disk and never appears in any error string.
 */
class LockStore(private val directory: File) {
    private val lockFile = File(directory, "lock.json")
    private val tempFile = File(directory, "lock.json.tmp")
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Seconds the caller must wait after the N-th consecutive failure. Starts
     * gating at 5 misses, doubling, capped at 15 minutes.
     */
    private fun throttleSecondsFor(failedAttempts: Int): Long? {
        // Below five consecutive misses there is no wait. From five on, the wait is 30 s doubled
        // per extra miss: 5→30, 6→60, 7→120, 8→240, 9→480, and 10 or more→900 because of the cap.
        if (failedAttempts < 5) return null
        // Capping the exponent at 10 keeps the shift bounded (30 shl 10 = 30720) however large the
        // failure count grows.
        val exponent = (failedAttempts - 5).coerceAtMost(10)
        return (30L shl exponent).coerceAtMost(900L)
    }

    fun load(): LockStateDto {
        if (!lockFile.exists()) return LockStateDto()
        return try {
            json.decodeFromString<LockStateDto>(lockFile.readText())
        } catch (e: Exception) {
            // A file that fails to parse is treated the same as a missing one: default state.
            LockStateDto()
        }
    }

    private fun write(state: LockStateDto) {
        val text = json.encodeToString(state)
        if (!directory.exists() && !directory.mkdirs()) {
            throw IOException("Could not create storage directory: $directory")
        }
        // Writing to a temp file first means an interrupted write never truncates lock.json
        // itself.
        tempFile.writeText(text)
        replaceFileAtomically(tempFile, lockFile)
    }

    companion object {
        /** PBKDF2 iteration count. */
        private const val ITERATIONS = 210_000
        private const val KEY_LENGTH_BITS = 256

        /** The "lock after" delays, in seconds, a user can pick; 0 means the gate's grace window. */
        val LOCK_AFTER_CHOICES = listOf(0, 60, 300, 900)
    }

    /** True when a passcode is set, regardless of whether the gate is enabled. */
    val hasPasscode: Boolean get() = load().hashBase64 != null

    /** Sets (or replaces) the passcode, stores its salted hash, and enables the gate. */
    fun setPasscode(passcode: String) {
        require(passcode.length >= 4) { "A passcode needs at least 4 characters." }
        val salt = ByteArray(16)
        // A fresh 16-byte salt on every set, so the same passcode stores a different hash each
        // time.
        SecureRandom().nextBytes(salt)
        val hash = derive(passcode, salt)
        // Copying from the loaded state keeps lapseNoticePending. The failure count and throttle
        // window are cleared for the new passcode.
        write(
            load().copy(
                lockEnabled = true,
                saltBase64 = Base64.getEncoder().encodeToString(salt),
                hashBase64 = Base64.getEncoder().encodeToString(hash),
                failedAttempts = 0,
                nextAllowedAtEpochMillis = null
            )
        )
    }

    fun setLockAfter(seconds: Int) {
        write(load().copy(lockAfterSeconds = seconds))
    }

    fun setHideWidgetAmounts(hide: Boolean) {
        write(load().copy(hideWidgetAmounts = hide))
    }

    /** Toggles the gate without discarding the stored passcode. */
    fun setEnabled(enabled: Boolean) {
        write(load().copy(lockEnabled = enabled))
    }

    sealed interface VerifyResult {
        data object Correct : VerifyResult
        /** Wrong passcode; [waitSeconds] is the delay imposed before the next try. */
        data class Incorrect(val waitSeconds: Long) : VerifyResult
        /** The caller is in a throttle window and must not try again yet. */
        data class Throttled(val waitSeconds: Long) : VerifyResult
    }

    fun verify(passcode: String, now: Instant = Instant.now()): VerifyResult {
        val state = load()

        // Honor the throttle before doing any hashing work.
        state.nextAllowedAtEpochMillis?.let { nextAllowed ->
            if (now.toEpochMilli() < nextAllowed) {
                // Returning here writes nothing, so attempts inside the window do not add to
                // failedAttempts.
                return VerifyResult.Throttled(secondsUntil(nextAllowed, now))
            }
        }

        val salt = state.saltBase64?.let { Base64.getDecoder().decode(it) }
        val expected = state.hashBase64?.let { Base64.getDecoder().decode(it) }
        // With no stored salt or hash the result is always incorrect, and that still counts as a
        // failure. isEqual compares the full arrays.
        val correct = salt != null && expected != null &&
            MessageDigest.isEqual(derive(passcode, salt), expected)

        return if (correct) {
            write(state.copy(failedAttempts = 0, nextAllowedAtEpochMillis = null))
            VerifyResult.Correct
        } else {
            val failed = state.failedAttempts + 1
            val wait = throttleSecondsFor(failed)
            write(
                state.copy(
                    failedAttempts = failed,
                    nextAllowedAtEpochMillis = wait?.let { now.plusSeconds(it).toEpochMilli() }
                )
            )
            // Failures below the throttle threshold report a wait of 0.
            VerifyResult.Incorrect(wait ?: 0L)
        }
    }

    /** Seconds until [epochMillis], rounded up and clamped at zero. */
    private fun secondsUntil(epochMillis: Long, now: Instant): Long {
        val millis = epochMillis - now.toEpochMilli()
        // Rounds up, so 1001 ms left gives 2 s. A deadline already passed gives 0.
        return ((millis + 999) / 1000).coerceAtLeast(0L)
    }

    /**
     * Flags a pending lapse notice for the next unlock. Only recorded when
     * the gate is on.
     */
    fun recordLapse() {
        val state = load()
        // With the gate off, nothing is recorded.
        if (state.lockEnabled) {
            write(state.copy(lapseNoticePending = true))
        }
    }

    /**
     * Returns true once if [recordLapse] flagged a pending notice, clearing the
     * flag so it fires only once.
     */
    fun consumeLapseNotice(): Boolean {
        val state = load()
        if (!state.lapseNoticePending) return false
        // The flag is written cleared before returning true, so a second call returns false.
        write(state.copy(lapseNoticePending = false))
        return true
    }

    private fun derive(passcode: String, salt: ByteArray): ByteArray {
        val chars = passcode.toCharArray()
        val spec = PBEKeySpec(chars, salt, ITERATIONS, KEY_LENGTH_BITS)
        return try {
            // A 256-bit key length yields a 32-byte hash.
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
            // PBEKeySpec only clears its own copy; wipe the caller-visible array too
            // so the passcode does not linger in memory.
            chars.fill('\u0000')
        }
    }
}
