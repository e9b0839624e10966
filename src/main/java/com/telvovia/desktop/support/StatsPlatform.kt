package com.telvovia.desktop.support

/** Platform identifier reported with usage stats on Windows. */
const val WINDOWS_STATS_PLATFORM = "windows_exe"

/** Channel reported with the terms consent. */
const val TERMS_CHANNEL = "direct"
