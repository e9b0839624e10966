package com.telvovia.desktop.support

/**
 * The system-tray popup menu, modelled as pure [TrayMenuEntry] data (instead of calling `Menu(...)`
 * here) so adding/removing an item or reordering is a one-line change *in this file*, and so the
 * list's exact contents are unit-test-able. Only the labels are passed in (already in the user's
 * language); the emoji prefixes are hard-coded.
 */
object TrayMenu {
    /**
     * Returns the entries in display order. That order comes from the list below, not from the
     * parameter order: onRate is declared before onShare but shows after Lock. The toggle row's
     * label follows widgetShowing. Without the upgrade row the result has 17 entries (14 actions,
     * 3 separators); with it, 19.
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
        onLock: () -> Unit,
        onWhatsNew: () -> Unit,
        onVisitWebsite: () -> Unit,
        onLanguage: () -> Unit,
        onWelcomeGuide: () -> Unit,
        onReportBug: () -> Unit,
        onRequestFeature: () -> Unit,
        onQuit: () -> Unit,
        showUpgrade: Boolean = false,
        onUpgrade: () -> Unit = {},
    ): List<TrayMenuEntry> {
        // Only when showUpgrade is set; pinned to the very top of the menu, followed by a separator.
        val upgradeSection = if (showUpgrade) {
            listOf(
                TrayMenuEntry.Action("🧾  ${labels.upgradeToPlus}", onUpgrade),
                TrayMenuEntry.Separator,
            )
        } else emptyList()
        // Log-a-diff, Open, the widget toggle and Quit carry no emoji prefix. Quit always stays
        // last, behind its own separator.
        return upgradeSection + listOf(
            TrayMenuEntry.Action(labels.logADiff, onLogADiff),
            TrayMenuEntry.Separator,
            TrayMenuEntry.Action(labels.openApp, onOpen),
            TrayMenuEntry.Action(if (widgetShowing) labels.hideWidget else labels.showWidget, onToggleWidget),
            TrayMenuEntry.Separator,
            TrayMenuEntry.Action("🔄  ${labels.sync}", onSync),
            TrayMenuEntry.Action("📤  ${labels.share}", onShare),
            TrayMenuEntry.Action("🔒  ${labels.lock}", onLock),
            TrayMenuEntry.Action("⭐  ${labels.rate}", onRate),
            TrayMenuEntry.Action("✨  ${labels.whatsNew}", onWhatsNew),
            TrayMenuEntry.Action("🌐  ${labels.visitWebsite}", onVisitWebsite),
            TrayMenuEntry.Action("🔤  ${labels.language}", onLanguage),
            TrayMenuEntry.Action("📖  ${labels.welcomeGuide}", onWelcomeGuide),
            TrayMenuEntry.Action("💡  ${labels.requestFeature}", onRequestFeature),
            TrayMenuEntry.Action("🐞  ${labels.reportBug}", onReportBug),
            TrayMenuEntry.Separator,
            TrayMenuEntry.Action(labels.quit, onQuit),
        )
    }
}
