/*
 * Renders a legal document fetched from a URL inside a desktop Compose screen. NativeLegalPage
 * keys its state to the url and loads the document on the IO dispatcher whenever the url or the
 * retry counter changes. It then shows LegalBody, a failure panel, or a blank box while loading.
 * LegalBody stacks the title, an optional updated line, each block and a footer in a width-capped
 * lazy column. legalBodyStyled builds annotated text whose link spans record a tap and pass the
 * href to openLegalLink, which opens it in the mail client or the browser.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.legal_close
import com.telvovia.desktop.generated.resources.legal_load_failed
import com.telvovia.desktop.generated.resources.legal_open_browser
import com.telvovia.desktop.generated.resources.legal_retry

import java.awt.Desktop
import java.net.URI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.compose.resources.stringResource

/**
 * Shows a legal document natively in the app, with a Close button and, when loading fails,
 * retry and open-in-browser fallbacks. Every tap is recorded via `tracked` / `ButtonTags`.
 */
@Composable
internal fun NativeLegalPage(
    url: String,
    onClose: () -> Unit,
) {
    // attempt serves only as a retry counter: raising it changes a LaunchedEffect key, which
    // restarts the load. All three states are remembered per url, so a new url starts again at 0,
    // null and false.
    var attempt by remember(url) { mutableStateOf(0) }
    var document by remember(url) { mutableStateOf<LegalDocument?>(null) }
    var failed by remember(url) { mutableStateOf(false) }

    // Compose cancels any load still running and starts a new one whenever url or attempt changes.
    LaunchedEffect(url, attempt) {
        // Clearing failed before loading makes a retry fall through to the blank loading box,
        // because document is still null after a failure.
        failed = false
        // The load runs off the UI thread, and a null result is treated as failure.
        val loaded = withContext(Dispatchers.IO) { LegalDocuments.load(url) }
        document = loaded
        // failed is derived from the same result, so a loaded document and a failure are never
        // both shown.
        failed = loaded == null
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Theme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Top bar with an explicit Close button.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(
                onClick = tracked("first_screen", "legal_close", onClick = onClose),
                modifier = Modifier.defaultMinSize(minWidth = 44.dp, minHeight = 44.dp),
            ) {
                Text(stringResource(Res.string.legal_close))
            }
        }

        // The state is copied into a local val so that the null check smart-casts it for
        // LegalBody.
        val doc = document
        // Branch order matters: a loaded document wins, then failure, and with neither set the
        // screen shows the loading box.
        when {
            doc != null -> LegalBody(doc)
            failed -> Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    stringResource(Res.string.legal_load_failed),
                    color = Theme.inkSoft,
                    fontSize = 17.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth(),
                )
                Spacer(Modifier.height(16.dp))
                // Retry only bumps attempt, for example from 0 to 1, which relaunches the effect
                // above.
                TextButton(
                    onClick = tracked("first_screen", "legal_retry", onClick = { attempt++ }),
                    modifier = Modifier.defaultMinSize(minWidth = 44.dp, minHeight = 44.dp),
                ) { Text(stringResource(Res.string.legal_retry)) }
                // Opening in the browser hands the same url to TermsAcceptance.open and does not
                // touch the load state.
                TextButton(
                    onClick = tracked("first_screen", "legal_open_browser", onClick = { TermsAcceptance.open(url) }),
                    modifier = Modifier.defaultMinSize(minWidth = 44.dp, minHeight = 44.dp),
                ) { Text(stringResource(Res.string.legal_open_browser)) }
            }
            else -> Box(Modifier.fillMaxSize()) // loading: plain background, no indicator.
        }
    }
}

@Composable
private fun LegalBody(doc: LegalDocument) {
    // The link style is built once per composition and passed to every block.
    val linkStyle = TextLinkStyles(
        style = SpanStyle(color = Theme.accent, textDecoration = TextDecoration.Underline),
    )
    val listState = rememberLazyListState()
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // The 640 dp cap keeps lines readable, and the outer TopCenter box centres the column in
        // wider windows.
        LazyColumn(
            modifier = Modifier.widthIn(max = contentMaxWidth).fillMaxSize().padding(horizontal = 24.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Title and updated line share one item, so the 12 dp list spacing does not separate
            // them; only 4 dp of top padding does.
            item {
                Text(doc.title, color = Theme.ink, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
                // The updated line is skipped entirely when the string is empty.
                if (doc.updated.isNotEmpty()) {
                    Text(
                        doc.updated,
                        color = Theme.inkSoft,
                        fontSize = 15.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
            // Each block becomes its own lazy item, rendered by LegalBlock with the shared link
            // style.
            items(doc.blocks) { block -> LegalBlock(block, linkStyle) }
            item { LegalFooter() }
        }
    }
}

/** One block of the page: a heading, a paragraph, or a bullet point, links styled [linkStyle]. */
@Composable
private fun LegalBlock(block: LegalBlock, linkStyle: TextLinkStyles) {
    when (block) {
        is LegalBlock.Heading -> Text(block.text, color = Theme.ink, fontSize = 21.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
        is LegalBlock.Paragraph -> Text(legalBodyStyled(linkStyle, block.spans), color = Theme.ink, fontSize = 16.sp)
        is LegalBlock.Bullet -> Row {
            Text("\u2022", color = Theme.ink, fontSize = 16.sp, modifier = Modifier.padding(end = 8.dp))
            Text(legalBodyStyled(linkStyle, block.spans), color = Theme.ink, fontSize = 16.sp)
        }
    }
}

/** The room left under the last block, so the end of the page does not sit on the window edge. */
@Composable
private fun LegalFooter() {
    Spacer(Modifier.height(48.dp))
}

/**
 * Open a link in the legal page — an absolute URL or a root-relative path resolved against the
 * server base. `mailto` links go to the mail client, everything else to the default browser.
 */
private fun openLegalLink(href: String) {
    // A root-relative href such as "/privacy" is prefixed with ServerUrl.base, while any other
    // href is used exactly as given.
    val target = if (href.startsWith("/")) ServerUrl.base + href else href
    // Any exception, for example from a malformed URI or from the desktop call, is swallowed, so a
    // failing link simply does nothing.
    runCatching {
        val uri = URI(target)
        val desktop = Desktop.getDesktop()
        // The scheme check is an exact, case-sensitive match on "mailto", and every other scheme
        // goes to browse.
        if (uri.scheme == "mailto") desktop.mail(uri) else desktop.browse(uri)
    }
}

/** Inline span → Compose [AnnotatedString], with tracked clickable link annotations. */
internal fun legalBodyStyled(linkStyle: TextLinkStyles, spans: List<LegalSpan>): AnnotatedString =
    buildAnnotatedString {
        // Spans are appended in list order, so the text reads exactly as the spans were given.
        for (span in spans) {
            val href = span.href
            when {
                // A non-null href takes precedence over bold, so a bold link is drawn with the
                // link style alone, and each tap is recorded before the link opens.
                href != null -> withLink(
                    LinkAnnotation.Clickable(
                        tag = "legal_link",
                        linkInteractionListener = {
                            ButtonTags.record("first_screen", "legal_link")
                            openLegalLink(href)
                        },
                        styles = linkStyle,
                    ),
                ) { append(span.text) }
                span.bold -> withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                    append(span.text)
                }
                else -> append(span.text)
            }
        }
    }
