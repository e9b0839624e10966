package com.telvovia.desktop.support

import java.io.File

/**
 * Durable store for the weekly recap preference, stored under the "weeklyRecap" key. Default ON.
 */
class WeeklyRecapPreferenceStore(
    directory: File = AppStorageDirectory.resolve(),
) : OnByDefaultPreference("weeklyRecap", directory)
