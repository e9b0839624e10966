/*
 * A one-line currency chooser: the chosen currency's name, and a menu of the offered currencies.
 * A pick is saved and applied at once, and stored amounts are rescaled when the new currency has
 * another number of minor-unit digits, as the settings screen's Convert does.
 */
package com.telvovia.desktop.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.CurrencyPreferenceStore
import com.telvovia.desktop.support.SupportedCurrency

/** The chosen currency, tapped open to a menu of [SupportedCurrency.offered] currencies. */
@Composable
fun CurrencyChoiceRow(appModel: AppModel) {
    val store = remember { CurrencyPreferenceStore() }
    var selected by remember { mutableStateOf(store.load()) }
    var open by remember { mutableStateOf(false) }
    Box {
        Text(
            SupportedCurrency.label(selected) + "  \u25BE",
            color = Theme.accent,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clickable { open = true }.padding(12.dp),
        )
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for (code in SupportedCurrency.offered()) {
                DropdownMenuItem(
                    text = { Text(SupportedCurrency.label(code)) },
                    onClick = {
                        open = false
                        // The digit count the stored amounts were written with, read before saving.
                        val from = store.loadDigits()
                        val to = SupportedCurrency.minorUnitDigits(code)
                        store.save(code, to)
                        store.apply()
                        selected = code
                        // Does nothing when the digit counts match.
                        appModel.rescaleStoredAmounts(from, to)
                        appModel.reloadForCurrencyChange()
                    },
                )
            }
        }
    }
}
