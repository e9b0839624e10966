package com.telvovia.desktop.update

/** Finds out whether a newer release than the running one is out. */
interface UpdateChecker {
    suspend fun checkForUpdate(): UpdateCheckResult
}

/**
 * The checker the app runs: the appcast feed, or the one named by the `telvovia.updateFeed`
 * system property (a stand-in; it must still be `https://`).
 */
fun defaultUpdateChecker(currentVersion: Version): UpdateChecker = DistributionUpdateChecker(
    currentVersion,
    System.getProperty("telvovia.updateFeed") ?: DistributionUpdateChecker.DEFAULT_FEED_URL,
)
