package com.telvovia.desktop.support

import java.io.File

/**
 * Persists the confetti-on-skip preference under the key "confettiOnSkip"
 * (see [OnByDefaultPreference]).
 */
class ConfettiOnSkipPreferenceStore(
    directory: File = AppStorageDirectory.resolve()
) : OnByDefaultPreference("confettiOnSkip", directory)
