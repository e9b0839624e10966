/*
 * Plays a first-run intro video full screen, with playback controls laid over the video and a
 * get-started button. FirstRunVideoScreen builds a model and a native engine once, ties the
 * engine's lifetime to the composition, and calls onFinish when there is no engine, the model
 * reports failure, or the user skips or taps get started. Controls reads playback state from the
 * model (paused, ended, seconds left, remaining fraction) and sends every tap back into the model.
 * Countdown, RoundButton and Pill are the drawing pieces that Controls uses, and each clickable
 * piece passes an "intro_video" tag and a button name to trackedClickable.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.intro_video_back_5
import com.telvovia.desktop.generated.resources.intro_video_back_5_compact
import com.telvovia.desktop.generated.resources.intro_video_forward_5
import com.telvovia.desktop.generated.resources.intro_video_forward_5_compact
import com.telvovia.desktop.generated.resources.intro_video_get_started
import com.telvovia.desktop.generated.resources.intro_video_pause
import com.telvovia.desktop.generated.resources.intro_video_play
import com.telvovia.desktop.generated.resources.intro_video_replay
import com.telvovia.desktop.generated.resources.intro_video_seconds_left
import com.telvovia.desktop.generated.resources.intro_video_skip

import org.jetbrains.compose.resources.stringResource

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun FirstRunVideoScreen(onFinish: () -> Unit) {
    val scope = rememberCoroutineScope()
    val model = remember { FirstRunVideoModel(scope) }
    // remember keeps one engine for the life of this screen, so extraction is not repeated on
    // recomposition; when extract returns null, no engine is built and the branch below ends the
    // screen.
    val engine = remember { FirstRunVideoFile.extract()?.let { FxIntroEngine(it, model) } }

    // model.failed is read during composition, so if it turns true later, the next recomposition
    // takes this branch. The DisposableEffect below then leaves the composition, and its onDispose
    // calls model.leave.
    if (engine == null || model.failed) {
        if (engine == null) IntroVideoLog.why("no engine (video file missing or not extracted)")
        // onFinish runs from an effect keyed on Unit, so it runs once after composition rather
        // than during it; the return keeps the rest of the screen from being composed.
        LaunchedEffect(Unit) { onFinish() }
        return
    }

    // Keyed on engine, so start runs once per engine and leave runs when the screen leaves the
    // composition or takes the failure branch above.
    DisposableEffect(engine) {
        model.start(engine)
        FirstRunVideoDispose(model)
    }

    val density = LocalDensity.current
    val circle = 36.dp
    // Paused or ended forces the controls on even when model.controlsVisible is false, so the user
    // always has play or replay within reach.
    val showsControls = model.controlsVisible || model.isPaused || model.hasEnded

    // A pointer move or press anywhere on the screen calls screenTouched; the model is the only
    // place that decides what a touch changes.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xFFE9F0E8))
            .onPointerEvent(PointerEventType.Move) { model.screenTouched() }
            .onPointerEvent(PointerEventType.Press) { model.screenTouched() },
        contentAlignment = Alignment.TopStart,
    ) {
        // Poster frame behind, while the native view loads.
        Image(
            painter = painterResource("first-run-poster.jpg"),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
        // The Swing view from the engine is drawn over the poster image, which stays visible
        // underneath until the native view paints.
        SwingPanel(factory = { engine.panel }, modifier = Modifier.fillMaxSize())

        // Hug the video frame so controls anchor to the video, not the window.
        BoxWithConstraints(Modifier.fillMaxSize(), Alignment.Center) {
            // maxWidth / maxHeight divides Dp by Dp, giving a plain Float that is compared with
            // 16:9 to fit a 16:9 frame inside the window. For example, 1600x700 dp gives a ratio
            // of 2.29, which is wider than 1.78, so the box is about 1244x700. A window of 800x800
            // gives a ratio of 1, so the box is 800x450.
            val ratio = maxWidth / maxHeight
            val video = if (ratio > 16f / 9f) {
                Modifier.size(width = maxHeight * 16 / 9, height = maxHeight)
            } else {
                Modifier.size(width = maxWidth, height = maxWidth * 9 / 16)
            }
            Box(video, contentAlignment = Alignment.TopStart) {
                // The 40.dp value is the circle size for the two seek buttons; the play/pause and
                // countdown circles use the 36.dp circle.
                if (showsControls) Controls(model, circle, 40.dp, onFinish)
            }
        }

        // The call to action: shown once the video ends, is paused or the model asks for it.
        if (model.hasEnded || model.getStartedVisible || model.isPaused) {
            // widthIn(max = 560.dp) followed by fillMaxWidth makes the column as wide as the
            // window, up to 560dp, and then the 24dp padding is applied inside that width.
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .padding(24.dp),
            ) {
                Button(
                    onClick = tracked("intro_video", "get_started") {
                        // getStarted is called on the model before onFinish hands control back.
                        model.getStarted()
                        onFinish()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Theme.accent,
                        contentColor = Theme.onAccent,
                    ),
                ) {
                    Text(stringResource(Res.string.intro_video_get_started), fontWeight = FontWeight.SemiBold)
                }
                // The spacer keeps 44dp of empty space below the button, so it sits clear of the
                // bottom edge.
                Spacer(Modifier.height(44.dp))
            }
        }
    }
}

@Composable
fun Controls(model: FirstRunVideoModel, circle: Dp, sideCircle: Dp, onFinish: () -> Unit) {
    Box(Modifier.fillMaxSize()) {
        // Leading cluster: countdown + play/pause.
        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 20.dp, top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Countdown(model, circle)
            // Once the video has ended, play/pause is hidden; the replay pill on the trailing side
            // takes over.
            if (!model.hasEnded) {
                RoundButton(
                    button = if (model.isPaused) "play_video" else "pause_video",
                    icon = if (model.isPaused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                    description = if (model.isPaused) stringResource(Res.string.intro_video_play)
                    else stringResource(Res.string.intro_video_pause),
                    circle = circle,
                    onClick = { model.togglePause() },
                )
            }
        }

        // Trailing: replay or skip.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 6.dp, end = 20.dp),
        ) {
            if (model.hasEnded) {
                Pill(
                    title = stringResource(Res.string.intro_video_replay),
                    button = "replay_video",
                    height = 32.dp,
                    onClick = { model.replay() },
                )
            } else {
                // Skip tells the model first and then leaves the screen through the same onFinish
                // used by get started.
                Pill(
                    title = stringResource(Res.string.intro_video_skip),
                    button = "skip_video",
                    height = 32.dp,
                    onClick = {
                        model.skip()
                        onFinish()
                    },
                )
            }
        }

        // Seek buttons at the left and right edges.
        Row(
            Modifier.align(Alignment.Center).fillMaxWidth().padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back five seconds stays shown after the video ends, but forward is shown only before
            // the end.
            RoundButton(
                button = "back_5_seconds",
                icon = null,
                description = stringResource(Res.string.intro_video_back_5),
                circle = sideCircle,
                text = stringResource(Res.string.intro_video_back_5_compact),
                dim = true,
            ) { model.jump(-5.0) }
            // This weighted empty box takes all the spare width, which pushes the forward button
            // to the right edge.
            Box(Modifier.weight(1f))
            if (!model.hasEnded) {
                RoundButton(
                    button = "forward_5_seconds",
                    icon = null,
                    description = stringResource(Res.string.intro_video_forward_5),
                    circle = sideCircle,
                    text = stringResource(Res.string.intro_video_forward_5_compact),
                    dim = true,
                ) { model.jump(5.0) }
            }
        }
    }
}

@Composable
private fun Countdown(model: FirstRunVideoModel, circle: Dp) {
    // The formatted label is given to accessibility tools, while the circle itself shows only the
    // bare number.
    val label = stringResource(Res.string.intro_video_seconds_left, model.secondsLeft)
    Box(
        Modifier
            .size(circle)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.5f))
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The 3dp padding keeps the ring inside the dark circle. With a 36dp circle, the canvas is
        // 30dp across.
        Canvas(Modifier.fillMaxSize().padding(3.dp)) {
            val stroke = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round)
            // The arc is inset by half the stroke width so the stroke stays inside the canvas.
            // With a 2.5dp stroke, the arc box starts 1.25dp in and is 27.5dp square.
            val inset = stroke.width / 2
            val arcSize = Size(size.width - stroke.width, size.height - stroke.width)
            // A full, faint ring drawn as the track behind the progress arc.
            drawArc(
                color = Color.White.copy(alpha = 0.25f),
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = arcSize,
                style = stroke,
            )
            // Starting at -90 degrees places the arc's start at twelve o'clock, and the sweep
            // scales with remainingFraction. For example, 0.25 draws a 90-degree quarter
            // clockwise, and 0 draws nothing.
            drawArc(
                color = Color.White,
                startAngle = -90f,
                sweepAngle = 360f * model.remainingFraction,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = arcSize,
                style = stroke,
            )
        }
        // Converting dp to sp divides by the font scale, so the number keeps a fixed size inside
        // the fixed circle whatever the user's text scale.
        with(LocalDensity.current) {
            Text(
                text = model.secondsLeft.toString(),
                color = Color.White,
                fontSize = 13.dp.toSp(),
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun RoundButton(
    button: String,
    icon: ImageVector?,
    description: String,
    circle: Dp,
    text: String? = null,
    dim: Boolean = false,
    onClick: () -> Unit,
) {
    // The outer box gives a hit target of at least 44dp, even when the visible circle is 36dp or
    // 40dp.
    Box(
        Modifier
            .defaultMinSize(minWidth = 44.dp, minHeight = 44.dp)
            .trackedClickable("intro_video", button) { onClick() }
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // Dimming applies to the whole circle, background included; the seek buttons use 0.55 so
        // they stay less prominent than play/pause.
        Box(
            Modifier
                .size(circle)
                .alpha(if (dim) 0.55f else 1f)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.5f)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is 55% of the circle, for example 19.8dp inside a 36dp circle.
            if (icon != null) {
                Icon(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(circle * 0.55f),
                    tint = Color.White,
                )
            }
            if (text != null) {
                // Shrink to fit so the label never clips inside the circle.
                val fontSize = with(LocalDensity.current) { 14.dp.toSp() }
                // With StepBased auto-sizing, the text shrinks in steps from 14dp down to no less
                // than about 8.96dp (64%), with maxLines = 1 keeping it on a single line.
                BasicText(
                    text = text,
                    modifier = Modifier.padding(horizontal = 2.dp),
                    style = TextStyle(
                        color = Color.White,
                        fontSize = fontSize,
                        fontWeight = FontWeight.Bold,
                    ),
                    maxLines = 1,
                    autoSize = TextAutoSize.StepBased(minFontSize = fontSize * 0.64f, maxFontSize = fontSize),
                )
            }
        }
    }
}

@Composable
private fun Pill(title: String, button: String, height: Dp, onClick: () -> Unit) {
    // Like RoundButton, the outer box gives a hit target of at least 44dp, while the visible pill
    // is only 32dp tall.
    Box(
        Modifier
            .defaultMinSize(minWidth = 44.dp, minHeight = 44.dp)
            .trackedClickable("intro_video", button) { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        // CircleShape clipped onto a box that is wider than it is tall gives fully rounded ends.
        // The horizontal padding is applied inside the clip, so the pill widens with the title
        // text.
        Box(
            Modifier
                .defaultMinSize(minHeight = height)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.5f))
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            with(LocalDensity.current) {
                // The dp-based size again ignores the user's font scale, so the title keeps the
                // same size against the fixed pill height.
                Text(title, color = Color.White, fontSize = 15.dp.toSp(), fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
