package com.telvovia.desktop.license

/** One check on the linking code of a ready [started] result — [LicenseClient.PollResult].
 *  A thin wrapper over [LicenseClient.poll]. */
fun pollLink(client: LicenseClient, started: LicenseClient.StartResult): LicenseClient.PollResult =
    client.poll((started as LicenseClient.StartResult.Ready).code)
