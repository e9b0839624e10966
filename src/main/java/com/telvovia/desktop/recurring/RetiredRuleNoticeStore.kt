/*
 * Keeps the set of acknowledged retired rule ids as one comma-joined property, rereading the file
 * on every call; read and write failures are swallowed, so an unreadable file yields an empty set.
 */
package com.telvovia.desktop.recurring

import com.telvovia.desktop.support.AppStorageDirectory
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

class RetiredRuleNoticeStore(directory: File = AppStorageDirectory.resolve()) {
    private val file = File(directory, "preferences.properties")

    private fun read(): Properties = Properties().apply {
        runCatching { if (file.exists()) FileInputStream(file).use { load(it) } }
    }

    fun acknowledged(): Set<String> =
        read().getProperty(KEY)?.split(',')?.filter { it.isNotBlank() }?.toSet().orEmpty()

    fun acknowledge(ruleId: String) {
        // Loads the whole file so other keys survive the rewrite.
        val properties = read()
        // Set union drops duplicates, so stored "a,b" plus "b" stays "a,b".
        properties.setProperty(KEY, (acknowledged() + ruleId).joinToString(","))
        runCatching {
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { properties.store(it, "Keep the Diff preferences") }
        }
    }

    private companion object {
        const val KEY = "acknowledgedRetiredRules"
    }
}
