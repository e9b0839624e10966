/*
 * Shows a review form with a five-star rating, a name, review text and an optional email, and
 * switches to a thank-you view once a send succeeds or when started with a name. All form values
 * live in remembered Compose state inside ReviewScreen, and the header and fields lambdas read and
 * write that state. The send button hands the trimmed values to the injected send function on the
 * IO dispatcher. Each user step is reported through reviewEvent, which calls Stats.record with a
 * step name and the entry point. The close action chooses its event by whether the thank-you view
 * is showing or the form was changed.
 */
package com.telvovia.desktop.feedback

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.action_close
import com.telvovia.desktop.generated.resources.feedback_message_not_sent
import com.telvovia.desktop.generated.resources.review_email_placeholder
import com.telvovia.desktop.generated.resources.review_email_subtext
import com.telvovia.desktop.generated.resources.review_missing_fields
import com.telvovia.desktop.generated.resources.review_name_placeholder
import com.telvovia.desktop.generated.resources.review_send
import com.telvovia.desktop.generated.resources.review_stars_description
import com.telvovia.desktop.generated.resources.review_text_placeholder
import com.telvovia.desktop.generated.resources.review_thanks_body
import com.telvovia.desktop.generated.resources.review_thanks_title
import com.telvovia.desktop.generated.resources.review_title
import com.telvovia.desktop.support.FeedbackClient
import com.telvovia.desktop.support.ReviewVia
import com.telvovia.desktop.support.Stats
import com.telvovia.desktop.support.trackedClickable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

/**
 * Tint for both the filled and the outlined star icons in the rating row.
 */
private val StarGold = Color(0xFFF0B429)

// Records one step of the review_flow funnel, tagged with the entry point and the store.
fun reviewEvent(step: String, via: ReviewVia) {
    // The store tag is always the literal "website", and via contributes its wire value, so every
    // event from one screen carries the same via.
    Stats.record("review_flow", mapOf("step" to step, "via" to via.wire, "store" to "website"))
}

/**
 * Sends through the send parameter, which defaults to FeedbackClient::sendReview and is read as
 * successful when it returns true; it receives the trimmed name, rating, review and email. A non-null
 * startOnThanksFor opens straight on the thank-you view addressed to that value, and onSent runs
 * only after a successful send.
 */
@Composable
fun ReviewScreen(
    via: ReviewVia,
    onClose: () -> Unit,
    send: (name: String, rating: Int, review: String, email: String) -> Boolean =
        FeedbackClient::sendReview,
    startOnThanksFor: String? = null,
    onSent: () -> Unit = {},
) {
    // Rating starts at 5, which is also the value edited compares against, so a rating left at 5
    // does not count as a change.
    var rating by remember { mutableStateOf(5) }
    var name by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    // True while a send is in flight; it disables the send button so a second tap cannot launch a
    // parallel send.
    var sending by remember { mutableStateOf(false) }
    // Null when no message is shown; MISSING and FAILED choose which error text appears under the
    // fields.
    var error by remember { mutableStateOf<ReviewError?>(null) }
    // A non-null value switches the whole screen to the thank-you view and hides the corner close
    // button.
    var thanksFor by remember { mutableStateOf(startOnThanksFor) }
    // Limits name_entered to a single event per screen, however often the name field gains and
    // loses focus.
    var nameReported by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the opened event fires once when the screen enters composition and not on
    // each recomposition.
    LaunchedEffect(Unit) { reviewEvent("opened", via) }

    // Any non-blank field or a rating other than 5 marks the form as edited; whitespace-only input
    // does not count.
    val edited = name.isNotBlank() || text.isNotBlank() || email.isNotBlank() || rating != 5
    // The lambda is rebuilt only when edited, via or onClose change, but it reads thanksFor
    // through its state at call time, so the thank-you case is still reported after a send.
    val close: () -> Unit = remember(edited, via, onClose) {
        {
            reviewEvent(
                when {
                    // Checked first so that closing from the thank-you view is never counted as
                    // leaving an edited form, even though the fields are still filled.
                    thanksFor != null -> "thanks_closed"
                    edited -> "closed_after_edit"
                    else -> "closed_empty"
                },
                via
            )
            onClose()
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Copied to a local val so the null check smart-casts it to a non-null String for the
            // title argument.
            val thanks = thanksFor
            if (thanks != null) {
                // Thank-you view once a review has been sent.
                Column(
                    modifier = Modifier
                        .widthIn(max = 460.dp).fillMaxWidth()
                        .heightIn(min = 420.dp).padding(top = 56.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                ) {
                    Text(
                        stringResource(Res.string.review_thanks_title, thanks),
                        color = Theme.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Serif, textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(
                        stringResource(Res.string.review_thanks_body),
                        color = Theme.ink, fontSize = 16.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // CheersLee is shown with review set to true, and only on this view.
                    CheersLee(Modifier.padding(vertical = 8.dp), review = true)
                    PillButton(stringResource(Res.string.action_close), "review", "close", close)
                }
            } else {
                // The header and fields lambdas are invoked in that order inside the Column at the
                // end of this branch.
                val header = @Composable {
                    Text(
                        stringResource(Res.string.review_title),
                        color = Theme.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Serif, textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Image(
                        painter = painterResource("icon-window.png"),
                        contentDescription = null,
                        modifier = Modifier.size(72.dp).clip(RoundedCornerShape(16.dp)),
                    )
                    Row(
                        modifier = Modifier.padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        (1..5).forEach { i ->
                            val starsLabel = stringResource(Res.string.review_stars_description, i)
                            // Each star box is 48 dp square and clickable over its whole area;
                            // tapping star i sets the rating to i, and starsLabel gives the box
                            // its accessible label.
                            Box(
                                modifier = Modifier
                                    .size(48.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .trackedClickable(
                                        "review",
                                        "set_rating",
                                        i.toString(),
                                        label = starsLabel,
                                        role = Role.Button,
                                    ) {
                                        // Tapping the star that is already selected changes
                                        // nothing and records no stars_changed event.
                                        if (rating != i) { rating = i; reviewEvent("stars_changed", via) }
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                // Stars up to and including the rating are filled: with rating 3,
                                // stars 1 to 3 are filled and stars 4 and 5 are outlined.
                                Icon(
                                    imageVector = if (i <= rating) Icons.Filled.Star else Icons.Outlined.StarBorder,
                                    contentDescription = null,
                                    modifier = Modifier.size(40.dp), tint = StarGold,
                                )
                            }
                        }
                    }
                }
                val fields = @Composable {
                    // The name is reported once, when the field loses focus with something in it.
                    LeeField(
                        name, { v -> name = v; error = null },
                        stringResource(Res.string.review_name_placeholder),
                        Modifier.onFocusChanged {
                            if (!it.isFocused && name.isNotBlank() && !nameReported) {
                                // Set before recording, so every later focus change sees the flag
                                // and skips the event.
                                nameReported = true
                                reviewEvent("name_entered", via)
                            }
                        },
                    )
                    // The review text is a three-line multi-line field; like the name field,
                    // editing it clears any error shown.
                    LeeField(
                        text, { v -> text = v; error = null },
                        stringResource(Res.string.review_text_placeholder),
                        singleLine = false,
                        minLines = 3,
                    )
                    // Editing the email leaves error untouched, since only the name and text are
                    // checked before sending.
                    LeeField(
                        email, { v -> email = v },
                        stringResource(Res.string.review_email_placeholder),
                    )
                    Text(
                        stringResource(Res.string.review_email_subtext),
                        color = Theme.inkSoft, fontSize = 13.sp,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Any error other than MISSING shows the not-sent message.
                    error?.let {
                        Text(
                            stringResource(
                                if (it == ReviewError.MISSING) Res.string.review_missing_fields
                                else Res.string.feedback_message_not_sent
                            ),
                            color = Color(0xFFB3261E), fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // Every tap records submit_tapped first, whether or not the name and text pass
                    // the blank check.
                    PillButton(
                        stringResource(Res.string.review_send),
                        "review",
                        "send_review",
                        onClick = {
                            reviewEvent("submit_tapped", via)
                            if (name.isNotBlank() && text.isNotBlank()) {
                                // The error is cleared before the launch, so an earlier FAILED
                                // message disappears while the send runs.
                                sending = true; error = null
                                scope.launch {
                                    // The send function is a plain call returning Boolean, so it
                                    // runs on the IO dispatcher; the rest of the coroutine resumes
                                    // in the composition scope, where the state is written.
                                    val ok = withContext(Dispatchers.IO) {
                                        // Values are trimmed here, so surrounding whitespace never
                                        // reaches send; the email may be empty.
                                        send(name.trim(), rating, text.trim(), email.trim())
                                    }
                                    // A false result keeps the form as it was and shows the
                                    // not-sent message below the fields.
                                    if (ok) {
                                        reviewEvent("submitted", via)
                                        // Setting thanksFor recomposes the screen into the
                                        // thank-you view addressed to the trimmed name.
                                        thanksFor = name.trim()
                                        onSent()
                                    } else { reviewEvent("submit_failed", via); error = ReviewError.FAILED }
                                    // Reset on both outcomes, so the button is enabled again after
                                    // a failure.
                                    sending = false
                                }
                            } else error = ReviewError.MISSING
                        },
                        enabled = !sending,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                // The form is capped at 460 dp wide, the same cap as the thank-you column.
                Column(
                    modifier = Modifier.widthIn(max = 460.dp).fillMaxWidth().padding(top = 28.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) { header(); fields() }
            }
        }
        // Only the form view gets the corner close button; the thank-you view closes through its
        // own pill button, and both call the same close lambda.
        if (thanksFor == null) CloseWordButton("review", onClick = close, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp))
    }
}
