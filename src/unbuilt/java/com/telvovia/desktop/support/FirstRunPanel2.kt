/*
 * Maps each recurrence preset to a localized title resource and lays out the second first-run
 * panel. Panel2 receives the first-run model and caller-supplied callbacks, then builds its
 * content inside PanelColumn, which currently shows only a heading.
 */
package com.telvovia.desktop.support

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.repeat_daily
import com.telvovia.desktop.generated.resources.repeat_every_six_months
import com.telvovia.desktop.generated.resources.repeat_every_three_months
import com.telvovia.desktop.generated.resources.repeat_every_two_weeks
import com.telvovia.desktop.generated.resources.repeat_monthly
import com.telvovia.desktop.generated.resources.repeat_weekdays
import com.telvovia.desktop.generated.resources.repeat_weekends
import com.telvovia.desktop.generated.resources.repeat_weekly
import com.telvovia.desktop.generated.resources.repeat_yearly
import com.telvovia.domain.RecurrencePreset
import org.jetbrains.compose.resources.StringResource

// Close action for the enclosing menu; a no-op unless provided.
private val LocalMenuClose: ProvidableCompositionLocal<() -> Unit> = staticCompositionLocalOf { {} }

/**
 * The when covers every enum constant without an else branch, so adding a RecurrencePreset value
 * fails compilation here until it gets a title. The result is a resource key, not text, and must
 * be resolved to a string during composition.
 */
private fun RecurrencePreset.title(): StringResource = when (this) {
    RecurrencePreset.DAILY -> Res.string.repeat_daily
    RecurrencePreset.WEEKDAYS -> Res.string.repeat_weekdays
    RecurrencePreset.WEEKENDS -> Res.string.repeat_weekends
    RecurrencePreset.WEEKLY -> Res.string.repeat_weekly
    RecurrencePreset.EVERY_TWO_WEEKS -> Res.string.repeat_every_two_weeks
    RecurrencePreset.MONTHLY -> Res.string.repeat_monthly
    RecurrencePreset.EVERY_THREE_MONTHS -> Res.string.repeat_every_three_months
    RecurrencePreset.EVERY_SIX_MONTHS -> Res.string.repeat_every_six_months
    RecurrencePreset.YEARLY -> Res.string.repeat_yearly
    RecurrencePreset.CUSTOM -> Res.string.repeat_weekly
}

/**
 * The expression body returns whatever PanelColumn returns, and the heading call below runs inside
 * PanelColumn's content lambda.
 */
@Composable
fun Panel2(
    model: FirstRunModel,
    onUploadPhoto: () -> Unit,
    onEditGoal: () -> Unit,
    onPickDateTime: () -> Unit,
    onCurrencyChanged: (String) -> Unit
) = PanelColumn {
    heading(Strings.title_panel2)
}
