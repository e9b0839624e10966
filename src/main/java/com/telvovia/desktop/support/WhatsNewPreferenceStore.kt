package com.telvovia.desktop.support

import java.io.File
import java.util.Properties

/**
 * Persiste les préférences des nouveautés : la dernière version vue et un réglage
 * « ne plus suggérer », dans le fichier `preferences.properties`.
 */
class WhatsNewPreferenceStore(
    directory: File = AppStorageDirectory.resolve(),
) {
    private val file = File(directory, "preferences.properties")

    /**
     * A missing or unreadable file yields empty Properties, so the getters fall back to null or
     * false.
     */
    private fun read(): Properties =
        Properties().apply { runCatching { if (file.exists()) file.inputStream().use { load(it) } } }

    /**
     * Rereads the file before each change so other stored keys survive; a failed write is silently
     * dropped.
     */
    private fun write(mutate: Properties.() -> Unit) {
        val props = read().apply(mutate)
        runCatching {
            file.parentFile?.mkdirs()
            file.outputStream().use { props.store(it, "Keep the Diff preferences") }
        }
    }

    /** Dernière version dont l'utilisateur a vu les nouveautés (null = jamais enregistrée). */
    var lastSeenVersion: String?
        get() = read().getProperty(KEY_VERSION)
        set(value) = write { setProperty(KEY_VERSION, value.orEmpty()) }

    /** « Ne plus suggérer » : empêche l'affichage automatique des nouveautés. */
    var disabled: Boolean
        get() = read().getProperty(KEY_DISABLED)?.toBooleanStrictOrNull() ?: false
        set(value) = write { setProperty(KEY_DISABLED, value.toString()) }

    private companion object {
        /**
         * Setting null stores an empty string, which reads back as "" rather than null.
         */
        const val KEY_VERSION = "whatsNewLastSeenVersion"
        const val KEY_DISABLED = "whatsNewDisabled"
    }
}
