package com.telvovia.desktop.support

import java.io.File

/**
 * Mirrors the desktop app's state file and goal photos into the macOS App
 * Group container, so other apps in the same group can read them.
 *
 * The local copy stays authoritative: [mirror] is a one-way, best-effort
 * copy from the local storage directory into the shared container.
 */
object MacGroupContainer {
    /** App Group identifier the shared container is named after. */
    const val GROUP = "XXXXXXXXXX.group.com.telvovia.desktop"

    /**
     * Shared-container directory under the user's Library folder, or null
     * when not running on macOS.
     */
    fun directory(
        osName: String = System.getProperty("os.name").orEmpty(),
        userHome: String = System.getProperty("user.home").orEmpty()
    ): File? {
        val os = osName.lowercase()
        // Matching is case-insensitive on os.name. An empty os.name is not macOS.
        val isMac = "mac" in os || "darwin" in os
        if (!isMac) return null
        return File(userHome, "Library/Group Containers/$GROUP/TelvoVia")
    }

    /**
     * Copies `state.json` and the goal photos from [from] into the shared
     * container, creating the container directory on first use. Best-effort:
     * a shared-container failure is logged, never surfaced.
     */
    fun mirror(
        from: File = AppStorageDirectory.resolve(),
        into: File? = directory()
    ) {
        // With no container directory (not macOS), mirroring does nothing.
        val destination = into ?: return
        try {
            destination.mkdirs()
            val source = File(from, "state.json")
            // If there is no local state.json, the container's existing copy is left untouched.
            if (source.isFile) {
                // Temp-then-atomic-rename: readers of the container must
                // never see a half-written file.
                val temp = File(destination, "state.json.tmp")
                source.copyTo(temp, overwrite = true)
                replaceFileAtomically(temp, File(destination, "state.json"))
            }
            mirrorPhotos(from = File(from, "GoalPhotos"), into = File(destination, "GoalPhotos"))
        } catch (e: Throwable) {
            System.err.println("Keep the Diff: could not mirror into the group container: $e")
        }
    }

    /**
     * Mirrors reference photos by name: removes photos no longer present
     * locally and copies those whose size differs, through a temp file and an
     * atomic rename.
     */
    private fun mirrorPhotos(from: File, into: File) {
        // A missing photo folder yields no sources. Local leftover .tmp files are never mirrored.
        val sources = from.listFiles()?.filter { it.isFile && !it.name.endsWith(".tmp") }
            ?: emptyList()
        // Avoids creating an empty GoalPhotos folder when there is nothing to mirror.
        if (sources.isEmpty() && !into.exists()) return
        into.mkdirs()
        val wanted = sources.map { it.name }.toSet()
        // Removes every container entry whose name is not a local photo, including stale .tmp
        // files.
        into.listFiles()?.forEach { if (it.name !in wanted) it.delete() }
        for (source in sources) {
            val copy = File(into, source.name)
            // Only length is compared. File.length() is 0 for a missing copy, so any non-empty
            // photo absent from the container gets copied.
            if (copy.length() == source.length()) continue
            val temp = File(into, "${source.name}.tmp")
            source.copyTo(temp, overwrite = true)
            replaceFileAtomically(temp, copy)
        }
    }
}
