/*
 * Maps a screen kind to one of ten string resources, choosing the plain or the name-bearing form
 * by whether a name is given, and resolves it through Compose resources. The locale check runs
 * first, so for a language it rejects the caller gets null and no resource is read.
 */
package com.telvovia.desktop.support

import androidx.compose.runtime.Composable
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.personal_title_diff
import com.telvovia.desktop.generated.resources.personal_title_diff_named
import com.telvovia.desktop.generated.resources.personal_title_goals
import com.telvovia.desktop.generated.resources.personal_title_goals_named
import com.telvovia.desktop.generated.resources.personal_title_history
import com.telvovia.desktop.generated.resources.personal_title_history_named
import com.telvovia.desktop.generated.resources.personal_title_settings
import com.telvovia.desktop.generated.resources.personal_title_settings_named
import com.telvovia.desktop.generated.resources.personal_title_this_week
import com.telvovia.desktop.generated.resources.personal_title_this_week_named
import com.telvovia.domain.DisplayName
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

/**
 * The personalized title for [kind], or `null` when the default locale's
 * language does not use localized titles. Without a [name], the title's
 * unnamed form.
 */
@Composable
fun personalizedTitle(kind: PersonalizedTitleKind, name: String?): String? {
    // The default locale is read on every call, so changing it takes effect the next time this
    // runs.
    if (!DisplayName.usesLocalizedTitle(Locale.getDefault().language)) return null
    if (name == null) {
        // Both when blocks are exhaustive over the enum, so a new kind will not compile until it
        // has an unnamed and a named resource.
        val resource = when (kind) {
            PersonalizedTitleKind.GOALS -> Res.string.personal_title_goals
            PersonalizedTitleKind.HISTORY -> Res.string.personal_title_history
            PersonalizedTitleKind.DIFF -> Res.string.personal_title_diff
            PersonalizedTitleKind.THIS_WEEK -> Res.string.personal_title_this_week
            PersonalizedTitleKind.SETTINGS -> Res.string.personal_title_settings
        }
        return stringResource(resource)
    }
    val resource = when (kind) {
        PersonalizedTitleKind.GOALS -> Res.string.personal_title_goals_named
        PersonalizedTitleKind.HISTORY -> Res.string.personal_title_history_named
        PersonalizedTitleKind.DIFF -> Res.string.personal_title_diff_named
        PersonalizedTitleKind.THIS_WEEK -> Res.string.personal_title_this_week_named
        PersonalizedTitleKind.SETTINGS -> Res.string.personal_title_settings_named
    }
    // The name is the format argument of the named resource, and an empty string still counts as a
    // name and takes this path.
    return stringResource(resource, name)
}
