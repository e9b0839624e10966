/*
 * Reads the build identifier once, lazily, from a classpath resource.
 */
package com.telvovia.desktop.support

/**
 * The identifier of this build, read from a `build-id.txt` classpath resource.
 * A value of "unknown" reads as empty here.
 */
object BuildId {
    /** The build identifier, or empty when the resource is absent or
     *  unreadable. */
    val value: String by lazy {
        // A missing resource or a read failure gives an empty value, and the result is trimmed
        // before the "unknown" check and the 40-character cap.
        val raw = runCatching {
            BuildId::class.java.getResourceAsStream("/build-id.txt")
                ?.use { stream -> stream.readBytes().toString(Charsets.UTF_8).trim() }
        }.getOrNull().orEmpty()
        // Cap at 40 characters.
        (raw.takeIf { it != "unknown" }.orEmpty()).take(40)
    }
}
