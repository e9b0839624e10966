package com.telvovia.desktop.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Shared path prefix for every ResourceItem below. It ends in a slash so that
 * "${MD}drawable/x.png" joins without a doubled or missing separator. Editing it moves every
 * lookup at once, and it must keep matching the folder the images are packaged under, or no path
 * here points at a real file. Being private, it is read only inside this file.
 */
private const val MD: String = "composeResources/com.telvovia.desktop.generated.resources/"

@delegate:ResourceContentHash(722665923)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.example_goal_photo: DrawableResource by lazy {
  // The id string is what tells resources apart, so it must stay unique across all drawables. The
  // set holds one item: emptySet() means no qualifiers, so it matches every environment. The two
  // -1 arguments fill the item's offset and size fields and are identical for every item here;
  // only the path differs.
  DrawableResource(
    "drawable:example_goal_photo",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/example_goal_photo.png", -1, -1),
    )
  )
}

@OptIn(InternalResourceApi::class)
internal val Res.drawable.goal: DrawableResource by lazy {
  DrawableResource(
    "drawable:goal",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/goal.png", -1, -1),
    )
  )
}

/**
 * The eight home_icon_* properties differ only in name and file. When adding one, the property
 * name, the id after "drawable:", the file name in the path and the key in
 * _collectMainDrawable0Resources must all be spelled alike, because nothing checks them against
 * each other.
 */
@delegate:ResourceContentHash(2130160121)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.home_icon_cs: DrawableResource by lazy {
  DrawableResource(
    "drawable:home_icon_cs",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/home_icon_cs.png", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(135952672)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.home_icon_ktd: DrawableResource by lazy {
  DrawableResource(
    "drawable:home_icon_ktd",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/home_icon_ktd.png", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(1524121908)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.home_icon_lbt: DrawableResource by lazy {
  DrawableResource(
    "drawable:home_icon_lbt",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/home_icon_lbt.png", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(1732395641)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.home_icon_lv: DrawableResource by lazy {
  DrawableResource(
    "drawable:home_icon_lv",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/home_icon_lv.png", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(1652955184)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.home_icon_mlc: DrawableResource by lazy {
  DrawableResource(
    "drawable:home_icon_mlc",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/home_icon_mlc.png", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(829034093)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.home_icon_pp: DrawableResource by lazy {
  DrawableResource(
    "drawable:home_icon_pp",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/home_icon_pp.png", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(860572092)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.home_icon_rtd: DrawableResource by lazy {
  DrawableResource(
    "drawable:home_icon_rtd",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/home_icon_rtd.png", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(-1273372389)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.home_icon_sd: DrawableResource by lazy {
  DrawableResource(
    "drawable:home_icon_sd",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/home_icon_sd.png", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(-155733295)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.lee_sign_round: DrawableResource by lazy {
  DrawableResource(
    "drawable:lee_sign_round",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/lee_sign_round.png", -1, -1),
    )
  )
}

/**
 * From here the files are .webp instead of .png. The extension exists only in the path, so
 * changing a file's format means editing this string, while the id and the map key stay as they
 * are.
 */
@delegate:ResourceContentHash(-95717066)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_app_lock: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_app_lock",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_app_lock.webp", -1, -1),
    )
  )
}

/**
 * This _dark entry is a separate DrawableResource with its own id, not a theme-qualified item
 * inside upgrade_app_lock. Both carry empty qualifiers, so choosing between the light and dark
 * image falls to the code that reads them; every upgrade_* pair below works the same way.
 */
@delegate:ResourceContentHash(506716015)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_app_lock_dark: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_app_lock_dark",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_app_lock_dark.webp", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(-1780922420)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_category: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_category",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_category.webp", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(1499217872)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_category_dark: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_category_dark",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_category_dark.webp", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(-2052462080)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_edit_diffs: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_edit_diffs",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_edit_diffs.webp", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(279129653)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_edit_diffs_dark: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_edit_diffs_dark",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_edit_diffs_dark.webp", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(344313856)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_export: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_export",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_export.webp", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(806806869)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_export_dark: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_export_dark",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_export_dark.webp", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(-1002559117)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_general: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_general",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_general.webp", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(-2054052716)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_general_dark: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_general_dark",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_general_dark.webp", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(30179519)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_goals: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_goals",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_goals.webp", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(-1878474649)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_goals_dark: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_goals_dark",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_goals_dark.webp", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(-1984642722)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_milestones: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_milestones",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_milestones.webp", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(1708673354)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_milestones_dark: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_milestones_dark",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_milestones_dark.webp", -1, -1),
    )
  )
}

/**
 * The upgrade_* pairs keep one naming rule: the dark id and file name are the light ones with
 * "_dark" appended, e.g. upgrade_older_week.webp and upgrade_older_week_dark.webp. Code that
 * builds a name by appending the suffix relies on that rule holding for every pair.
 */
@delegate:ResourceContentHash(790177151)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_older_week: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_older_week",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_older_week.webp", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(-521607584)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_older_week_dark: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_older_week_dark",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_older_week_dark.webp", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(1010006324)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_planning: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_planning",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_planning.webp", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(616269341)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_planning_dark: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_planning_dark",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_planning_dark.webp", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(-1112867203)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_recurring: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_recurring",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_recurring.webp", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(-1228008476)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_recurring_dark: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_recurring_dark",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_recurring_dark.webp", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(2030879435)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_recurring_plans: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_recurring_plans",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_recurring_plans.webp", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(-1437726576)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_recurring_plans_dark: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_recurring_plans_dark",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_recurring_plans_dark.webp", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(207900813)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_second_goal: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_second_goal",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_second_goal.webp", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(-990947605)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_second_goal_dark: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_second_goal_dark",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_second_goal_dark.webp", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(1346982463)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_sync: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_sync",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_sync.webp", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(-1744958451)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_sync_dark: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_sync_dark",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_sync_dark.webp", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(935004372)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_widgets: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_widgets",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_widgets.webp", -1, -1),
    )
  )
}

@delegate:ResourceContentHash(-432119206)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.upgrade_widgets_dark: DrawableResource by lazy {
  DrawableResource(
    "drawable:upgrade_widgets_dark",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/upgrade_widgets_dark.webp", -1, -1),
    )
  )
}

/**
 * The last property, back to .png. Any property added after it also needs a matching map.put line
 * in _collectMainDrawable0Resources below, or it can be reached only through its accessor and
 * never by key.
 */
@delegate:ResourceContentHash(-687687546)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.welcome_icon: DrawableResource by lazy {
  DrawableResource(
    "drawable:welcome_icon",
    setOf(
      ResourceItem(emptySet(), "${MD}drawable/welcome_icon.png", -1, -1),
    )
  )
}

@InternalResourceApi
internal fun _collectMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Worked example: key "example_goal_photo" maps to the resource with id
  // "drawable:example_goal_photo", whose single item path is MD followed by
  // "drawable/example_goal_photo.png". A lookup by key therefore drops the "drawable:" prefix and
  // the file extension that the id and path carry.
  map.put("example_goal_photo", Res.drawable.example_goal_photo)
  map.put("goal", Res.drawable.goal)
  map.put("home_icon_cs", Res.drawable.home_icon_cs)
  map.put("home_icon_ktd", Res.drawable.home_icon_ktd)
  map.put("home_icon_lbt", Res.drawable.home_icon_lbt)
  map.put("home_icon_lv", Res.drawable.home_icon_lv)
  map.put("home_icon_mlc", Res.drawable.home_icon_mlc)
  map.put("home_icon_pp", Res.drawable.home_icon_pp)
  map.put("home_icon_rtd", Res.drawable.home_icon_rtd)
  map.put("home_icon_sd", Res.drawable.home_icon_sd)
  map.put("lee_sign_round", Res.drawable.lee_sign_round)
  // From here the keys come in light then _dark pairs, in alphabetical order. Lookup by key does
  // not depend on that order, but a map that keeps insertion order will list its entries this way.
  map.put("upgrade_app_lock", Res.drawable.upgrade_app_lock)
  map.put("upgrade_app_lock_dark", Res.drawable.upgrade_app_lock_dark)
  map.put("upgrade_category", Res.drawable.upgrade_category)
  map.put("upgrade_category_dark", Res.drawable.upgrade_category_dark)
  map.put("upgrade_edit_diffs", Res.drawable.upgrade_edit_diffs)
  map.put("upgrade_edit_diffs_dark", Res.drawable.upgrade_edit_diffs_dark)
  map.put("upgrade_export", Res.drawable.upgrade_export)
  map.put("upgrade_export_dark", Res.drawable.upgrade_export_dark)
  map.put("upgrade_general", Res.drawable.upgrade_general)
  map.put("upgrade_general_dark", Res.drawable.upgrade_general_dark)
  map.put("upgrade_goals", Res.drawable.upgrade_goals)
  map.put("upgrade_goals_dark", Res.drawable.upgrade_goals_dark)
  map.put("upgrade_milestones", Res.drawable.upgrade_milestones)
  map.put("upgrade_milestones_dark", Res.drawable.upgrade_milestones_dark)
  map.put("upgrade_older_week", Res.drawable.upgrade_older_week)
  map.put("upgrade_older_week_dark", Res.drawable.upgrade_older_week_dark)
  map.put("upgrade_planning", Res.drawable.upgrade_planning)
  map.put("upgrade_planning_dark", Res.drawable.upgrade_planning_dark)
  map.put("upgrade_recurring", Res.drawable.upgrade_recurring)
  map.put("upgrade_recurring_dark", Res.drawable.upgrade_recurring_dark)
  map.put("upgrade_recurring_plans", Res.drawable.upgrade_recurring_plans)
  map.put("upgrade_recurring_plans_dark", Res.drawable.upgrade_recurring_plans_dark)
  map.put("upgrade_second_goal", Res.drawable.upgrade_second_goal)
  map.put("upgrade_second_goal_dark", Res.drawable.upgrade_second_goal_dark)
  map.put("upgrade_sync", Res.drawable.upgrade_sync)
  map.put("upgrade_sync_dark", Res.drawable.upgrade_sync_dark)
  map.put("upgrade_widgets", Res.drawable.upgrade_widgets)
  map.put("upgrade_widgets_dark", Res.drawable.upgrade_widgets_dark)
  // Last entry. The list has to stay in step with the properties above: a key with no property
  // will not compile, but a property left out here compiles fine and simply has no key in the map.
  map.put("welcome_icon", Res.drawable.welcome_icon)
}
