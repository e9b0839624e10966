/*
 * Builds a snapshot of the week's total, the next check-in countdown and the first active goal
 * from the app model, then writes it as JSON under the storage directory for a native widget to
 * read. writeWidgetSnapshot calls widgetSnapshot. That function reads the lock and countdown
 * preferences from the same directory, formats times with checkInTime and progress with progress,
 * and caches a downscaled goal photo through widgetPhoto. Every user-facing string comes from
 * WidgetSnapshotWords, which nativeWidgetSnapshotWords fills with Compose plural resources. Paid
 * status and the lock settings decide whether the money blocks are included at all.
 */
package com.telvovia.desktop.support

import com.telvovia.domain.Cents
import com.telvovia.domain.GoalStatus
import com.telvovia.domain.HomeCheckIn
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.diffs_logged

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import javax.imageio.ImageIO

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

import org.jetbrains.compose.resources.getPluralString

/** File the native widget reads. */
const val WIDGET_FILE = "widget.json"

/**
 * With encodeDefaults on, properties left at their default values are still written, so the widget
 * always sees every field, including blocks set to null.
 */
private val json = Json { encodeDefaults = true }

/** Longest edge, in pixels, of the JPEG copy of a goal photo the widget shows. */
private const val WIDGET_PHOTO_PIXELS = 640

/**
 * Rewrites [WIDGET_FILE] under [directory] from the current state of [appModel].
 *
 * Free users, and devices hiding their amounts, get a snapshot without the week, check-in and goal blocks.
 * Failures are reported on stderr and otherwise ignored.
 */
fun writeWidgetSnapshot(
    appModel: AppModel,
    directory: File = AppStorageDirectory.resolve(),
    now: Instant = Instant.now(),
    words: WidgetSnapshotWords = WidgetSnapshotWords(),
) {
    // Building the snapshot sits inside runCatching too, so an error while reading preferences or
    // a photo is only logged, like a failed write.
    runCatching {
        val snapshot = widgetSnapshot(appModel, directory, now, words)
        directory.mkdirs()
        // The temp file lives in the same directory as the target, which an atomic move needs
        // because it cannot cross file stores.
        val temp = File(directory, "$WIDGET_FILE.tmp")
        temp.writeText(json.encodeToString(WidgetSnapshot.serializer(), snapshot))
        // Atomic, so the reader never sees a half-written file.
        Files.move(
            temp.toPath(),
            File(directory, WIDGET_FILE).toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }.onFailure {
        // A failed write only leaves the widget stale.
        System.err.println("Keep the Diff: could not write $WIDGET_FILE: $it")
    }
}

/**
 * The native desktop's [WidgetSnapshotWords]: the given strings, with the diff count rendered through the
 * Compose runtime's plural resources.
 */
fun nativeWidgetSnapshotWords(
    logFirstDiff: String,
    ready: String,
    today: String,
    ofTargetPattern: String,
    labels: WidgetSnapshot.Labels = WidgetSnapshot.Labels(),
): WidgetSnapshotWords = WidgetSnapshotWords(
    logFirstDiff = logFirstDiff,
    ready = ready,
    today = today,
    diffsLogged = { count -> runBlocking { getPluralString(Res.plurals.diffs_logged, count, count) } },
    // The pattern takes the formatted target amount as its one argument.
    ofTarget = { target -> ofTargetPattern.format(target) },
    labels = labels,
)

/** Builds the widget's snapshot from the model's current state. */
fun widgetSnapshot(
    appModel: AppModel,
    directory: File,
    now: Instant,
    words: WidgetSnapshotWords,
): WidgetSnapshot {
    val premium = appModel.isPremium
    // Lock settings are read from the same directory the snapshot is written to.
    val lock = LockStore(directory).load()
    // Amounts hide only where app lock is allowed, enabled, and set to hide widget amounts.
    val hideAmounts = appModel.capabilities.allowsAppLock && lock.lockEnabled && lock.hideWidgetAmounts
    // Money and plans reach the file only for paid users whose amounts are not hidden.
    val showsAmounts = premium && !hideAmounts

    val total = appModel.currentWeekTotal
    // With no decisions the week shows the first-diff prompt; with three, for example, it shows
    // diffsLogged(3).
    val week = WidgetSnapshot.Week(
        total = MoneyFormatting.weekTotalOrReady(total.diffCents, words.ready),
        decisions = if (total.decisionCount == 0) words.logFirstDiff else words.diffsLogged(total.decisionCount),
    )

    // Both the waiting plans and the next scheduled plan are judged at the same now, so the chosen
    // check-in matches this snapshot's time.
    val plans = appModel.waitingPlans(now.toEpochMilli())
    // The same check-in Home would show; the countdown is paid-only.
    val checkIn = (HomeCheckIn.choose(
        plans,
        appModel.nextScheduledPlan(now.toEpochMilli()),
        premium && ShowCountdownPreferenceStore(directory).load(),
    ) as? HomeCheckIn.Countdown)
        ?.plan?.let { plan ->
            WidgetSnapshot.CheckIn(
                label = plan.label,
                time = checkInTime(Instant.ofEpochMilli(plan.checkInAtMillis), now, todayText = words.today),
                atMillis = plan.checkInAtMillis,
            )
        }

    // Only the first active goal in the model's list order is shown; later active goals are
    // ignored.
    val goal = appModel.goals.firstOrNull { it.status == GoalStatus.ACTIVE }?.let { saving ->
        WidgetSnapshot.Goal(
            name = saving.name,
            saved = MoneyFormatting.string(saving.allocatedCents),
            ofTarget = words.ofTarget(MoneyFormatting.string(saving.targetCents)),
            progress = progress(saving.allocatedCents, saving.targetCents),
            photo = saving.photoRef?.let { widgetPhoto(it, directory)?.absolutePath },
        )
    }

    return WidgetSnapshot(
        isPremium = premium,
        hidden = hideAmounts,
        // The three blocks are withheld together.
        week = if (showsAmounts) week else null,
        checkIn = if (showsAmounts) checkIn else null,
        goal = if (showsAmounts) goal else null,
        labels = words.labels,
    )
}

/** Share of [target] already saved, clamped to 0..1; zero when there is no positive target. */
fun progress(saved: Cents, target: Cents): Double =
    if (target.value <= 0L) 0.0 else (saved.value.toDouble() / target.value).coerceIn(0.0, 1.0)

/**
 * Check-in time as "<day> <clock>": [todayText] for today, the short weekday name within the next six
 * days, otherwise the short month and day.
 */
fun checkInTime(
    at: Instant,
    now: Instant,
    zone: ZoneId = ZoneId.systemDefault(),
    locale: Locale = Locale.getDefault(),
    todayText: String = "Today",
): String {
    // Both instants are converted in the same zone, so "today" and the plan's day are compared as
    // local calendar dates.
    val local = at.atZone(zone)
    val day = local.toLocalDate()
    val today = now.atZone(zone).toLocalDate()
    val clock = plannedCheckInClock(local.toLocalTime(), locale)
    val phrase = when {
        day == today -> todayText
        // The weekday name covers tomorrow through six days ahead. If today is Monday, a plan on
        // Sunday shows "Sun", while next Monday falls to month and day, as do past days.
        day.isAfter(today) && day.isBefore(today.plusDays(7)) ->
            DateTimeFormatter.ofPattern("EEE", locale).format(day)
        else -> shortMonthDay(day, locale)
    }
    return "$phrase $clock"
}

/**
 * Keeps one downscaled JPEG copy of a goal's photo for the widget, deleting copies of other photos.
 * Returns null when the source cannot be read or the copy cannot be written.
 */
private fun widgetPhoto(photoRef: String, directory: File): File? {
    // The cache name is keyed on photoRef, so a new photo gets a new file and the old copy is
    // removed below.
    val name = "widget-photo-$photoRef"
    val target = File(directory, name)
    // Earlier copies are removed even when this one is already cached.
    directory.listFiles { file -> file.name.startsWith("widget-photo-") && file != target }
        ?.forEach(File::delete)
    // A cached copy is reused as it is, without comparing it to the source photo.
    if (target.isFile) return target
    val source = File(File(directory, "GoalPhotos"), photoRef)
    // A read error or an unsupported format, for which ImageIO.read gives null, both return null
    // here.
    val image: BufferedImage = runCatching { ImageIO.read(source) }.getOrNull() ?: return null
    // Scaling only shrinks: 1280x960 gives a scale of 0.5 and becomes 640x480, while 300x200 keeps
    // a scale of 1.0 and stays the same size.
    val scale = minOf(1.0, WIDGET_PHOTO_PIXELS.toDouble() / maxOf(image.width, image.height))
    val width = (image.width * scale).toInt().coerceAtLeast(1)
    val height = (image.height * scale).toInt().coerceAtLeast(1)
    // The copy is plain RGB with no alpha channel, since JPEG stores none.
    val resized = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    resized.createGraphics().apply {
        setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        drawImage(image, 0, 0, width, height, null)
        // Disposing frees the graphics context once drawing ends.
        dispose()
    }
    // ImageIO.write returns false when no JPEG writer is available, and then no path is reported.
    return if (ImageIO.write(resized, "jpg", target)) target else null
}
