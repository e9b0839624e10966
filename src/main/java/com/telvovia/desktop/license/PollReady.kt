package com.telvovia.desktop.license

/** Poll with the code of the ready start result [started]. */
suspend fun LicenseClient.pollReady(started: LicenseClient.StartResult.Ready) = poll(started.code)
