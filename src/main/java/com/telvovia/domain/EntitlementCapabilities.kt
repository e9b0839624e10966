/*
 * Describes what one entitlement tier unlocks as flags plus an optional cap on pending plans, and
 * offers two fixed tiers in the companion; allowsAnotherPlan checks a pending count against that
 * cap.
 */
package com.telvovia.domain

/** Feature flags and limits that gate the app's UI and behavior by entitlement tier. */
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
    val allowsMultipleThinkingItems: Boolean,
    val allowsMenuBarIconChoice: Boolean,
    val pendingPlanLimit: Int?,
    val allowsEditingDiffs: Boolean,
    val allowsRecurringPlans: Boolean,
) {
    /** A null limit means any number of pending plans is allowed. */
    fun allowsAnotherPlan(pending: Int): Boolean {
        // A null cap, as in premium, returns true for any count, even a negative one.
        val limit = pendingPlanLimit ?: return true
        // Strict comparison because pending counts plans already waiting: with free's limit of 1,
        // pending 0 gives true and pending 1 gives false, so at most one plan can be pending.
        return pending < limit
    }

    companion object {
        /**
         * Every flag off and a cap of one pending plan; a shared instance whose vals cannot
         * change, so a variant needs copy().
         */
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
            allowsMultipleThinkingItems = false,
            allowsMenuBarIconChoice = false,
            pendingPlanLimit = 1,
            allowsEditingDiffs = false,
            allowsRecurringPlans = false,
        )

        /**
         * Every flag on and a null cap, so allowsAnotherPlan never refuses.
         */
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
            allowsMultipleThinkingItems = true,
            allowsMenuBarIconChoice = true,
            pendingPlanLimit = null,
            allowsEditingDiffs = true,
            allowsRecurringPlans = true,
        )
    }
}
