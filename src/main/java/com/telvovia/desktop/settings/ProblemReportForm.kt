/*
 * Builds a scrolling form for sending a crash, bug or feature report and passes the finished
 * ProblemReport to an injectable send function. ProblemReportForm keeps all form state in
 * remembered Compose state: the note, the email, the screenshot bytes and the sending, sent and
 * failed flags. The add-screenshot button calls chooseImage, reads the chosen file on the IO
 * dispatcher and appends its bytes, and both send buttons run submit in the form's coroutine
 * scope. A successful send sets sent, so the next recomposition shows only the thank-you line and
 * then closes the form after a delay; a failed send shows the could-not-send line instead. Field
 * styles the text inputs with the theme's colours, and chooseImageFile opens the platform file
 * dialog.
 */
package com.telvovia.desktop.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.crash_always_send_button
import com.telvovia.desktop.generated.resources.crash_not_now_dismiss_button
import com.telvovia.desktop.generated.resources.exit_blank_report_dialog_dismiss_button
import com.telvovia.desktop.generated.resources.report_add_a_screenshot
import com.telvovia.desktop.generated.resources.report_add_another_screenshot
import com.telvovia.desktop.generated.resources.report_bug_field_label
import com.telvovia.desktop.generated.resources.report_bug_prompt
import com.telvovia.desktop.generated.resources.report_bug_title
import com.telvovia.desktop.generated.resources.report_choose_screenshot_dialog_title
import com.telvovia.desktop.generated.resources.report_could_not_send
import com.telvovia.desktop.generated.resources.report_crash_field_label
import com.telvovia.desktop.generated.resources.report_crash_prompt
import com.telvovia.desktop.generated.resources.report_crash_title
import com.telvovia.desktop.generated.resources.report_email_placeholder
import com.telvovia.desktop.generated.resources.report_feature_field_label
import com.telvovia.desktop.generated.resources.report_feature_prompt
import com.telvovia.desktop.generated.resources.report_feature_title
import com.telvovia.desktop.generated.resources.report_remove_screenshot
import com.telvovia.desktop.generated.resources.report_screenshot_content_description
import com.telvovia.desktop.generated.resources.report_send
import com.telvovia.desktop.generated.resources.report_sending
import com.telvovia.desktop.generated.resources.report_sent_thank_you
import com.telvovia.desktop.support.ProblemReporting
import com.telvovia.desktop.support.tracked
import com.telvovia.wire.Crash
import com.telvovia.wire.CrashReports
import com.telvovia.wire.ProblemReport

import java.awt.FileDialog
import java.awt.Frame
import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.compose.resources.stringResource
import org.jetbrains.skia.Image as SkiaImage

/**
 * Kind is derived from crash unless the caller passes one, and send, chooseImage and reports can
 * be replaced by callers. Because kind can be passed separately, a crash together with
 * Kind.FEATURE is possible, and the crash checks below always take precedence over kind.
 */
@Composable
fun ProblemReportForm(
    crash: Crash?,
    onClose: () -> Unit,
    kind: ProblemReport.Kind = if (crash != null) ProblemReport.Kind.CRASH else ProblemReport.Kind.REPORT,
    send: (ProblemReport) -> Boolean = remember(ProblemReporting) { ProblemReporting::send },
    chooseImage: (String) -> File? = ::chooseImageFile,
    reports: CrashReports = ProblemReporting.crashReports(),
) {
    // This scope belongs to the composition, so its coroutines are cancelled when the form leaves
    // the screen. If the form closes during a send, the state updates that follow the send never
    // run.
    val scope = rememberCoroutineScope()
    val note = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val screenshots = remember { mutableStateOf<List<ByteArray>>(emptyList()) }
    val sending = remember { mutableStateOf(false) }
    val sent = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    // The limit is 1 for a crash, 0 for a feature request and 3 otherwise. With 0, the check size
    // < maxScreenshots is false even when the list is empty, so a feature request never shows the
    // add button.
    val maxScreenshots =
        when {
            crash != null -> 1
            kind == ProblemReport.Kind.FEATURE -> 0
            else -> 3
        }
    // The title is resolved here because stringResource is composable and cannot be called inside
    // the click lambda below.
    val chooseScreenshotDialogTitle = stringResource(Res.string.report_choose_screenshot_dialog_title)

    Column(
        modifier =
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            when {
                crash != null -> stringResource(Res.string.report_crash_title)
                kind == ProblemReport.Kind.FEATURE -> stringResource(Res.string.report_feature_title)
                else -> stringResource(Res.string.report_bug_title)
            },
            color = Theme.ink,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )

        // After a successful send the rest of the Column is skipped, so only the title and thanks
        // remain. LaunchedEffect(Unit) starts once; if the form is removed before the 1500 ms
        // delay ends, the effect is cancelled and onClose is not called.
        if (sent.value) {
            Text(stringResource(Res.string.report_sent_thank_you), color = Theme.inkSoft, fontSize = 15.sp)
            LaunchedEffect(Unit) {
                delay(1500L)
                onClose()
            }
            return@Column
        }

        // The bug prompt passes 3 as its format argument, which is the same number maxScreenshots
        // uses in its else branch, so the wording and the real limit depend on both being changed
        // together.
        Text(
            when {
                crash != null -> stringResource(Res.string.report_crash_prompt)
                kind == ProblemReport.Kind.FEATURE -> stringResource(Res.string.report_feature_prompt)
                else -> stringResource(Res.string.report_bug_prompt, 3)
            },
            color = Theme.inkSoft,
            fontSize = 15.sp,
        )

        Field(
            note.value,
            { note.value = it },
            when {
                crash != null -> stringResource(Res.string.report_crash_field_label)
                kind == ProblemReport.Kind.FEATURE -> stringResource(Res.string.report_feature_field_label)
                else -> stringResource(Res.string.report_bug_field_label)
            },
            singleLine = false,
        )

        // Each screenshot decodes into a preview that is remembered against its byte array. If
        // decoding throws, preview is null and no image is drawn, but the remove button is still
        // shown, so undecodable bytes can still be taken out.
        screenshots.value.forEachIndexed { i, shot ->
            val preview =
                remember(shot) { runCatching { SkiaImage.makeFromEncoded(shot).toComposeImageBitmap() }.getOrNull() }
            preview?.let {
                // Height is capped first and width follows from the aspect ratio. For example, a
                // 1600×900 image at the 220 dp cap gets a ratio of about 1.78 and a width of about
                // 391 dp.
                Image(
                    bitmap = it,
                    contentDescription = stringResource(Res.string.report_screenshot_content_description, i + 1),
                    modifier =
                        Modifier
                            .align(Alignment.CenterHorizontally)
                            .heightIn(max = 220.dp)
                            .aspectRatio(it.width.toFloat() / it.height, matchHeightConstraintsFirst = true)
                            .clip(RoundedCornerShape(8.dp))
                            .border(1.dp, Theme.hairline, RoundedCornerShape(8.dp)),
                )
            }
            // Removal filters by the index captured at composition. With three shots, removing i =
            // 1 keeps the shots at indices 0 and 2.
            TextButton(
                onClick = tracked(
                    area = "problem_report",
                    button = "remove_screenshot",
                    onClick = { screenshots.value = screenshots.value.filterIndexed { index, _ -> index != i } },
                ),
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
                colors = ButtonDefaults.textButtonColors(contentColor = Theme.accent),
            ) {
                Text(stringResource(Res.string.report_remove_screenshot))
            }
        }
        // For a bug report the button shows while there are 0, 1 or 2 shots and disappears at 3.
        // For a crash it disappears once there is one shot.
        if (screenshots.value.size < maxScreenshots) {
            // chooseImage runs directly in the click handler, so the dialog blocks there until it
            // closes. A null result (cancelled) adds nothing. A file that can't be read as an
            // image also adds nothing; the others are shrunk to a JPEG.
            OutlinedButton(
                onClick = tracked(
                    area = "problem_report",
                    button = "add_screenshot",
                    onClick = {
                        chooseImage(chooseScreenshotDialogTitle)?.let { file ->
                            scope.launch {
                                // The file is read on the IO dispatcher so the UI thread stays
                                // free. Appending builds a new list, so Compose sees the state
                                // change and recomposes.
                                val bytes = withContext(Dispatchers.IO) { ProblemReporting.screenshot(file) }
                                if (bytes != null) screenshots.value = screenshots.value + listOf(bytes)
                            }
                        }
                    },
                ),
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Theme.accent),
            ) {
                // With one shot and a limit of 3, the label is formatted with the arguments (1,
                // 3).
                Text(
                    if (screenshots.value.isEmpty()) {
                        stringResource(Res.string.report_add_a_screenshot)
                    } else {
                        stringResource(
                            Res.string.report_add_another_screenshot,
                            screenshots.value.size,
                            maxScreenshots,
                        )
                    },
                )
            }
        }

        // The email field is shown only for non-crash reports. For a crash, email.value stays at
        // its initial value and is sent as contactEmail unchanged.
        if (crash == null) {
            Field(
                email.value,
                { email.value = it },
                stringResource(Res.string.report_email_placeholder),
                singleLine = true,
            )
        }

        // With always set, the always-send preference is saved before sending, and it stays saved
        // even if the send fails. Setting sending disables every button, and clearing failed hides
        // the old error while the new attempt runs.
        val submit = { always: Boolean ->
            if (always) reports.setAlwaysSend(true)
            sending.value = true
            failed.value = false
            scope.launch {
                // send is a plain blocking function, so it runs on the IO dispatcher and holds
                // this coroutine until it returns while the UI thread stays free.
                val ok = withContext(Dispatchers.IO) {
                    send(
                        ProblemReport(
                            kind = kind,
                            device = ProblemReporting.device(),
                            crash = crash,
                            message = note.value,
                            contactEmail = email.value,
                            screenshots = screenshots.value,
                            diagnostics = ProblemReporting.diagnostics(),
                        ),
                    )
                }
                // Screenshots are cleared only after a successful send, so a retry after a
                // failure sends them again with the note and email.
                if (ok) screenshots.value = emptyList()
                sending.value = false
                if (ok) sent.value = true else failed.value = true
            }
        }
        // A crash can always be sent. Other kinds need a non-blank note or at least one
        // screenshot, and the email is optional. For example, a note of only spaces with no
        // screenshots leaves the button disabled.
        Button(
            onClick = tracked(area = "problem_report", button = "send", onClick = { submit(false) }),
            modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
            enabled = !sending.value && (crash != null || note.value.isNotBlank() || screenshots.value.isNotEmpty()),
            colors = ButtonDefaults.buttonColors(containerColor = Theme.accent, contentColor = Theme.onAccent),
        ) {
            Text(if (sending.value) stringResource(Res.string.report_sending) else stringResource(Res.string.report_send))
        }
        // Non-crash reports get a single cancel button. A crash offers always-send, which sets the
        // preference and then submits, plus a dismiss button.
        if (crash == null) {
            TextButton(
                onClick = tracked(area = "problem_report", button = "cancel", onClick = onClose),
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
                enabled = !sending.value,
                colors = ButtonDefaults.textButtonColors(contentColor = Theme.inkSoft),
            ) {
                Text(stringResource(Res.string.exit_blank_report_dialog_dismiss_button))
            }
        } else {
            OutlinedButton(
                onClick = tracked(area = "problem_report", button = "always_send", onClick = { submit(true) }),
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
                enabled = !sending.value,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Theme.accent),
            ) {
                Text(stringResource(Res.string.crash_always_send_button))
            }
            TextButton(
                onClick = tracked(area = "problem_report", button = "not_now", onClick = onClose),
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
                enabled = !sending.value,
                colors = ButtonDefaults.textButtonColors(contentColor = Theme.inkSoft),
            ) {
                Text(stringResource(Res.string.crash_not_now_dismiss_button))
            }
        }
        // The error line is hidden with alpha 0 rather than removed, so its space stays reserved
        // and the layout does not jump when a send fails.
        Text(
            stringResource(Res.string.report_could_not_send),
            modifier = Modifier.alpha(if (failed.value) 1f else 0f),
            color = Theme.inkSoft,
            style = Theme.smallPrint,
        )
    }
}

@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    singleLine: Boolean,
) {
    // A multi-line field grows to three lines and then scrolls inside itself, while the email
    // field stays on one line.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else 3,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder) },
        colors =
            OutlinedTextFieldDefaults.colors(
                focusedTextColor = Theme.ink,
                unfocusedTextColor = Theme.ink,
                focusedBorderColor = Theme.accent,
                unfocusedBorderColor = Theme.hairline,
            ),
    )
}

/** Image picker: the platform's own file dialog, nothing more. */
fun chooseImageFile(dialogTitle: String): File? {
    // A null Frame gives the dialog no owner window, and LOAD mode opens it for picking an
    // existing file. No file filter is set, so any file can be chosen; bytes that are not an image
    // simply show no preview.
    val dialog = FileDialog(null as Frame?, dialogTitle, FileDialog.LOAD)
    // Making this modal dialog visible blocks until the user closes it, which is why the file and
    // directory can be read on the very next line.
    dialog.isVisible = true
    dialog.dispose()
    // The result is null when the dialog is cancelled. A null directory falls back to an empty
    // string.
    return dialog.file?.let { File(dialog.directory ?: "", it) }
}
