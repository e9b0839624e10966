/*
 * Provides form pieces: a labelled column that puts a caption above any content, and a rounded,
 * bordered well for amount entry that takes its styling from slip.
 */
package com.telvovia.desktop.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.support.receiptSoft

/**
 * Caption and content sit 8dp apart, and every child that content emits joins the column with the
 * same spacing.
 */
@Composable
private fun EditField(title: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = title,
            color = receiptSoft,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.1.sp
        )
        content()
    }
}

/**
 * Clipping first keeps the fill inside the 12dp corners, and the border reuses that shape so
 * outline and fill match.
 */
private fun Modifier.slip(): Modifier {
    return this
        .clip(RoundedCornerShape(12.dp))
        .background(Color(0xFFF1F4EC))
        .border(1.dp, Color(0xFFC9D3C6), RoundedCornerShape(12.dp))
}

@Composable
private fun AmountWell(text: String, onChange: (String) -> Unit) {
    // slip comes before padding, so the padding falls inside the styled area; the well can grow
    // taller but never below 56dp.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 56.dp)
            .slip()
            .padding(horizontal = 14.dp, vertical = 4.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // Text and onChange pass through unchanged, so the caller owns the value.
        AmountEntry(text, onChange)
    }
}
