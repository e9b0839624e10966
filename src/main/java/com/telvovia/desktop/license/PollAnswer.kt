package com.telvovia.desktop.license

/** Poll the license server for [code]. */
suspend fun LicenseClient.pollAnswer(code: String) = poll(code)
