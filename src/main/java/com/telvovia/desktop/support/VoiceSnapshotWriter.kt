/*
 * Builds a JSON voice snapshot from the app model and, on macOS only, writes it to voice.json.
 * writeVoiceSnapshot calls voiceSnapshot with the same directory, which must also hold the lock
 * data that LockStore reads. It then writes a temp file and atomically moves it over the old
 * snapshot, so a reader never sees a half-written file. Errors are logged to stderr rather than
 * thrown.
 */
package com.telvovia.desktop.support

import com.telvovia.domain.GoalPhotoTextColor
import com.telvovia.domain.GoalStatus
import com.telvovia.domain.Money
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json

/** Name of the voice snapshot file. */
const val VOICE_FILE = "voice.json"

/**
 * encodeDefaults keeps fields that hold their default values in the JSON instead of dropping them.
 */
private val json = Json { encodeDefaults = true }

/** Writes a fresh voice snapshot into [directory], replacing the previous one with an atomic move. */
fun writeVoiceSnapshot(
    appModel: AppModel,
    lines: VoiceLines,
    directory: File = AppStorageDirectory.resolve(),
    osName: String = System.getProperty("os.name").orEmpty(),
) {
    // The snapshot is only written on macOS.
    if (!osName.startsWith("Mac")) {
        return
    }
    val written = runCatching {
        directory.mkdirs()
        // The temp file sits beside the target, so the atomic move stays within one directory.
        val incoming = File(directory, "$VOICE_FILE.tmp")
        incoming.writeText(json.encodeToString(VoiceSnapshot.serializer(), voiceSnapshot(appModel, lines, directory)))
        Files.move(
            incoming.toPath(),
            File(directory, VOICE_FILE).toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }
    // Rethrows the captured failure only to hand it to the stderr logger.
    runCatching { written.getOrThrow() }
        .onFailure { error -> System.err.println("Keep the Diff: could not write $VOICE_FILE: $error") }
}

/**
 * Builds the voice snapshot. The spoken text and the goals are left out unless the user is premium
 * and the app is not locked.
 */
fun voiceSnapshot(appModel: AppModel, lines: VoiceLines, directory: File): VoiceSnapshot {
    val lockState = LockStore(directory).load()
    // The app counts as locked only when all three conditions hold, so a lock that is enabled but
    // has no stored hash counts as unlocked.
    val appLocked = appModel.capabilities.allowsAppLock && lockState.lockEnabled && lockState.hashBase64 != null
    val speaks = appModel.isPremium && !appLocked
    val thisWeek = appModel.currentWeekTotal.diffCents
    val weekLine = if (MoneyFormatting.showsAmount(thisWeek)) {
        lines.thisWeek.format(MoneyFormatting.wholeDollarUnsigned(thisWeek))
    } else {
        lines.nothingThisWeek
    }
    return VoiceSnapshot(
        isPremium = appModel.isPremium,
        week = if (speaks) weekLine else null,
        goals = if (!speaks) {
            emptyList()
        } else {
            // Only active goals are included, kept in model order.
            appModel.goals.filter { it.status == GoalStatus.ACTIVE }.map { goal ->
                VoiceSnapshot.Goal(
                    id = goal.id,
                    name = goal.name,
                    line = lines.goal.format(
                        goal.name,
                        MoneyFormatting.string(goal.allocatedCents),
                        MoneyFormatting.string(goal.targetCents),
                    ),
                    photoRef = goal.photoRef,
                    darkText = goal.photoTextColor == GoalPhotoTextColor.DARK,
                    fraction = if (goal.targetCents > Money.zero) {
                        (goal.allocatedCents.cents.toDouble() / goal.targetCents.cents).coerceIn(0.0, 1.0)
                    } else {
                        // A zero or negative target gives no fill instead of dividing by it;
                        // otherwise the ratio is capped, so 150 of 100 cents becomes 1.0.
                        0.0
                    },
                )
            }
        },
    )
}
