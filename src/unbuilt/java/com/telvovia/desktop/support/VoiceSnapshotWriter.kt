/*
 * Builds a snapshot of premium status, this week's difference and the active goals, then writes it
 * as JSON on macOS. voiceSnapshot reads the lock state from a LockStore in the same directory and
 * only fills the spoken fields for premium users whose app is not locked. writeVoiceSnapshot
 * serializes that result to a temporary file and then moves it over voice.json.
 */
package com.telvovia.desktop.support

import com.telvovia.domain.GoalPhotoTextColor
import com.telvovia.domain.GoalStatus
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json

internal const val VOICE_FILE = "voice.json"

/**
 * encodeDefaults keeps properties that still hold their default values in the written JSON.
 */
private val json = Json { encodeDefaults = true }

/**
 * Writes `voice.json` into the storage directory on macOS only, replacing the
 * previous file atomically through a temporary file. Failures are logged to stderr.
 */
internal fun writeVoiceSnapshot(
    appModel: AppModel,
    lines: VoiceLines,
    directory: File = AppStorageDirectory.resolve(),
    osName: String = System.getProperty("os.name").orEmpty(),
) {
    if (!osName.startsWith("Mac")) return
    try {
        directory.mkdirs()
        // The temporary file sits in the same directory as the target so the atomic move can
        // replace voice.json in one step.
        val tmp = File(directory, "$VOICE_FILE.tmp")
        tmp.writeText(json.encodeToString(VoiceSnapshot.serializer(), voiceSnapshot(appModel, lines, directory)))
        Files.move(
            tmp.toPath(),
            File(directory, VOICE_FILE).toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    } catch (t: Throwable) {
        System.err.println("Keep the Diff: could not write $VOICE_FILE: $t")
    }
}

internal fun voiceSnapshot(
    appModel: AppModel,
    lines: VoiceLines,
    directory: File,
): VoiceSnapshot {
    val lock = LockStore(directory).load()
    // The app counts as locked only when the lock capability is allowed, the lock is enabled and a
    // hash is stored, so a missing hash means unlocked.
    val locked = appModel.capabilities.allowsAppLock && lock.lockEnabled && lock.hashBase64 != null
    // When talk is false, premium is still reported, but the money line is null and the goal list
    // is empty.
    val talk = appModel.isPremium && !locked
    val moneyline = lines.thisWeek.format(MoneyFormatting.wholeDollarUnsigned(appModel.currentWeekTotal.diffCents))
    return VoiceSnapshot(
        premium = appModel.isPremium,
        diffMoneyline = if (talk) {
            moneyline
        } else {
            null
        },
        goals = if (talk) {
            // Only ACTIVE goals are included, in the order appModel.goals gives them.
            appModel.goals.filter { it.status == GoalStatus.ACTIVE }.map { goal ->
                VoiceSnapshot.Goal(
                    id = goal.id,
                    name = goal.name,
                    summary = lines.goal.format(
                        goal.name,
                        MoneyFormatting.string(goal.allocatedCents),
                        MoneyFormatting.string(goal.targetCents),
                    ),
                    photoRef = goal.photoRef,
                    darkAccent = goal.photoTextColor == GoalPhotoTextColor.DARK,
                    progress = if (goal.targetCents > 0) {
                        (goal.allocatedCents.toDouble() / goal.targetCents).coerceIn(0.0, 1.0)
                    } else {
                        // A zero or negative target gives 0.0 instead of dividing by zero.
                        // Otherwise 7,500 of 5,000 cents gives 1.5, which is clamped to 1.0.
                        0.0
                    },
                )
            }
        } else {
            emptyList()
        },
    )
}
