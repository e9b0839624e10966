/*
 * Forwards push scheduling to DesktopPushScheduler.sync and returns its PushSync result. It adds
 * the model's calendar and the feedback push title and body, and passes the prompt context and
 * other instants through unchanged.
 */
package com.telvovia.desktop

import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.DesktopPushScheduler
import com.telvovia.desktop.support.PushSync
import com.telvovia.domain.FeedbackPromptContext
import java.time.Instant

suspend fun syncPushes(
    pushScheduler: DesktopPushScheduler,
    context: FeedbackPromptContext,
    appModel: AppModel,
    others: List<Instant>,
    feedbackPushTitle: String,
    feedbackPushBody: String,
): PushSync = pushScheduler.sync(
    context = context,
    calendar = appModel.calendar,
    others = others,
    title = feedbackPushTitle,
    body = feedbackPushBody,
)
