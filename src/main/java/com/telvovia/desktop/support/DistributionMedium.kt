package com.telvovia.desktop.support

/**
 * Distribution medium for this desktop build, derived from the OS name.
 */
fun distributionMedium(osName: String = System.getProperty("os.name").orEmpty()): String =
    if (osName.lowercase().contains("mac")) "mac-download" else "windows"
