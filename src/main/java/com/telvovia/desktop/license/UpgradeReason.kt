/*
 * Maps each reason the upgrade sheet can open for to a fixed bundle: three string resources, a
 * light and a dark drawable, and a stat name. Callers read copy directly or through copyFor, which
 * swaps the title on a Mac. Only GENERAL has a null stat, so code that reads stat must handle
 * null.
 */
package com.telvovia.desktop.license

import com.telvovia.desktop.generated.resources.*
import org.jetbrains.compose.resources.DrawableResource

/** Why the upgrade sheet opened: its copy (title, sub, lede), its light and dark picture, and an optional stat name. */
enum class UpgradeReason(internal val copy: TappedCopy, internal val picture: DrawableResource, internal val pictureDark: DrawableResource, internal val stat: String?) {
    /**
     * GENERAL pairs the tapped_upgrade title and sub with tapped_everything_lee and carries no
     * stat name.
     */
    GENERAL(TappedCopy(Res.string.tapped_upgrade_title, Res.string.tapped_upgrade_sub, Res.string.tapped_everything_lee), Res.drawable.upgrade_general, Res.drawable.upgrade_general_dark, null),
    CATEGORY(TappedCopy(Res.string.tapped_categories_title, Res.string.tapped_categories_sub, Res.string.tapped_categories_lee), Res.drawable.upgrade_category, Res.drawable.upgrade_category_dark, "categories"),
    /**
     * Stat names differ from entry names, for example more_goals here and history for OLDER_WEEK,
     * so renaming an entry does not change what is recorded.
     */
    SECOND_GOAL(TappedCopy(Res.string.tapped_goals_title, Res.string.tapped_goals_sub, Res.string.tapped_goals_lee), Res.drawable.upgrade_second_goal, Res.drawable.upgrade_second_goal_dark, "more_goals"),
    EXPORT(TappedCopy(Res.string.tapped_export_title, Res.string.tapped_export_sub, Res.string.tapped_export_lee), Res.drawable.upgrade_export, Res.drawable.upgrade_export_dark, "export"),
    OLDER_WEEK(TappedCopy(Res.string.tapped_older_week_title, Res.string.tapped_older_week_sub, Res.string.tapped_older_week_lee), Res.drawable.upgrade_older_week, Res.drawable.upgrade_older_week_dark, "history"),
    /**
     * On a Mac, copyFor replaces this title, while the copy field keeps the default.
     */
    APP_LOCK(TappedCopy(Res.string.tapped_lock_title, Res.string.tapped_lock_sub, Res.string.tapped_lock_lee), Res.drawable.upgrade_app_lock, Res.drawable.upgrade_app_lock_dark, "app_lock"),
    SYNC(TappedCopy(Res.string.tapped_sync_title, Res.string.tapped_sync_sub, Res.string.tapped_sync_lee), Res.drawable.upgrade_sync, Res.drawable.upgrade_sync_dark, "sync"),
    RECURRING(TappedCopy(Res.string.tapped_recurring_title, Res.string.tapped_recurring_sub, Res.string.tapped_recurring_lee), Res.drawable.upgrade_recurring, Res.drawable.upgrade_recurring_dark, "recurring_diffs"),
    /**
     * Uses the tapped_repeat_plans strings but the upgrade_recurring_plans drawables.
     */
    RECURRING_PLANS(TappedCopy(Res.string.tapped_repeat_plans_title, Res.string.tapped_repeat_plans_sub, Res.string.tapped_repeat_plans_lee), Res.drawable.upgrade_recurring_plans, Res.drawable.upgrade_recurring_plans_dark, "recurring_plans"),
    MILESTONES(TappedCopy(Res.string.tapped_milestones_title, Res.string.tapped_milestones_sub, Res.string.tapped_milestones_lee), Res.drawable.upgrade_milestones, Res.drawable.upgrade_milestones_dark, "milestone_history"),
    /**
     * Like APP_LOCK, its title is swapped on a Mac by copyFor.
     */
    WIDGETS(TappedCopy(Res.string.tapped_widgets_title, Res.string.tapped_widgets_sub, Res.string.tapped_widgets_lee), Res.drawable.upgrade_widgets, Res.drawable.upgrade_widgets_dark, "widgets"),
    PLANNING(TappedCopy(Res.string.tapped_plan_title, Res.string.tapped_plan_sub, Res.string.tapped_plan_lee), Res.drawable.upgrade_planning, Res.drawable.upgrade_planning_dark, "planning"),
    /**
     * The constructor has no defaults, so a new entry needs all three strings, both drawables and
     * an explicit stat or null.
     */
    EDIT_DIFFS(TappedCopy(Res.string.tapped_edit_title, Res.string.tapped_edit_sub, Res.string.tapped_edit_lee), Res.drawable.upgrade_edit_diffs, Res.drawable.upgrade_edit_diffs_dark, "editing_diffs"),
}
