/*
 * Holds one floating chip's emoji or picture, tint, title and amount in cents; isGoal depends only
 * on whether emoji is non-null.
 */
package com.telvovia.desktop.support

import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.StringResource

/** A floating chip: a goal with its emoji, or a hint picture. */
internal class OrbitChip(val emoji: String?, val kind: ReceiptPicture?, val tint: Color, val title: StringResource, val cents: Long) {
    val isGoal get() = emoji != null
}
