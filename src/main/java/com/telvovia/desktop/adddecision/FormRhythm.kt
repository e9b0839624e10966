/*
 * Fixed dp spacings for the form's title, sections and sheet.
 */
package com.telvovia.desktop.adddecision

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object FormRhythm {

    val titleMin: Dp = 22.dp

    val titleGap: Dp = 2.dp

    val sectionGap: Dp = 4.dp

    val sheetGap: Dp = 10.dp
}
