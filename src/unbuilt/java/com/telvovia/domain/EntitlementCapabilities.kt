/*
 * Holds a feature-access profile as eleven independent boolean flags, and as a data class two
 * profiles are equal only when every flag matches.
 */
package com.telvovia.domain

/**
 * What an entitlement grants, as a set of capability flags.
 */
data class EntitlementCapabilities(
    val allowsFullHistory: Boolean,
    val allowsCategories: Boolean,
    val allowsMultipleGoals: Boolean,
    val allowsWidgets: Boolean,
    val allowsWatchApp: Boolean,
    val allowsDesktopApps: Boolean,
    val allowsExport: Boolean,
    val allowsCrossDeviceSync: Boolean,
    val allowsRecurringDiffs: Boolean,
    val allowsRecapArchive: Boolean,
    val allowsAppLock: Boolean,
) {
    /**
     * Both presets are built once, when the companion is first used, and every caller shares the
     * same instances; since all properties are vals, a mixed profile comes from copy, e.g.
     * free.copy(allowsExport = true) leaves the other ten flags false.
     */
    companion object {
        /** Free tier — everything off. */
        val free = EntitlementCapabilities(
            allowsFullHistory = false,
            allowsCategories = false,
            allowsMultipleGoals = false,
            allowsWidgets = false,
            allowsWatchApp = false,
            allowsDesktopApps = false,
            allowsExport = false,
            allowsCrossDeviceSync = false,
            allowsRecurringDiffs = false,
            allowsRecapArchive = false,
            allowsAppLock = false,
        )

        /** Premium tier — everything on. */
        val premium = EntitlementCapabilities(
            allowsFullHistory = true,
            allowsCategories = true,
            allowsMultipleGoals = true,
            allowsWidgets = true,
            allowsWatchApp = true,
            allowsDesktopApps = true,
            allowsExport = true,
            allowsCrossDeviceSync = true,
            allowsRecurringDiffs = true,
            allowsRecapArchive = true,
            allowsAppLock = true,
        )
    }
}
