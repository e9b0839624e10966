/*
 * Lays out the body of a goal card styled as a receipt: an optional tilted photo print beside a
 * column holding the goal name and a progress section. Everything below the name goes through the
 * veiled(isGated) modifier. The nullable text and callback parameters each switch one element on
 * or off. The completion stamp and play-again button appear only once the goal is complete.
 */
package com.telvovia.desktop.goals

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.goals_of_target
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.receiptGreen
import com.telvovia.desktop.support.receiptInk
import com.telvovia.desktop.support.receiptSoft
import com.telvovia.domain.Goal
import org.jetbrains.compose.resources.stringResource

/**
 * The caller computes fraction, weekLine and paceText. This function only places them; fraction
 * goes unchanged to GoalProgressTrack.
 */
@Composable
private fun ColumnScope.goalCardReceiptContent(
    photo: ImageBitmap?,
    goal: Goal,
    onShare: (() -> Unit)?,
    isGated: Boolean,
    fraction: Float,
    weekLine: String?,
    paceText: String?,
    complete: Boolean,
    onPlayAgain: (() -> Unit)?,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no photo the row holds only the text column, which then takes the full width
        // through its weight.
        if (photo != null) {
            // Modifier order builds the print frame: white background and uneven padding come
            // after the shadow and before the size. With 96 by 68 dp content, the framed print
            // measures 106 by 87 dp, and rotate tilts the whole frame.
            Image(
                bitmap = photo,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .rotate(-2f)
                    .shadow(3.dp, RoundedCornerShape(2.dp))
                    .background(Color.White)
                    .padding(start = 5.dp, top = 5.dp, end = 5.dp, bottom = 14.dp)
                    .width(96.dp)
                    .height(68.dp),
            )
        }
        // weight(1f) gives this column whatever row width is left after the photo and the 14 dp
        // gap.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Because the name is centered inside the padded width, reserving 52 dp moves its
            // visual center 26 dp to the left when onShare is present.
            Text(
                goal.name,
                modifier = Modifier
                    .fillMaxWidth()
                    // Room at the end for the share control when there is one.
                    .padding(end = if (onShare != null) 52.dp else 0.dp),
                fontFamily = FontFamily.Serif,
                color = receiptInk,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // The name stays outside this column, so the modifier never applies to it.
            Column(
                Modifier.fillMaxWidth().veiled(isGated),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                GoalProgressTrack(fraction, trackColor = receiptSoft.copy(alpha = 0.25f))
                // spacedBy with CenterHorizontally keeps the two amounts centered as a pair with a
                // 6 dp gap between them.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                ) {
                    Text(
                        MoneyFormatting.string(goal.allocatedCents),
                        color = receiptGreen,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    // weight with fill = false lets this text take only the width it needs, up to
                    // what remains. A long target then wraps here instead of squeezing the
                    // allocated amount.
                    Text(
                        stringResource(Res.string.goals_of_target, MoneyFormatting.string(goal.targetCents)),
                        modifier = Modifier.weight(1f, fill = false),
                        color = receiptSoft,
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                // When weekLine or paceText is null, no Text is emitted, so no empty 8 dp slot
                // appears.
                weekLine?.let {
                    Text(it, Modifier.fillMaxWidth(), color = receiptSoft, fontSize = 13.sp, textAlign = TextAlign.Center)
                }
                paceText?.let {
                    Text(it, Modifier.fillMaxWidth(), color = receiptSoft, fontSize = 13.sp, textAlign = TextAlign.Center)
                }
                if (complete) {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { NiceWorkStamp(Modifier) }
                    // The button needs both a complete goal and a non-null callback.
                    if (onPlayAgain != null) {
                        // align here uses the inner Column's scope and centers only the button.
                        PlayAgainButton(onClick = onPlayAgain, modifier = Modifier.align(Alignment.CenterHorizontally))
                    }
                }
            }
        }
    }
}
