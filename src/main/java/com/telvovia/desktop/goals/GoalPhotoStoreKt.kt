@file:JvmName("GoalPhotoStoreKt")

package com.telvovia.desktop.goals

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import org.jetbrains.skia.Image

/** Decodes an encoded image file into an on-screen image. */
fun loadImageBitmap(file: File): ImageBitmap = Image.makeFromEncoded(file.readBytes()).toComposeImageBitmap()
