package com.telvovia.desktop.support

/** Requests raised from the tray menu. */
internal enum class TrayRequest {
    /**
     * Reordering these constants changes their ordinals and the order values() returns.
     */
    UPGRADE, PLAN_SPEND, SYNC, LOCK, WHATS_NEW, LANGUAGE, WELCOME_GUIDE, REQUEST_FEATURE, REPORT_BUG
}
