/*
 * Defines composable bodies for two settings rows, each showing an on-by-default switch with a
 * localized title, detail text and icon. The weekly recap row is backed by a
 * WeeklyRecapPreferenceStore. The usage row is backed by an OnByDefaultPreference named
 * "usageStats" under the resolved app storage directory. Each backing object is created inside
 * remember, so recompositions reuse the same instance instead of constructing and resolving it
 * again.
 */
package com.telvovia.desktop.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.settings_usage_stats
import com.telvovia.desktop.generated.resources.settings_usage_stats_detail
import com.telvovia.desktop.generated.resources.settings_weekly_recap_detail
import com.telvovia.desktop.generated.resources.settings_weekly_recap_show
import com.telvovia.desktop.support.AppStorageDirectory
import com.telvovia.desktop.support.OnByDefaultPreference
import com.telvovia.desktop.support.Stats
import com.telvovia.desktop.support.WeeklyRecapPreferenceStore
import org.jetbrains.compose.resources.stringResource

/**
 * Holding the lambdas as vals in an object means each row body is created once and shared by every
 * caller; backticks let the name contain a dollar sign.
 */
public object `ComposableSingletons$CountdownSettingsSectionKt` {
  /** Weekly recap toggle row. */
  internal val weeklyRecapContent: @Composable ColumnScope.() -> Unit = {
    val store = remember { WeeklyRecapPreferenceStore() }
    OnByDefaultSwitchRow(
      store,
      stringResource(Res.string.settings_weekly_recap_show),
      stringResource(Res.string.settings_weekly_recap_detail),
      Icons.Filled.DateRange,
    )
  }

  /** Usage statistics toggle row; reports the change itself when toggled. */
  internal val usageStatsContent: @Composable ColumnScope.() -> Unit = {
    val preference = remember { OnByDefaultPreference("usageStats", AppStorageDirectory.resolve()) }
    OnByDefaultSwitchRow(
      preference,
      stringResource(Res.string.settings_usage_stats),
      stringResource(Res.string.settings_usage_stats_detail),
      Icons.Filled.Info,
      { Stats.settingChanged() },
    )
  }
}
