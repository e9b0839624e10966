package com.telvovia.desktop.support

import java.io.File

// Defaults to showing the countdown.
class ShowCountdownPreferenceStore(directory: File = AppStorageDirectory.resolve()) : OnByDefaultPreference("showCountdown", directory)
