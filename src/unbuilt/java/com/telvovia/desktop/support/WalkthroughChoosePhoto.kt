/*
 * Wraps choosePhoto with a fixed title and photo-ref state as a no-argument callback object.
 */
package com.telvovia.desktop.support

import androidx.compose.runtime.MutableState

private class WalkthroughChoosePhoto(
    private val choosePhotoTitle: String,
    private val goalPhotoRef: MutableState<String>,
) : () -> Unit {
    override fun invoke() = choosePhoto(choosePhotoTitle, goalPhotoRef)
}
