/*
 * Shows the widget snapshot in a fixed 260 by 200 window that stays on top and cannot be resized.
 * The window opens at the position saved in the store, and each position it later reports is
 * handed back to the store. Localized words go into widgetSnapshot together with the model, the
 * storage directory and the current time. The resulting snapshot is then drawn by WidgetContent.
 */
package com.telvovia.desktop.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.goals_of_target
import com.telvovia.desktop.generated.resources.settings_widget_title
import com.telvovia.desktop.generated.resources.widget_log_first_diff
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.AppStorageDirectory
import com.telvovia.desktop.support.DesktopWidgetStore
import com.telvovia.desktop.support.WidgetSnapshot
import com.telvovia.desktop.support.WidgetSnapshotWords
import com.telvovia.desktop.support.widgetSnapshot
import java.time.Instant
import org.jetbrains.compose.resources.stringResource

/**
 * The desktop widget: a small always-on-top window showing what the widget snapshot holds — this
 * week's total and the first active goal (paid and not hidden by the app lock), or the lock's
 * hidden note. Clicking the log prompt opens the app to log a diff; closing the window hides the
 * widget. Where the window is dragged to is kept in [widgetStore].
 */
@Composable
fun DesktopWidgetWindow(
    application: ApplicationScope,
    appModel: AppModel,
    widgetStore: DesktopWidgetStore,
    onLogADiff: () -> Unit,
    onClose: () -> Unit,
) {
    // Only the value read at the first composition places the window, because rememberWindowState
    // keeps its state across recompositions.
    val saved = widgetStore.position()
    // A saved pair is read as x and y in dp; with nothing saved, the platform picks the spot.
    val state = rememberWindowState(
        position = saved?.let { (x, y) -> WindowPosition(x.dp, y.dp) } ?: WindowPosition.PlatformDefault,
        size = DpSize(260.dp, 200.dp),
    )
    // snapshotFlow emits the current position once at start and then each change, so the collector
    // also sees the opening position. Keying on state restarts collection only if the state object
    // changes.
    LaunchedEffect(state) { snapshotFlow { state.position }.collect(WindowPositionCollector(widgetStore)) }
    // ofTarget turns the pattern into a function that swaps "%1$s" for the target, so "of %1$s"
    // with "500" gives "of 500".
    val words = WidgetSnapshotWords(
        logFirstDiff = stringResource(Res.string.widget_log_first_diff),
        ofTarget = stringResource(Res.string.goals_of_target).let { pattern -> { target -> pattern.replace("%1\$s", target) } },
    )
    // Reading the model's state here recomposes the window whenever a diff or goal changes.
    val snapshot = widgetSnapshot(appModel, AppStorageDirectory.resolve(), Instant.now(), words)
    Window(
        onCloseRequest = onClose,
        state = state,
        title = stringResource(Res.string.settings_widget_title),
        alwaysOnTop = true,
        resizable = false,
    ) {
        WidgetContent(snapshot, onLogADiff)
    }
}

/** The widget's face for [snapshot]. */
@Composable
internal fun WidgetContent(snapshot: WidgetSnapshot, onLogADiff: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(Theme.surface).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The hidden note is drawn alongside any week or goal the snapshot still holds; it does
        // not replace them.
        if (snapshot.hidden) Text(snapshot.labels.hidden, color = Theme.inkSoft, fontSize = 13.sp)
        snapshot.week?.let { week ->
            Text(week.total, color = Theme.ink, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
            Text(week.decisions, color = Theme.inkSoft, fontSize = 12.sp)
        }
        snapshot.goal?.let { goal ->
            Text(goal.name, color = Theme.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text("${goal.saved} ${goal.ofTarget}", color = Theme.inkSoft, fontSize = 12.sp)
            LinearProgressIndicator(progress = { goal.progress.toFloat() }, modifier = Modifier.fillMaxWidth(), color = Theme.accent)
        } ?: run {
            // The empty-goal label appears only when there is a week total but no goal. With
            // neither, only the log prompt is left.
            if (snapshot.week != null) Text(snapshot.labels.goalEmpty, color = Theme.inkSoft, fontSize = 12.sp)
        }
        // The log prompt is drawn in every state and is the only clickable text.
        Text(
            snapshot.labels.logPrompt,
            color = Theme.accent,
            fontSize = 13.sp,
            modifier = Modifier.clickable(onClick = onLogADiff),
        )
    }
}
