package com.telvovia.desktop.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.fr_first_name_hint
import org.jetbrains.compose.resources.stringResource

/**
 * The first-name field's hint text.
 */
internal val firstNameHintLabel: @Composable () -> Unit = { Text(stringResource(Res.string.fr_first_name_hint)) }
