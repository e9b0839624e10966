package com.telvovia.domain

import java.time.Instant

/** Pure input for the trigger decisions. */
data class FeedbackPromptContext(
    val loggedDiffCount: Int,
    val now: Instant,
    val onHomeAtOpen: Boolean = true,
    /** Another prompt is stacked on this same open. */
    val stackedOnOpen: Boolean = false,
    /** The crash prompt already showed during this session — never stack in one session. */
    val crashPromptShownThisSession: Boolean = false,
    val notificationsAllowed: Boolean = false,
)
