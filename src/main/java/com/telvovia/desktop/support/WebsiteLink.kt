/*
 * Builds the tagged website link and copies share text to the system clipboard.
 */
package com.telvovia.desktop.support

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

object WebsiteLink {
    /** The website link, tagged with UTM parameters for this app's distribution medium and
        the given [campaign]. */
    fun visit(campaign: String): String =
        "https://app-site.example/?utm_source=app&utm_medium=${distributionMedium()}&utm_campaign=$campaign"

    /** The website's review page, tagged like [visit]. */
    fun review(): String =
        "https://app-site.example/review?utm_source=app&utm_medium=${distributionMedium()}&utm_campaign=review"

    /** Puts [text] on the system clipboard. Best-effort: failures are ignored. */
    fun copyShareText(text: String) {
        // Clipboard errors are swallowed; for example, a headless environment makes
        // getSystemClipboard throw.
        runCatching {
            // A null owner means nothing is notified when other contents later replace this text.
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        }
    }
}
