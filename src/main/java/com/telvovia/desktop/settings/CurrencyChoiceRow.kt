package com.telvovia.desktop.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.CurrencyPreferenceStore
import com.telvovia.desktop.support.SupportedCurrency

/**
 * The currency picker used outside Settings: the chosen currency, opening a menu of the offered
 * ones. With [onChooseCurrency] the pick goes to the caller; without it the row saves it and
 * updates [appModel], rescaling stored amounts when the minor-unit digits differ. [allowHide]
 * shows only the currency code, for a place beside an amount field.
 */
@Composable
fun CurrencyChoiceRow(
    appModel: AppModel,
    modifier: Modifier = Modifier,
    allowHide: Boolean = false,
    onChooseCurrency: ((String) -> Unit)? = null,
) {
    val store = remember { CurrencyPreferenceStore() }
    var selected by remember { mutableStateOf(store.load()) }
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        Row(Modifier.clickable { open = true }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(if (allowHide) selected else SupportedCurrency.label(selected), color = Theme.ink, fontSize = 15.sp)
            Icon(Icons.Filled.ArrowDropDown, contentDescription = null, tint = Theme.inkSoft)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            SupportedCurrency.offered().forEach { code ->
                DropdownMenuItem(
                    text = { Text(SupportedCurrency.label(code), fontSize = 14.sp) },
                    trailingIcon = if (code == selected) {
                        { Icon(Icons.Filled.Check, null, tint = Theme.accent) }
                    } else null,
                    onClick = {
                        open = false
                        if (code == selected) return@DropdownMenuItem
                        val previous = selected
                        selected = code
                        if (onChooseCurrency != null) return@DropdownMenuItem onChooseCurrency(code)
                        val from = store.loadDigits()
                        val to = SupportedCurrency.minorUnitDigits(code)
                        store.save(code, to)
                        store.apply()
                        // A failed write leaves the amounts at the old digit count, so the old
                        // currency is put back.
                        if (from == to) appModel.reloadForCurrencyChange() else runCatching { appModel.rescaleStoredAmounts(from, to) }
                            .onFailure { store.save(previous, from); store.apply(); selected = previous }
                    },
                )
            }
        }
    }
}
