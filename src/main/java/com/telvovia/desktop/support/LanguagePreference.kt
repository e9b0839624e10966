package com.telvovia.desktop.support

import java.util.Locale

/**
 * In-app language override. [SYSTEM] means "don't override": the system
 * locale passed in by the caller is used as is.
 */
enum class LanguagePreference(
    /** Stable persisted key. */
    val storedValue: String,
    /** BCP-47 tag to apply as the active locale, or null for "follow the system". */
    val tag: String?,
    /** Endonym (native name) of the language. */
    val nativeName: String
) {
    /** "Follow my system language". */
    SYSTEM("system", null, "System"),
    ENGLISH("en", "en", "English"),
    GERMAN("de", "de", "Deutsch"),
    SPANISH("es", "es", "Español (España)"),
    SPANISH_MEXICO("es-MX", "es-MX", "Español (México)"),
    FRENCH("fr", "fr", "Français"),
    ITALIAN("it", "it", "Italiano"),
    JAPANESE("ja", "ja", "日本語"),
    KOREAN("ko", "ko", "한국어"),
    PORTUGUESE_BRAZIL("pt-BR", "pt-BR", "Português (Brasil)"),
    CHINESE_SIMPLIFIED("zh-Hans", "zh-Hans", "简体中文"),
    CHINESE_TRADITIONAL("zh-Hant", "zh-Hant", "繁體中文"),
    DUTCH("nl", "nl", "Nederlands"),
    TURKISH("tr", "tr", "Türkçe"),
    POLISH("pl", "pl", "Polski"),
    SWEDISH("sv", "sv", "Svenska"),
    INDONESIAN("id", "id", "Bahasa Indonesia"),
    ARABIC("ar", "ar", "العربية"),
    HINDI("hi", "hi", "हिन्दी"),
    HEBREW("he", "he", "עברית"),
    THAI("th", "th", "ไทย"),
    VIETNAMESE("vi", "vi", "Tiếng Việt");

    /** True for the right-to-left languages among the explicit choices. */
    val isRtl: Boolean get() = this == ARABIC || this == HEBREW

    /**
     * True when this preference renders right-to-left. For [SYSTEM] the
     * answer comes from the language of [systemLocale].
     */
    fun isRtlFor(systemLocale: Locale): Boolean {
        if (this != SYSTEM) {
            return isRtl
        }
        // For SYSTEM, localeFor returns systemLocale unchanged. Hebrew is checked as both "he" and
        // "iw", the older code java.util.Locale can report.
        return localeFor(systemLocale).language in setOf("ar", "he", "iw")
    }

    /**
     * The concrete locale to apply for this preference, using [systemLocale]
     * to fill in for [SYSTEM] and to supply the country-code portion of tags
     * that have no fixed region.
     */
    fun localeFor(systemLocale: Locale): Locale {
        val explicitTag = tag ?: return systemLocale
        // Regional tags ignore the system country, so zh-Hant gives zh_TW even on an en_US system.
        val mapped = RESOURCE_REGION[explicitTag]
        if (mapped != null) {
            return mapped
        }
        // Other tags borrow the system country, so GERMAN on an en_US system gives de_US. With no
        // country, the locale is language-only.
        val country = systemLocale.country
        return if (country.isNotEmpty()) {
            Locale(explicitTag, country)
        } else {
            Locale(explicitTag)
        }
    }

    /**
     * The locale money/number formatters should use: the language of
     * [localeFor], but the region of [systemLocale] rather than the one
     * implied by the language pick.
     */
    fun moneyLocaleFor(systemLocale: Locale): Locale {
        // Formats follow where the user is, not the language pick: PORTUGUESE_BRAZIL on de_DE
        // gives pt_DE here, while localeFor gives pt_BR.
        val language = localeFor(systemLocale).language
        val country = systemLocale.country
        return if (country.isNotEmpty()) Locale(language, country) else Locale(language)
    }

    /**
     * The concrete BCP-47 tag for this preference: the literal tag, or for
     * [SYSTEM] the tag matching [system], if there is one.
     */
    fun effectiveTag(system: Locale = Locale.getDefault()): String?
        = tag ?: tagFor(system)

    companion object {
        // A null or unknown stored value falls back to SYSTEM.
        fun from(storedValue: String?): LanguagePreference
            = entries.firstOrNull { it.storedValue == storedValue } ?: SYSTEM

        /**
         * The tag of the preference matching [locale], or null when that
         * locale is English or has no matching entry.
         */
        fun tagFor(locale: Locale): String? {
            // Older Java codes are mapped to the ones the entries use.
            val normalized = when (locale.language) {
                "iw" -> "he"
                "in" -> "id"
                else -> locale.language
            }
            // Spanish with no country or ES maps to "es", and any other country (es_AR) to
            // "es-MX". Chinese counts as Traditional by Hant script or TW/HK/MO region.
            val matching = when (normalized) {
                "es" -> if (locale.country == "ES" || locale.country.isEmpty()) "es" else "es-MX"
                "pt" -> "pt-BR"
                "zh" -> if (locale.script == "Hant" || locale.country in setOf("TW", "HK", "MO")) "zh-Hant" else "zh-Hans"
                else -> normalized
            }
            // English is excluded, so an English system gets null. An empty or unknown language
            // matches no entry and also gives null.
            return entries
                .firstOrNull { it.tag == matching && it != ENGLISH }
                ?.tag
        }

        /** Tags that always resolve to a fixed region. */
        private val RESOURCE_REGION = mapOf(
            "zh-Hans" to Locale("zh", "CN"),
            "zh-Hant" to Locale("zh", "TW"),
            "pt-BR" to Locale("pt", "BR"),
            "es-MX" to Locale("es", "MX"),
        )
    }
}
