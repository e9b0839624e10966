/*
 * Places two composable slots side by side at a fixed row width, and can push the right slot
 * further down.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Lays out two fixed-width columns side by side in a row; the right one is
// offset from the top by the given amount.
@Composable
private fun TwoColumns(
    modifier: Modifier = Modifier,
    topPt: Float = 21.3f,
    rightTop: Dp = 0.dp,
    left: @Composable () -> Unit,
    right: @Composable () -> Unit,
) {
    // The pt arguments add up: 280 + 20 + 280 = 580, so the two columns and their gap fill the
    // row. The top padding is a fixed 5.dp plus pt(topPt), which is 21.3 by default.
    Row(
        modifier = modifier
            .width(pt(580f))
            .padding(top = 5.dp + pt(topPt)),
        horizontalArrangement = Arrangement.spacedBy(pt(20f)),
        verticalAlignment = Alignment.Top,
    ) {
        Column(modifier = Modifier.width(pt(280f)), horizontalAlignment = Alignment.Start) {
            left()
        }
        // rightTop adds to the row's top padding for this column only. At the default of 0.dp,
        // both columns start level.
        Column(
            modifier = Modifier.width(pt(280f)).padding(top = rightTop),
            horizontalAlignment = Alignment.Start,
        ) {
            right()
        }
    }
}
