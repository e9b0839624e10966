package com.telvovia.desktop.license

import androidx.compose.ui.graphics.ImageBitmap

/** A goal as displayed: its name, amount and target text, plus an optional photo. */
data class UnlockGoal(val name: String, val amount: String, val target: String, val photo: ImageBitmap?)
