/*
 * Builds the first-run alerts page in Compose: a title and subtitle, a swinging bell, two sample
 * notification cards shown one after another, and the turn-on question. AlertsPage holds two
 * visibility flags that a LaunchedEffect keyed on playId resets and then raises on a timer, and
 * AlertSampleCards reads those flags to show the cards in sequence. The bell runs its own infinite
 * transition, separate from that timer. All sizes go through pt and ptSp.
 */
package com.telvovia.desktop.support

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.walkthrough_notify_title
import com.telvovia.desktop.generated.resources.fr_checkins_sub
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource

const val APP_NAME = "Keep the Diff"

/**
 * The alerts page: a headline, a swinging bell and two sample notification cards
 * that play in again each time [playId] changes, followed by the turn-on question.
 */
@Composable
fun AlertsPage(
    model: FirstRunModel,
    goalName: String,
    onTurnOn: () -> Unit,
) {
    // Each change of playId replays the samples: card 1 after 300 ms, card 2 3 s later.
    var playId by remember { mutableIntStateOf(0) }
    // Both flags survive recomposition through remember; only the effect below writes them, and
    // the sample cards only read them.
    var card1 by remember { mutableStateOf(false) }
    var card2 by remember { mutableStateOf(false) }

    // A new playId cancels the running effect and starts a fresh one, so the flags are reset to
    // false first; a replay then starts from hidden cards instead of keeping both shown.
    LaunchedEffect(playId) {
        card1 = false
        card2 = false
        delay(300)
        card1 = true
        delay(3000)
        card2 = true
    }

    // The slots are wrapped as composable lambdas so the layout below can place them by name; the
    // mascot gets the same playId that keys the effect.
    val replay = @Composable {
        AlertMascot(playId = playId)
    }
    val cards = @Composable {
        AlertSampleCards(model = model, goalName = goalName, showFirst = card1, showSecond = card2)
    }
    val question = @Composable {
        AlertQuestion(model = model, onTurnOn = onTurnOn)
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(pt(32f)))
        Text(
            text = stringResource(Res.string.walkthrough_notify_title),
            color = Theme.ink,
            fontSize = ptSp(32.4f),
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
            lineHeight = ptSp(31f),
        )
        Spacer(Modifier.height(pt(7.5f)))
        Text(
            text = stringResource(Res.string.fr_checkins_sub),
            color = Theme.inkSoftOnSage,
            fontSize = ptSp(16f),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(pt(13.5f)))

        // The bell sits lower in the box; the column of samples overlaps it from the left inset.
        Box(Modifier.width(pt(590f))) {
            // The offset moves the bell down 127 pt without taking layout space, so the column
            // declared after it in the same Box is drawn on top where they overlap.
            Box(Modifier.offset(y = pt(127f))) { WideBell() }
            // With a 160 pt start inset inside the 590 pt box, the mascot, cards and question
            // share a 430 pt wide column.
            Column(
                modifier = Modifier
                    .padding(start = pt(160f))
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
            ) {
                // Centres the mascot across the full 430 pt width, while the cards and question
                // below stay start-aligned.
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    replay()
                }
                Spacer(Modifier.height(pt(3f)))
                // spacedBy puts 24 pt between the sample cards and the question.
                Column(
                    verticalArrangement = Arrangement.spacedBy(pt(24f)),
                    horizontalAlignment = Alignment.Start,
                ) {
                    cards()
                    question()
                }
            }
        }
    }
}

/**
 * A bell that swings back and forth without end.
 */
@Composable
private fun WideBell() {
    val transition = rememberInfiniteTransition(label = "bell")
    // Swing moves linearly from -14 to 14 in 160 ms, then back in Reverse mode, so one full
    // back-and-forth takes 320 ms at constant speed.
    val swing by transition.animateFloat(
        initialValue = -14f,
        targetValue = 14f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 160, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "swing",
    )
    // Draws the bell at 130 pt and passes it the current swing value on each frame.
    BellInRings(pt(130f), swing)
}
