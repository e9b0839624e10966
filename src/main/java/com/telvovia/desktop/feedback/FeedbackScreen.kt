/*
 * Renders the feedback screen as one composable that shows either a thank-you panel or an intro
 * letter followed by a form, depending on the remembered thanked flag. The message and e-mail
 * start from the store's drafts, and the screenshot bytes, error notes and sending flag are all
 * local composition state. The send tap checks the e-mail with isValidFeedbackEmail, then runs the
 * injected send on the IO dispatcher. On success it records the prompt outcome in the store (only
 * for prompt openings), logs an event and switches to the thank-you panel; on failure it shows a
 * "not sent" note. Each user step is logged through feedbackEvent, with an ask number taken from
 * the store's current ask count.
 */
package com.telvovia.desktop.feedback

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.action_close
import com.telvovia.desktop.generated.resources.action_remove
import com.telvovia.desktop.generated.resources.feedback_email_invalid
import com.telvovia.desktop.generated.resources.feedback_field_label
import com.telvovia.desktop.generated.resources.feedback_field_placeholder
import com.telvovia.desktop.generated.resources.feedback_intro_ask
import com.telvovia.desktop.generated.resources.feedback_intro_drop
import com.telvovia.desktop.generated.resources.feedback_intro_hi
import com.telvovia.desktop.generated.resources.feedback_intro_thanks
import com.telvovia.desktop.generated.resources.feedback_message_lee
import com.telvovia.desktop.generated.resources.feedback_message_not_sent
import com.telvovia.desktop.generated.resources.feedback_no_thanks
import com.telvovia.desktop.generated.resources.feedback_screenshot_rejected
import com.telvovia.desktop.generated.resources.feedback_sending
import com.telvovia.desktop.generated.resources.feedback_thanks_body
import com.telvovia.desktop.generated.resources.feedback_thanks_title
import com.telvovia.desktop.generated.resources.feedback_title
import com.telvovia.desktop.generated.resources.report_add_a_screenshot
import com.telvovia.desktop.generated.resources.report_choose_screenshot_dialog_title
import com.telvovia.desktop.generated.resources.report_screenshot_content_description
import com.telvovia.desktop.generated.resources.review_email_label
import com.telvovia.desktop.generated.resources.review_email_placeholder
import com.telvovia.desktop.settings.chooseImageFile
import com.telvovia.desktop.support.FeedbackClient
import com.telvovia.desktop.support.FeedbackPromptStore
import com.telvovia.desktop.support.Stats
import com.telvovia.desktop.support.trackedClickable
import com.telvovia.domain.FeedbackPrompt
import com.telvovia.domain.FeedbackPromptOutcome
import java.io.File
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.skia.Image as SkiaImage

// Container of the "No, thanks" pill, tuned for dark and light backgrounds.
private val NoThanksContainer: Color
    /**
     * A luminance below 0.5 counts as a dark background. The getter runs on every read, so the
     * colour follows whatever Theme.background is at that composition.
     */
    @Composable get() = if (Theme.background.luminance() < 0.5f) Color(0xFF3A2A12) else Color(0xFFFAE5C8)

// Ink of the "No, thanks" pill, tuned for dark and light backgrounds.
private val NoThanksInk: Color
    /**
     * Uses the same luminance test as NoThanksContainer, so ink and container always switch
     * together. The send-independent stroke of the pill is this ink at 35% alpha.
     */
    @Composable get() = if (Theme.background.luminance() < 0.5f) Color(0xFFF2B866) else Color(0xFF9A4A00)

/**
 * Records a single "feedback_prompt" stat whose map holds the step, the before value passed
 * through FeedbackPrompt.beforeName, and the ask number as a string. For example,
 * feedbackEvent("no_thanks", before, 2) sends ask_number "2".
 */
private fun feedbackEvent(step: String, before: String, askNumber: Int) {
    Stats.record(
        "feedback_prompt",
        mapOf(
            "step" to step,
            "before" to FeedbackPrompt.beforeName(before),
            "ask_number" to askNumber.toString(),
        ),
    )
}

/**
 * The Feedback screen: an intro letter and a form (message, optional contact e-mail,
 * optional screenshot with an inline preview and a Remove link). The message and e-mail
 * start from the drafts kept in [store]. Every effect is injected:
 *  * [send] — delivers the message; returns whether it was delivered.
 *  * [chooseImage] — shows the image picker with the given title; returns the picked file, or null.
 *  * [now] — the clock for the prompt outcome.
 *  * [startThanked] — open on the "Thanks for your feedback!" panel.
 *
 * [before] names what the feedback prompt was anchored to; [fromPrompt] marks an opening
 * from that prompt, so "No, thanks" records the outcome in [store].
 */
@Composable
fun FeedbackScreen(
    before: String,
    fromPrompt: Boolean,
    store: FeedbackPromptStore,
    onClose: () -> Unit,
    send: (summary: String, email: String, screenshot: ByteArray?) -> Boolean =
        FeedbackClient::sendFeedback,
    chooseImage: (title: String) -> File? = ::chooseImageFile,
    now: () -> Instant = Instant::now,
    startThanked: Boolean = false,
) {
    // remember without keys reads store.draftMessage only on the first composition, so later
    // changes to the stored draft do not reach this field while the screen stays composed.
    var message by remember { mutableStateOf(store.draftMessage) }
    var email by remember { mutableStateOf(store.draftEmail) }
    // A screenshot read from the chosen file, shown inline and sent as an attachment.
    var screenshot by remember { mutableStateOf<ByteArray?>(null) }
    // Set by the add-screenshot path when the file can't be read. Removing a screenshot does not
    // clear it; only a later successful read does.
    var screenshotRejected by remember { mutableStateOf(false) }
    // True while send is running. It swaps the send label, disables the send pill and disables
    // "No, thanks", so a second send can't start mid-flight.
    var sending by remember { mutableStateOf(false) }
    // Set when send returns false. It is cleared by editing the message, by a new valid send tap,
    // or by a tap that fails the e-mail check.
    var failed by remember { mutableStateOf(false) }
    // The contact e-mail is optional (blank is fine) but, once typed, must pass
    // [isValidFeedbackEmail]; a failing address blocks the send.
    var emailInvalid by remember { mutableStateOf(false) }
    // The "Thanks for your feedback!" panel replaces the letter and form.
    var thanked by remember { mutableStateOf(startThanked) }
    // The scope belongs to this composition, so a file read or send it launches is cancelled if
    // the screen leaves composition first.
    val scope = rememberCoroutineScope()
    // Resolved here because stringResource is composable and can't be called from inside the click
    // handler that opens the picker.
    val chooseTitle = stringResource(Res.string.report_choose_screenshot_dialog_title)

    // Reads store.state.askCount at call time rather than once, so every logged event carries the
    // count as it stands when the event fires.
    fun ask(): Int = FeedbackPrompt.askNumber(store.state.askCount)

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Once thanked is true, the letter and form are not composed at all; only the title, body,
        // CheersLee and the close pill remain.
        if (thanked) {
            Column(
                modifier = Modifier.widthIn(max = 460.dp).fillMaxWidth()
                    .heightIn(min = 420.dp).padding(top = 40.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            ) {
                Text(
                    text = stringResource(Res.string.feedback_thanks_title),
                    color = Theme.ink,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    text = stringResource(Res.string.feedback_thanks_body),
                    color = Theme.ink,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                CheersLee(Modifier.padding(vertical = 8.dp))
                // Logs "thanks_closed" before calling onClose, so the event is recorded even if
                // onClose tears the screen down.
                PillButton(
                    stringResource(Res.string.action_close), "feedback", "close",
                    onClick = {
                        feedbackEvent("thanks_closed", before, ask())
                        onClose()
                    },
                )
            }
        } else {
        // Caps the content at 460dp wide and centres it via the parent's horizontal alignment, so
        // wide windows get a narrow column.
        BoxWithConstraints(Modifier.widthIn(max = 460.dp).fillMaxWidth().padding(top = 16.dp)) {
            /** The intro letter: the greeting lines, then the thank-you beside a portrait. */
            @Composable
            fun letter(modifier: Modifier) {
                Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        text = stringResource(Res.string.feedback_title),
                        color = Theme.ink,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Serif,
                        textAlign = TextAlign.Center,
                        lineHeight = 34.sp,
                        modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
                    )
                    Text(stringResource(Res.string.feedback_intro_hi), color = Theme.ink, fontSize = 16.sp)
                    Text(stringResource(Res.string.feedback_intro_ask), color = Theme.ink, fontSize = 16.sp)
                    Text(stringResource(Res.string.feedback_intro_drop), color = Theme.ink, fontSize = 16.sp)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(top = 8.dp),
                    ) {
                        // weight(1f, fill = false) lets the thank-you text take the leftover width
                        // and wrap, without stretching, while the fixed 56dp portrait keeps its
                        // size beside it.
                        Text(
                            stringResource(Res.string.feedback_intro_thanks),
                            color = Theme.ink,
                            fontSize = 16.sp,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        LeePortrait(56.dp)
                    }
                }
            }

            /**
             * The form: the 3-line message, the optional contact e-mail, the screenshot
             * add/preview/remove, the error notes, then the send and "No, thanks" pills.
             */
            @Composable
            fun form(modifier: Modifier) {
                Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        text = stringResource(Res.string.feedback_field_label),
                        color = Theme.inkSoft,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Typing clears failed, so the old "not sent" note disappears as soon as the
                    // message changes.
                    LeeField(
                        value = message,
                        onChange = { message = it; failed = false },
                        placeholder = stringResource(Res.string.feedback_field_placeholder),
                        singleLine = false,
                        minLines = 3,
                    )

                    Text(
                        text = stringResource(Res.string.review_email_label),
                        color = Theme.inkSoft,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Typing clears emailInvalid. The address is checked again only when send is
                    // tapped, not on every keystroke.
                    LeeField(
                        value = email,
                        onChange = { email = it; emailInvalid = false },
                        placeholder = stringResource(Res.string.review_email_placeholder),
                    )

                    // Copied into a local val because screenshot is a delegated var and can't be
                    // smart-cast to non-null.
                    val picked = screenshot
                    if (picked != null) {
                        // The inline preview; bytes that don't decode simply show no preview.
                        val bitmap = remember(picked) {
                            // remember(picked) decodes again only when a different byte array is
                            // stored. runCatching turns a decode failure into null, which hides
                            // the image but keeps the Remove link.
                            runCatching { SkiaImage.makeFromEncoded(picked).toComposeImageBitmap() }.getOrNull()
                        }
                        if (bitmap != null) {
                            // Passed as the format argument of the content-description string;
                            // only one screenshot is ever held here.
                            val previewNum = 1
                            // With matchHeightConstraintsFirst, the height is capped at 160dp
                            // first and the width follows the ratio. For example, an 800×400 image
                            // becomes 160dp high and 320dp wide when the column allows it.
                            Image(
                                bitmap = bitmap,
                                contentDescription = stringResource(
                                    Res.string.report_screenshot_content_description, previewNum,
                                ),
                                modifier = Modifier
                                    .align(Alignment.CenterHorizontally)
                                    .heightIn(max = 160.dp)
                                    .aspectRatio(bitmap.width.toFloat() / bitmap.height, matchHeightConstraintsFirst = true)
                                    .clip(RoundedCornerShape(8.dp))
                                    .border(1.dp, Theme.hairline, RoundedCornerShape(8.dp)),
                            )
                        }
                        Text(
                            text = stringResource(Res.string.action_remove),
                            color = Theme.accent,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                                .defaultMinSize(minHeight = 44.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .trackedClickable("feedback", "remove_screenshot", role = Role.Button) {
                                    // Drops the bytes, which brings back the add link.
                                    // screenshotRejected is left as it was.
                                    screenshot = null
                                }
                                .padding(vertical = 12.dp),
                        )
                    } else {
                        Text(
                            text = stringResource(Res.string.report_add_a_screenshot),
                            color = Theme.accent,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                                .defaultMinSize(minHeight = 44.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .trackedClickable("feedback", "add_screenshot", role = Role.Button) {
                                    // A null from the picker (for example, a cancelled dialog)
                                    // returns before any coroutine starts, so all state stays
                                    // unchanged.
                                    val chosen = chooseImage(chooseTitle) ?: return@trackedClickable
                                    scope.launch {
                                        // Read off the UI thread; an unreadable file is rejected.
                                        val bytes = withContext(Dispatchers.IO) {
                                            // An unreadable file, or one that is no PNG/JPEG
                                            // fitting the size limit once resized, becomes null.
                                            FeedbackClient.prepareScreenshot(chosen)
                                        }
                                        // The rejected flag reflects only the latest attempt. A
                                        // successful read replaces any earlier bytes, and a failed
                                        // read leaves the screenshot untouched.
                                        screenshotRejected = bytes == null
                                        if (bytes != null) screenshot = bytes
                                    }
                                }
                                .padding(vertical = 12.dp),
                        )
                    }
                    // The rejection note sits below the add/remove link and stays until a later
                    // pick is read successfully.
                    if (screenshotRejected) {
                        Text(
                            text = stringResource(Res.string.feedback_screenshot_rejected),
                            color = Color(0xFFB3261E),
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }

                    // Shown only after a send tap whose address fails isValidFeedbackEmail;
                    // editing the e-mail hides it.
                    if (emailInvalid) {
                        Text(
                            text = stringResource(Res.string.feedback_email_invalid),
                            color = Color(0xFFB3261E),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // Shown when send returned false. The form keeps the message, e-mail and
                    // screenshot so the user can retry.
                    if (failed) {
                        Text(
                            text = stringResource(Res.string.feedback_message_not_sent),
                            color = Color(0xFFB3261E),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // The label follows sending, so it switches back as soon as send returns,
                    // whether it succeeded or failed.
                    val label = if (sending) stringResource(Res.string.feedback_sending)
                    else stringResource(Res.string.feedback_message_lee)
                    // "message_tapped" is logged before validation, so taps blocked by a bad
                    // e-mail are still counted.
                    PillButton(
                        label, "feedback", "send_feedback", onClick = {
                            feedbackEvent("message_tapped", before, ask())
                            if (!isValidFeedbackEmail(email)) {
                                // A malformed contact address: nothing is sent.
                                emailInvalid = true
                                // Cleared so that only the e-mail note shows, not a stale "not
                                // sent" note from an earlier attempt.
                                failed = false
                            } else {
                                emailInvalid = false
                                sending = true
                                failed = false
                                // Message, e-mail and screenshot are captured before the launch,
                                // so edits made while send runs don't change what is delivered.
                                val summary = message
                                val contact = email
                                val shot = screenshot
                                scope.launch {
                                    // The injected send runs on the IO dispatcher. Its Boolean
                                    // alone decides between the thanks panel and the failure note;
                                    // state updates after it resume on the composition's
                                    // dispatcher.
                                    val delivered = withContext(Dispatchers.IO) { send(summary, contact, shot) }
                                    sending = false
                                    if (delivered) {
                                        // The outcome is stored only for openings from the prompt,
                                        // stamped with the injected clock. A directly opened
                                        // screen leaves the prompt state untouched.
                                        if (fromPrompt) store.apply(FeedbackPromptOutcome.Sent(now()))
                                        feedbackEvent("message_sent", before, ask())
                                        // Switches to the thanks panel. The message and e-mail
                                        // state are not cleared here.
                                        thanked = true
                                    } else {
                                        failed = true
                                    }
                                }
                            }
                        },
                        enabled = !sending && message.isNotBlank(),
                    )
                    // Logs "no_thanks", stores the NoThanks outcome only for prompt openings,
                    // clears the stored draft and closes. It is disabled while a send is in
                    // flight.
                    PillButton(
                        stringResource(Res.string.feedback_no_thanks),
                        "feedback",
                        "no_thanks",
                        onClick = {
                            feedbackEvent("no_thanks", before, ask())
                            if (fromPrompt) store.apply(FeedbackPromptOutcome.NoThanks(now()))
                            // Nothing is sent: drop the draft so a re-open starts fresh.
                            store.clearDraft()
                            onClose()
                        },
                        container = NoThanksContainer,
                        content = NoThanksInk,
                        outline = NoThanksInk.copy(alpha = 0.35f),
                        enabled = !sending,
                    )
                }
            }

            // The letter above the form.
            Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                // The letter is always composed above the form, separated by 20dp.
                letter(Modifier.fillMaxWidth())
                form(Modifier.fillMaxWidth())
            }
        }
        }
    }
}

/**
 * A light contact-e-mail sanity check: a non-blank address must be a single `@`, with no
 * whitespace anywhere, and a `.` in the domain after the `@` (`a@b.co`) — catching obvious
 * typos (`@gmail`, `a b@gmail.com`). A blank address is always fine (optional). Not a full
 * RFC 5322 parser.
 */
internal fun isValidFeedbackEmail(address: String): Boolean {
    // Trimming lets stray leading or trailing spaces pass; whitespace inside the address still
    // fails the pattern.
    val t = address.trim()
    return t.isEmpty() || Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(t)
}
