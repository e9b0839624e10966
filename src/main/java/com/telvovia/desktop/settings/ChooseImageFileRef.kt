/*
 * Exposes chooseImageFile as a (String) -> File? function object that forwards the prompt.
 */
package com.telvovia.desktop.settings

import java.io.File

private object ChooseImageFileRef : (String) -> File? {
    override fun invoke(prompt: String): File? = chooseImageFile(prompt)
}
