/*
 * Exposes chooseImageFile as a plain function value, so the dialog can take any (String) -> File
 * picker.
 */
package com.telvovia.desktop.feedback

import com.telvovia.desktop.settings.chooseImageFile
import java.io.File

/**
 * The desktop file picker the dialog lets you attach a screenshot with, passed
 * to the dialog as a reference to `chooseImageFile`.
 */
object ChooseImageFileRef : (String) -> File? {
    override fun invoke(dialogTitle: String) = chooseImageFile(dialogTitle)
}
