/*
 * Shows a dismissable row for each retired rule that has not been acknowledged, with a closing
 * line built from the total and count of amounts paid out under that rule. Acknowledged ids are
 * read from the store into local state, and the OK button writes to both the store and that state
 * so the row disappears at once.
 */
package com.telvovia.desktop.recurring

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.ok
import com.telvovia.desktop.support.AppModel
import com.telvovia.domain.Money
import org.jetbrains.compose.resources.stringResource

/** One-time notice for each retired rule, shown until it is acknowledged. */
@Composable
fun RetiredRuleNotices(appModel: AppModel, store: RetiredRuleNoticeStore = remember { RetiredRuleNoticeStore() }) {
    // The store is read only on first composition; afterwards only this local set changes.
    var acknowledged by remember { mutableStateOf(store.acknowledged()) }
    val pending = appModel.retiredRules.filter { it.id !in acknowledged }
    for (rule in pending) {
        val paid = appModel.paidOut(rule)
        // Sums every entry's diffCents starting from Money.zero, so a rule with nothing paid out
        // shows a zero total and a count of 0.
        val total = paid.fold(Money.zero) { sum, d -> sum + d.diffCents }
        val count = paid.size
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 4.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Theme.surface)
                .padding(start = 14.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The weight lets the text take all leftover width, keeping the button at the row's
            // end.
            Text(
                text = RecurringWording.closingLine(rule, total, count),
                modifier = Modifier.weight(1f),
                color = Theme.ink,
                fontSize = 15.sp,
            )
            TextButton(onClick = remember(store, rule) { {
                store.acknowledge(rule.id)
                // Assigning the state triggers recomposition, and the filter above then drops this
                // rule.
                acknowledged = acknowledged + rule.id
            } }) {
                Text(stringResource(Res.string.ok), color = Theme.accent)
            }
        }
    }
}
