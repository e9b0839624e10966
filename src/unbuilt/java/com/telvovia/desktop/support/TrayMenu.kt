/*
 * Builds the tray's entries as a plain ordered list from localized labels, the widget's visibility
 * and one callback per entry. Each action is wrapped with tracked under the area "tray", so a
 * click is recorded before its callback runs. The object holds no state, so every call returns a
 * new list.
 */
package com.telvovia.desktop.support

/**
 * The tray's menu model: the list of entries built from the given labels and state.
 */
object TrayMenu {
    /**
     * showUpgrade defaults to false, and onUpgrade is used only when it is true.
     */
    fun items(
        labels: TrayMenuLabels,
        widgetShowing: Boolean,
        onLogADiff: () -> Unit,
        onOpen: () -> Unit,
        onToggleWidget: () -> Unit,
        onSync: () -> Unit,
        onRate: () -> Unit,
        onShare: () -> Unit,
        onSendFeedback: () -> Unit,
        onLock: () -> Unit,
        onWhatsNew: () -> Unit,
        onVisitWebsite: () -> Unit,
        onLanguage: () -> Unit,
        onWelcomeGuide: () -> Unit,
        onQuit: () -> Unit,
        /** Show the "Upgrade to Plus" entry at the top of the menu. */
        showUpgrade: Boolean = false,
        onUpgrade: () -> Unit = {},
    ): List<TrayMenuEntry> {
        // When showUpgrade is true, the upgrade action and a separator are prepended.
        val upgradeEntry = if (showUpgrade) {
            listOf(
                TrayMenuEntry.Action("🧾  ${labels.upgradeToPlus}", tracked("tray", "open_upgrade", action = onUpgrade)),
                TrayMenuEntry.Separator,
            )
        } else {
            // When showUpgrade is false, the list begins directly with the log-a-diff entry.
            emptyList()
        }
        // The order here is the menu order: 16 entries without the upgrade block, or 18 with it.
        // The widget entry's label and recorded value both come from widgetShowing at build time,
        // so a showing widget yields the hide label and the value "hide".
        return upgradeEntry + listOf(
            TrayMenuEntry.Action(labels.logADiff, tracked("tray", "log_diff", action = onLogADiff)),
            TrayMenuEntry.Action(labels.openApp, tracked("tray", "open_app", action = onOpen)),
            TrayMenuEntry.Separator,
            TrayMenuEntry.Action("⭐  ${labels.rate}", tracked("tray", "rate", action = onRate)),
            TrayMenuEntry.Action("📤  ${labels.share}", tracked("tray", "share", action = onShare)),
            TrayMenuEntry.Action("💬  ${labels.sendFeedback}", tracked("tray", "send_feedback", action = onSendFeedback)),
            TrayMenuEntry.Action("🌐  ${labels.visitWebsite}", tracked("tray", "visit_website", action = onVisitWebsite)),
            TrayMenuEntry.Action("🔄  ${labels.sync}", tracked("tray", "sync", action = onSync)),
            TrayMenuEntry.Action("🔒  ${labels.lock}", tracked("tray", "lock", action = onLock)),
            TrayMenuEntry.Action("✨  ${labels.whatsNew}", tracked("tray", "open_whats_new", action = onWhatsNew)),
            TrayMenuEntry.Action("🔤  ${labels.language}", tracked("tray", "open_language", action = onLanguage)),
            TrayMenuEntry.Action("📖  ${labels.welcomeGuide}", tracked("tray", "open_welcome_guide", action = onWelcomeGuide)),
            TrayMenuEntry.Separator,
            TrayMenuEntry.Action(
                if (widgetShowing) labels.hideWidget else labels.showWidget,
                tracked("tray", "toggle_widget", if (widgetShowing) "hide" else "show", onToggleWidget),
            ),
            TrayMenuEntry.Separator,
            TrayMenuEntry.Action(labels.quit, tracked("tray", "quit", action = onQuit)),
        )
    }
}
