/*
 * Gathers everything a desktop problem report carries and sends it. That covers the report
 * endpoint, the crash archive folder, a device description, a crash context map, diagnostics and a
 * shrunken screenshot. The OS is classed by substrings of `os.name`. On Windows the OS build comes
 * from two registry queries and is computed once, then shared by `crashContext` and `diagnostics`.
 * Screenshots are re-encoded as JPEG at quality 0.8, and the long edge is halved until the bytes
 * fit the limit.
 */
package com.telvovia.desktop.support

import com.telvovia.desktop.APP_VERSION
import com.telvovia.domain.UsageStats
import com.telvovia.wire.Crash
import com.telvovia.wire.CrashContext
import com.telvovia.wire.CrashReports
import com.telvovia.wire.ProblemReport
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

/**
 * The desktop side of problem reports: where the crash archive lives, the
 * device and diagnostics details, and screenshot downscaling.
 */
object ProblemReporting {
    /**
     * Read on every access, so setting the system property redirects later sends without a
     * restart.
     */
    val url: String
        get() = System.getProperty("telvovia.reportUrl") ?: "https://reports.example/api/report"

    /**
     * The archive is the `reports` subfolder of the given directory, which defaults to the app
     * storage directory.
     */
    fun crashReports(directory: File = AppStorageDirectory.resolve()): CrashReports = CrashReports(File(directory, "reports"))

    fun device(
        osName: String = System.getProperty("os.name").orEmpty(),
        osVersion: String = System.getProperty("os.version").orEmpty(),
    ): ProblemReport.Device {
        // Checks are case-insensitive, and "win" is tested first, so a name matching both is
        // treated as Windows.
        val isWindows = osName.lowercase().contains("win")
        val isMac = osName.lowercase().contains("mac")
        val os = when {
            isWindows -> "Windows"
            isMac -> "Mac (download)"
            else -> "Linux"
        }
        // On Windows `osVersion` is `os.name` itself. On macOS it is prefixed with "macOS".
        // Otherwise it is name plus version, trimmed, e.g. "Linux" + "6.1" gives "Linux 6.1", and
        // an empty version leaves just "Linux".
        return ProblemReport.Device(
            os = os,
            appVersion = APP_VERSION.toString(),
            osVersion = if (isWindows) osName else if (isMac) "macOS $osVersion" else "$osName $osVersion".trim(),
            arch = System.getProperty("os.arch").orEmpty(),
        )
    }

    /**
     * `osBuild` joins this machine's `device().osVersion` with the cached build, e.g. "Windows 11
     * 10.0.22631.3155". The trim drops the trailing space when the build is empty.
     */
    fun crashContext(crash: Crash): Map<String, String> = UsageStats.crashContext(
        build = APP_VERSION.toString(),
        screen = crash.screen,
        osBuild = "${device().osVersion} $osBuild".trim(),
        language = SystemLocale.initial.toLanguageTag(),
        sinceLaunchSeconds = crash.uptimeSeconds,
        crumbs = crash.crumbs,
    )

    /** Distribution, build, locale, OS build and Java runtime of this machine. */
    fun diagnostics(): ProblemReport.Diagnostics = ProblemReport.Diagnostics(
        distribution = distributionLabel(),
        build = BuildId.value,
        locale = SystemLocale.initial.toLanguageTag(),
        osBuild = osBuild,
        jvm = "${System.getProperty("java.version").orEmpty()} ${System.getProperty("java.vm.name").orEmpty()}".trim(),
        screen = CrashContext.screen,
        idleSeconds = CrashContext.uptimeSeconds(),
    )

    private fun distributionLabel(): String {
        val os = System.getProperty("os.name").orEmpty().lowercase()
        // Any OS that is neither Windows nor Mac is labelled "linux" without asking
        // `distributionMedium()`.
        if (!os.contains("win") && !os.contains("mac")) return "linux"
        return distributionMedium()
    }

    /** On Windows the build is read from the registry; elsewhere it is `os.version`. */
    private val osBuild: String by lazy {
        // The lazy delegate means the registry is queried at most once per process.
        val os = System.getProperty("os.name").orEmpty().lowercase()
        if (os.contains("win")) windowsBuild() else System.getProperty("os.version").orEmpty()
    }

    /**
     * Any exception from starting or reading the process yields an empty string.
     */
    private fun windowsBuild(): String = runCatching {
        val process = ProcessBuilder(
            "reg",
            "query",
            "HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion",
            "/v",
            "CurrentBuild",
        ).redirectErrorStream(true).start()

        // Waits at most two seconds, then kills the process and gives up. Stderr is merged into
        // stdout, so output is only read after a normal exit.
        if (!process.waitFor(2, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            return@runCatching ""
        }

        // Takes the last whitespace-separated token of the first line naming the value, e.g.
        // "CurrentBuild    REG_SZ    22631" gives "22631".
        val build = process.inputStream.bufferedReader()
            .readLines()
            .firstOrNull { "CurrentBuild" in it }
            ?.trim()
            ?.split(Regex("\\s+"))
            ?.lastOrNull()
            .orEmpty()

        // Only a 4–6 digit build is accepted. It becomes "10.0.22631", with the UBR appended when
        // present, e.g. "10.0.22631.3155". Anything else gives "".
        if (build.matches(Regex("\\d{4,6}"))) "10.0.$build" + ubr().takeIf { it.isNotEmpty() }?.let { ".$it" }.orEmpty() else ""
    }.getOrDefault("")

    /**
     * The registry prints this value in hex, so "0xc53" is stripped to "c53" and parsed base 16 to
     * "3155". Unparsable output gives "".
     */
    private fun ubr(): String = runCatching {
        val process = ProcessBuilder(
            "reg",
            "query",
            "HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion",
            "/v",
            "UBR",
        ).redirectErrorStream(true).start()
        // Same two-second limit as the build query, with the same empty result on timeout.
        if (!process.waitFor(2, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            return@runCatching ""
        }
        process.inputStream.bufferedReader()
            .readLines()
            .firstOrNull { "UBR" in it }
            ?.trim()
            ?.split(Regex("\\s+"))
            ?.lastOrNull()
            .orEmpty()
            .removePrefix("0x")
            .toIntOrNull(16)
            ?.toString()
            .orEmpty()
    }.getOrDefault("")

    /**
     * Passes the current endpoint and returns whatever `ProblemReport.send` reports.
     */
    fun send(report: ProblemReport): Boolean = ProblemReport.send(report, url)

    /**
     * The image as a JPEG, with the long edge halved from [maxEdge] until it
     * fits in [maxBytes], or null if it can't be read or never fits.
     */
    fun screenshot(file: File): ByteArray? = screenshot(file, maxBytes = 3_000_000, maxEdge = 1600)

    /**
     * A read error or an unsupported format both give null before any encoding happens.
     */
    fun screenshot(file: File, maxBytes: Int, maxEdge: Int): ByteArray? {
        val original = runCatching { ImageIO.read(file) }.getOrNull() ?: return null

        var edge = maxEdge
        // With the default 1600 this tries 1600, 800, 400 and 200, then stops at 100. Each try
        // rescales the original image, not the last result. A `maxEdge` below 200 returns null at
        // once.
        while (edge >= 200) {
            val bytes = encode(original, edge)
            if (bytes.size <= maxBytes) return bytes
            edge /= 2
        }
        return null
    }

    private fun encode(source: BufferedImage, edge: Int): ByteArray {
        val (w, h) = ProblemReport.scaledSize(source.width, source.height, edge)
        // RGB without alpha, since JPEG has none. The white background in `drawImage` fills
        // transparent pixels.
        val scaled = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = scaled.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.drawImage(source, 0, 0, w, h, Color.WHITE, null)
        g.dispose()

        return jpeg(scaled)
    }

    private fun jpeg(image: BufferedImage): ByteArray {
        // Uses the first registered JPEG writer.
        val writer = ImageIO.getImageWritersByFormatName("jpg").next()
        return ByteArrayOutputStream().use { out ->
            ImageIO.createImageOutputStream(out).use { stream ->
                writer.output = stream
                val params = writer.defaultWriteParam.apply {
                    // Explicit mode must be set before a compression quality can be assigned.
                    compressionMode = ImageWriteParam.MODE_EXPLICIT
                    compressionQuality = 0.8f
                }
                writer.write(null, IIOImage(image, null, null), params)
                writer.dispose()
            }
            // The bytes are taken only after the image stream is closed, which pushes its cached
            // output into `out`.
            out.toByteArray()
        }
    }
}
