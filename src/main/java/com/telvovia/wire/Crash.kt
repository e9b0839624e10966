package com.telvovia.wire

import kotlinx.serialization.Serializable

/**
 * What a crash report carries about one uncaught exception: its class, the start of its message
 * and the frame it was thrown from, plus the screen on show, how long the app had run and the
 * screens visited before it.
 */
@Serializable
data class Crash(
    val type: String,
    val messagePreview: String,
    val topFrame: String,
    val screen: String? = null,
    val uptimeSeconds: Long? = null,
    val crumbs: List<String> = emptyList(),
)
