/*
 * Keeps OnboardingSession in step with the Setup pane being shown: each composition either enters
 * the given page or ends the session, and leaving the composition always ends it.
 */
package com.telvovia.desktop.support

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect

/**
 * Reports the current Setup pane to [OnboardingSession] after every composition while [enabled],
 * ends the session otherwise, and ends it when the pane leaves the composition.
 */
@Composable
fun TrackSetupPage(enabled: Boolean, page: Int, stepName: String, startedAt: Long) {
    // SideEffect runs after every successful composition, so enter is called again on each
    // recomposition with the current page, step name and start time.
    SideEffect { if (enabled) OnboardingSession.enter(page, stepName, startedAt) else OnboardingSession.end() }
    // Keyed on Unit, the effect is set up once, and onDispose fires only when the pane leaves the
    // composition, not when its arguments change.
    DisposableEffect(Unit) {
        onDispose { OnboardingSession.end() }
    }
}
