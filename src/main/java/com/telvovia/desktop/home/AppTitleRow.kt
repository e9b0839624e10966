/*
 * The app's name as the title row that heads a tab's list.
 */
package com.telvovia.desktop.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.app_name
import org.jetbrains.compose.resources.stringResource

/** The app name in the hero face, full width, with a little air above and below. */
@Composable
fun AppTitleRow() {
    Text(
        stringResource(Res.string.app_name),
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        color = Theme.ink,
        style = Theme.hero(22.sp),
    )
}
