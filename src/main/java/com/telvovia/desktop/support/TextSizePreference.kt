package com.telvovia.desktop.support

enum class TextSizePreference(val storedValue: String, val label: String, val fontScale: Float) {
    // Smaller is a fixed scale; Standard tracks the system text scale and the two larger
    // presets use at least that scale.
    SMALLER("smaller", "Smaller", 0.9f),
    /**
     * storedValue is what gets persisted, so renaming it makes saved choices load as STANDARD. Its
     * 1.0 fontScale is never used by fontScaleFor.
     */
    STANDARD("standard", "Default", 1.0f),
    LARGER("larger", "Larger", 1.25f),
    LARGEST("largest", "Largest", 1.8f),
    ;

    /**
     * With a system scale of 1.5, LARGER gives 1.5 and SMALLER gives 0.9. With 1.0, LARGER gives
     * 1.25.
     */
    fun fontScaleFor(systemScale: Float): Float = when (this) {
        SMALLER -> fontScale
        STANDARD -> systemScale
        LARGER, LARGEST -> maxOf(fontScale, systemScale)
    }

    companion object {
        /**
         * A null or unrecognized value gives STANDARD.
         */
        fun from(storedValue: String?): TextSizePreference =
            entries.firstOrNull { it.storedValue == storedValue } ?: STANDARD
    }
}
