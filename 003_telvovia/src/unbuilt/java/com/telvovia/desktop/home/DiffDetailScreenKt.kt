/*
 * Layers a faint placeholder beneath a caller-supplied amount field, so an empty entry still shows
 * its large semibold style.
 */
package com.telvovia.desktop.home

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.support.receiptSoft

// Decoration of the amount entry's field: shows a placeholder zero behind the inner field while the value is empty.
@Composable
private fun AmountEntryDecoration(
    value: String,
    inner: @Composable () -> Unit,
) {
    Box {
        // Any character, even a space, hides the placeholder.
        if (value.isEmpty()) {
            Text(
                "0",
                color = receiptSoft,
                fontSize = 32.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Composed last and unconditionally, so the field draws above the placeholder and keeps
        // taking input even when empty.
        inner()
    }
}
