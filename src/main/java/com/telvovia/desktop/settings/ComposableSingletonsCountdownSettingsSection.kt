/*
 * Builds three settings toggle rows as composable lambdas that a column can place. Each row
 * creates its preference store inside `remember`, so one store is built on first composition and
 * reused on recompositions. It then hands that store to `OnByDefaultSwitchRow` with a title, test
 * tag, optional detail text and icon. The tap callbacks are also wrapped in `remember`, so the row
 * gets the same lambda instance on each recomposition.
 */
package com.telvovia.desktop.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.confetti_skip_detail
import com.telvovia.desktop.generated.resources.confetti_skip_title
import com.telvovia.desktop.generated.resources.settings_usage_stats
import com.telvovia.desktop.generated.resources.settings_usage_stats_detail
import com.telvovia.desktop.generated.resources.settings_weekly_recap_detail
import com.telvovia.desktop.generated.resources.settings_weekly_recap_show
import com.telvovia.desktop.support.AppStorageDirectory
import com.telvovia.desktop.support.ConfettiOnSkipPreferenceStore
import com.telvovia.desktop.support.OnByDefaultPreference
import com.telvovia.desktop.support.Stats
import com.telvovia.desktop.support.WeeklyRecapPreferenceStore
import org.jetbrains.compose.resources.stringResource

/** Weekly-recap toggle row; tapping it records a stats event. */
internal val weeklyRecapContent: @Composable ColumnScope.() -> Unit = {
    val store = remember { WeeklyRecapPreferenceStore() }
    OnByDefaultSwitchRow(
        store = store,
        title = stringResource(Res.string.settings_weekly_recap_show),
        button = "toggle_weekly_recap",
        body = stringResource(Res.string.settings_weekly_recap_detail),
        icon = Icons.Filled.DateRange,
        onChange = remember { { Stats.record("settings_row_tapped", mapOf("row" to "weekly_recap")) } },
    )
}

/** Confetti-on-skip toggle row. */
internal val confettiSkipContent: @Composable ColumnScope.() -> Unit = {
    val store = remember { ConfettiOnSkipPreferenceStore() }
    OnByDefaultSwitchRow(
        store = store,
        title = stringResource(Res.string.confetti_skip_title),
        button = "toggle_confetti",
        body = stringResource(Res.string.confetti_skip_detail),
        icon = Icons.Filled.Info,
    )
}

/**
 * Usage-stats toggle row, backed by the "usageStats" preference in the app storage directory.
 * Tapping it records a stats event and reports the setting change.
 */
internal val usageStatsContent: @Composable ColumnScope.() -> Unit = {
    val preference = remember { OnByDefaultPreference("usageStats", AppStorageDirectory.resolve()) }
    OnByDefaultSwitchRow(
        store = preference,
        title = stringResource(Res.string.settings_usage_stats),
        button = "toggle_usage_stats",
        body = stringResource(Res.string.settings_usage_stats_detail),
        icon = Icons.Filled.BarChart,
        onChange = remember { {
            // The event records this row as "help_improve" rather than a name taken from its
            // "toggle_usage_stats" tag, so renaming either one leaves the other unchanged.
            Stats.record("settings_row_tapped", mapOf("row" to "help_improve"))
            // This call runs on every toggle, after the tap is recorded. Only this row reports a
            // setting change: the weekly-recap row records just the tap, and the confetti row
            // passes no callback.
            Stats.settingChanged()
        } },
    )
}
