/*
 * Opens a review destination for the desktop app. When microsoftStoreReviewUri returns a link,
 * rate tries it and then microsoftStoreFallbackUris in order through the browse callback.
 * Otherwise it hands the caller's ReviewVia to openReviewPage. Each path records one
 * store_review_opened event tagged with the route taken.
 */
package com.telvovia.desktop.support

import java.awt.Desktop
import java.net.URI

/**
 * Opens the app's review destination: the Microsoft Store when a store review link is
 * available, otherwise our own review page.
 */
object ReviewActions {

    /** True when a Microsoft Store review link is available. */
    val opensMicrosoftStore: Boolean get() = microsoftStoreReviewUri() != null

    /**
     * Where a tray click lands: the macOS menu bar, or the system tray elsewhere.
     * [osName] defaults to the host OS.
     */
    fun trayVia(osName: String = System.getProperty("os.name") ?: ""): ReviewVia =
        if (osName.lowercase().contains("mac")) ReviewVia.MENU_BAR else ReviewVia.TRAY

    /** Open the store's native review composer, or our review page without a store link. */
    fun rate(
        via: ReviewVia,
        openReviewPage: (ReviewVia) -> Unit,
        browse: (String) -> Boolean = ::browseTo,
    ) {
        val store = microsoftStoreReviewUri()
        if (store != null) {
            Stats.record("store_review_opened", mapOf("store" to "microsoft"))
            // Stops at the first URI that browse reports as opened; if none works nothing is
            // opened, yet the event was already recorded.
            openFirstThatWorks(listOf(store) + microsoftStoreFallbackUris(), browse)
        } else {
            // Without a store link, show our own review page instead.
            Stats.record("store_review_opened", mapOf("store" to "website"))
            openReviewPage(via)
        }
    }

    /** Picks the first destination the OS can open. */
    internal fun openFirstThatWorks(
        uris: List<String>,
        browse: (String) -> Boolean,
    ): String? = uris.firstOrNull { browse(it) }

    /**
     * Success means only that the browse call threw nothing, which lets openFirstThatWorks move on
     * to the next URI when it throws.
     */
    private fun browseTo(uri: String): Boolean =
        runCatching { Desktop.getDesktop().browse(URI(uri)) }.isSuccess
}
