package com.telvovia.desktop.support

import androidx.compose.runtime.Composable
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.countdown_days
import com.telvovia.desktop.generated.resources.countdown_hours
import com.telvovia.desktop.generated.resources.countdown_minutes
import org.jetbrains.compose.resources.pluralStringResource

/**
 * Localised words for a remaining duration: each part from
 * CountdownFormatting.parts becomes one pluralised phrase, and the phrases
 * are joined with spaces. The plurals live in the shared strings, not in
 * English string templates.
 */
@Composable
public fun countdownWords(remainingMillis: Long): String =
    CountdownFormatting.parts(remainingMillis)
        .map { (unit, n) ->
            val count = n.toInt()
            // The when is exhaustive over CountdownUnit, so adding a unit will not compile until
            // it gets its own plural resource.
            when (unit) {
                // The count goes in twice: once to pick the locale's plural form, once as the
                // format argument that prints the number.
                CountdownUnit.MINUTE -> pluralStringResource(Res.plurals.countdown_minutes, count, count)
                CountdownUnit.HOUR -> pluralStringResource(Res.plurals.countdown_hours, count, count)
                CountdownUnit.DAY -> pluralStringResource(Res.plurals.countdown_days, count, count)
            }
        }
        .joinToString(" ")
