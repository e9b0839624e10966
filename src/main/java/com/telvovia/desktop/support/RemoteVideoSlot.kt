/*
 * Keeps at most one server-published intro clip on disk and decides when to replace it. A
 * background refresh fetches a manifest and validates it with parse, then downloads the clip only
 * when the manifest version differs from cachedVersion. keep checks the download's hash and size,
 * copies it over the cached clip and writes a "version sha" descriptor. cachedClip and
 * cachedVersion read that descriptor back and re-hash the clip on every call, so a clip whose
 * bytes no longer match is treated as absent. The clip and descriptor files are the only state
 * shared between the refresh thread and readers.
 */
package com.telvovia.desktop.support

import java.io.File
import java.io.FileInputStream
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration
import java.util.Locale

/**
 * Remote first-run-video slot for desktop: fetch a small manifest from the server, download
 * the mp4 only when the published version differs from the cached one, and persist exactly
 * one clip plus a version+sha descriptor. Callers use [cachedClip], which is null when no
 * valid clip is cached.
 *
 * Pure functions are separated from I/O. File-touching logic takes an explicit [dir].
 * HTTP never blocks the caller — [refreshInBackground] runs on a daemon thread.
 */
object RemoteVideoSlot {

    data class Manifest(
        val version: String,
        /** https URL of the mp4 to hotlink-then-cache. */
        val url: String,
        /** Optional; when present the downloaded file must match, otherwise it is discarded. */
        val sha256: String? = null,
        val poster: String? = null,
    )

    /** Pure: extract + validate a manifest from `/api/intro-video` JSON. No filesystem. */
    fun parse(body: String): Manifest? {
        /**
         * The version is reduced to letters, digits, '-' and '.', so it can never contain a space
         * and split the descriptor wrongly; for example "v 1/2" becomes "v12", and a version left
         * empty rejects the whole manifest.
         */
        val version = parseField(body, "version")
            ?.filter { it.isLetterOrDigit() || it == '-' || it == '.' }
            ?.takeIf { it.isNotEmpty() } ?: return null
        /**
         * A missing or non-https video rejects the manifest, whereas a non-https poster below is
         * merely dropped.
         */
        val url = parseField(body, "video")?.takeIf { it.startsWith("https://") } ?: return null
        val sha = parseField(body, "sha256")?.lowercase()
        /**
         * The hash is lowercased first so uppercase hex still compares equal to the lowercase
         * output of sha256; any other length or character rejects the manifest.
         */
        if (sha != null && !Regex("[0-9a-f]{64}").matches(sha)) return null
        val poster = parseField(body, "poster")?.takeIf { it.startsWith("https://") }
        return Manifest(version, url, sha, poster)
    }

    /** Pure: lowercase hex SHA-256 of the file's bytes. */
    fun sha256(file: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val b = ByteArray(65536)
            // Reads in 64 KiB chunks so large clips are hashed without loading them whole; read
            // returns -1 at end of stream.
            while (true) {
                val n = input.read(b)
                if (n < 0) break
                d.update(b, 0, n)
            }
        }
        // Each byte becomes two hex digits, giving a 64-character string that matches the pattern
        // parse accepts.
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    // --- file-touching, testable via an explicit directory ---

    private fun folder(): File = File(AppStorageDirectory.resolve(), "video").apply { mkdirs() }

    /**
     * Both paths use fixed names, so a new download always overwrites the previous clip rather
     * than adding files.
     */
    private fun clipFile(dir: File = folder()) = File(dir, "first-run-remote.mp4")

    private fun versionFile(dir: File = folder()) = File(dir, "first-run-remote.version")

    /** The cached remote clip if it exists and still matches its recorded sha; else null. */
    fun cachedClip(dir: File = folder()): File? {
        val clip = clipFile(dir)
        val recorded = runCatching {
            // The descriptor holds "<version> <sha>"; a missing or unreadable file gives null here
            // and means no clip.
            versionFile(dir).readText().trim().split(" ")
        }.getOrNull() ?: return null
        // Anything other than exactly two space-separated fields, or a missing clip file, counts
        // as no cache.
        if (recorded.size != 2 || !clip.isFile) return null
        val actual = runCatching { sha256(clip) }.getOrNull()
        // The clip is re-hashed on each call, so a truncated or altered file is rejected even
        // while its descriptor exists.
        return if (actual == recorded[1]) clip else null
    }

    /** The cached clip's version string, or null. */
    fun cachedVersion(dir: File = folder()): String? {
        // The version is reported only when the clip itself checks out, so a descriptor without a
        // matching clip makes the next refresh download again.
        cachedClip(dir) ?: return null
        return runCatching {
            versionFile(dir).readText().trim().split(" ")[0]
        }.getOrNull()
    }

    /**
     * Persist a freshly downloaded [download] file as the cached clip, verifying checksum +
     * minimal size first. Returns true once installed; replaces any old clip.
     * Pure of HTTP — the downloader hands us the temp file.
     */
    fun keep(manifest: Manifest, download: File, dir: File = folder()): Boolean {
        val actual = runCatching { sha256(download) }.getOrNull()
        // Rejects the download when hashing fails, the file is under 1000 bytes, or the manifest
        // names a sha that differs; the temp file is removed in each case.
        if (actual == null || download.length() < 1_000L ||
            (manifest.sha256 != null && actual != manifest.sha256)
        ) {
            download.delete()
            return false
        }
        val target = clipFile(dir)
        return runCatching {
            download.copyTo(target, overwrite = true)
            download.delete()
            // Written after the copy; until then the old descriptor's sha does not match the new
            // bytes, so cachedClip reports no clip rather than a wrong version.
            versionFile(dir).writeText("${manifest.version} $actual")
            true
        }.getOrDefault(false)
    }

    /**
     * Fire-and-forget background refresh: fetch the manifest, download the video only when the
     * version differs from the cached one. Never blocks the caller.
     */
    fun refreshInBackground(language: String = Locale.getDefault().toLanguageTag()) {
        val thread = Thread {
            runCatching {
                // Redirects are not followed, so a manifest or video URL that answers with one
                // gets a non-200 status and is skipped.
                val http = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(5))
                    .followRedirects(HttpClient.Redirect.NEVER)
                    .build()
                // With no valid cache the empty string can never equal a parsed version, because
                // parse rejects empty versions, so any published clip is downloaded.
                val have = cachedVersion() ?: ""
                val manifestUrl = ServerUrl.base +
                    "/api/intro-video?device=desktop&lang=" +
                    URLEncoder.encode(language, "UTF-8");
                val r = http.send(
                    HttpRequest.newBuilder(URI.create(manifestUrl))
                        .timeout(Duration.ofSeconds(8)).GET().build(),
                    HttpResponse.BodyHandlers.ofString()
                )
                // Every failure path returns quietly, and runCatching also absorbs network
                // exceptions, leaving the existing cache untouched.
                if (r.statusCode() != 200) return@runCatching
                val m = parse(r.body()) ?: return@runCatching
                if (m.version == have) return@runCatching
                val temp = File.createTempFile("ktd-video", ".part")
                val got = try { http.send(
                    HttpRequest.newBuilder(URI.create(m.url))
                        .timeout(Duration.ofMinutes(3)).GET().build(),
                    HttpResponse.BodyHandlers.ofFile(temp.toPath())
                ) } catch (e: Throwable) { temp.delete(); throw e }
                // Only a 200 response reaches keep, which verifies and installs the file or
                // deletes it; any other status deletes the partial file here.
                if (got.statusCode() == 200) keep(m, temp) else temp.delete()
            }
        }.apply { isDaemon = true; start() }
    }

    /** Extracts the first string value of the JSON field [name] from [body], or null. */
    private fun parseField(body: String, name: String): String? =
        Regex("\"$name\"\\s*:\\s*\"([^\"]+)\"").find(body)?.groupValues?.get(1)
}
