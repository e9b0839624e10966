package com.telvovia.desktop.support

import java.io.File
import java.util.Properties

/**
 * The user's chosen currency and its minor-unit digits, persisted as a small
 * Java Properties file. Read and write failures are ignored.
 */
public class CurrencyPreferenceStore(directory: File = AppStorageDirectory.resolve()) {

    private val file = File(directory, "preferences.properties")

    private fun read(): Properties {
        val props = Properties()
        // A missing or unreadable file leaves the properties empty, so every loader falls back to
        // its default.
        runCatching {
            if (file.exists()) file.inputStream().use(props::load)
        }
        return props
    }

    /**
     * The ISO 4217 code the user explicitly chose, or null when they have not
     * chosen one.
     */
    public fun loadChosen(): String? =
        read().getProperty(KEY_CODE)?.takeIf { it.isNotBlank() }?.uppercase()

    /** The chosen currency code, defaulting to the device's currency code. */
    public fun load(): String =
        loadChosen() ?: SupportedCurrency.deviceCode()

    /** Minor-unit digits for the chosen currency, defaulting to its catalogue
     *  entry. */
    public fun loadDigits(): Int =
        read().getProperty(KEY_DIGITS)?.toIntOrNull()
            ?: SupportedCurrency.minorUnitDigits(load())

    public fun save(code: String, digits: Int) {
        // Existing entries are read first so that keys other than these two survive the rewrite.
        val props = read()
        props.setProperty(KEY_CODE, code.uppercase())
        props.setProperty(KEY_DIGITS, digits.toString())
        runCatching {
            // The directory may not exist yet on first save.
            file.parentFile?.mkdirs()
            file.outputStream().use { props.store(it, "Keep the Diff") }
        }
    }

    /** Apply the persisted choice to the process-wide formatting override. */
    public fun apply() {
        // Passes null when nothing was chosen, not the device default that load would supply.
        MoneyFormatting.currencyCode = loadChosen()
    }

    private companion object {
        const val KEY_CODE = "currencyCode"
        const val KEY_DIGITS = "currencyMinorUnitDigits"
    }
}
