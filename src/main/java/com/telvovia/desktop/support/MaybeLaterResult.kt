/*
 * Pairs an alerts panel state with a flag saying whether to advance.
 */
package com.telvovia.desktop.support

data class MaybeLaterResult(
    val state: AlertsPanelState,
    val advance: Boolean,
)
