/*
 * Renders the first-run plan result: a serif headline naming the plan, then a bordered white card
 * with planned and spent rows, a thin divider and a larger bold kept row. Every value is read from
 * FirstRunModel, and null amounts are shown as a formatted zero rather than hiding a row. A note
 * appears under the card only when no kept amount exists.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.fr_kept
import com.telvovia.desktop.generated.resources.fr_nice_work
import com.telvovia.desktop.generated.resources.fr_planned
import com.telvovia.desktop.generated.resources.fr_spent
import com.telvovia.desktop.generated.resources.walkthrough_no_diff
import com.telvovia.domain.Money
import org.jetbrains.compose.resources.stringResource

@Composable
private fun PlanResult(model: FirstRunModel) {
    // The top offset adds a fixed 29 dp to a scaled pt(44f) value, and the column width is
    // pt(460f), so the card stays narrow and centered.
    Column(
        modifier = Modifier.padding(top = 29.dp + pt(44f)).width(pt(460f)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // fr_nice_work is formatted with model.plannedLabel as its argument, so the headline names
        // the plan.
        Text(
            text = stringResource(Res.string.fr_nice_work, model.plannedLabel),
            color = Theme.ink,
            fontSize = ptSp(30f),
            fontFamily = FontFamily.Serif,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(pt(14f)))

        // Background and border use the same 14 pt rounded shape, so the outline follows the
        // fill's corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(paperWhite, RoundedCornerShape(pt(14f)))
                .border(1.dp, Color(0xFFE3E6DF), RoundedCornerShape(pt(14f)))
                .padding(horizontal = pt(18f), vertical = pt(14f)),
        ) {
            // The positional 18f, 24f and false line up with titlePt, valuePt and bold, as named
            // in the kept row below.
            ResultRow(
                stringResource(Res.string.fr_planned),
                MoneyFormatting.string(model.plannedAmount ?: Money.zero),
                18f,
                24f,
                false,
                Modifier.padding(vertical = pt(4.5f)),
            )
            ResultRow(
                stringResource(Res.string.fr_spent),
                MoneyFormatting.string(model.planSpent ?: Money.zero),
                18f,
                24f,
                false,
                Modifier.padding(vertical = pt(4.5f)),
            )
            // A 1 dp rule separates the two input amounts from the result.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Color(0xFFE0E4DA)),
            )
            val kept = model.planKept
            // signedString is used only for a real kept value; a null kept value falls back to the
            // unsigned zero from string.
            ResultRow(
                stringResource(Res.string.fr_kept),
                kept?.let { MoneyFormatting.signedString(it) } ?: MoneyFormatting.string(Money.zero),
                titlePt = 20f,
                valuePt = 34f,
                bold = true,
                modifier = Modifier.padding(top = pt(10f), bottom = pt(4f)),
            )
        }

        // This checks the same null as the kept row above, so an unsigned zero always comes with
        // this explanatory note.
        if (model.planKept == null) {
            Text(
                stringResource(Res.string.walkthrough_no_diff),
                color = Theme.inkSoftOnSage,
                fontSize = ptSp(13f),
                textAlign = TextAlign.Center,
            )
        }
    }
}
