package com.telvovia.desktop.license

/** Start linking, returning the start result. */
suspend fun LicenseClient.startLink() = start()
