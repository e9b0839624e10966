/*
 * Shows the first-run walkthrough as one composable that swaps page content by an index held in
 * local state. The index starts at zero and advances one step per press of the bottom button until
 * it reaches the currency page at index 4. From there the button returns control through onDone
 * instead of advancing. Each page's icon, title and body are drawn by the private PageText helper,
 * which emits its children straight into the caller's centered, scrolling column. The currency
 * page also passes the app model to the currency picker row.
 */
package com.telvovia.desktop.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.TrackChanges
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.walkthrough_continue
import com.telvovia.desktop.generated.resources.walkthrough_currency_body
import com.telvovia.desktop.generated.resources.walkthrough_currency_title
import com.telvovia.desktop.generated.resources.walkthrough_goals_body
import com.telvovia.desktop.generated.resources.walkthrough_goals_title
import com.telvovia.desktop.generated.resources.walkthrough_log_body
import com.telvovia.desktop.generated.resources.walkthrough_log_title
import com.telvovia.desktop.generated.resources.walkthrough_next
import com.telvovia.desktop.generated.resources.walkthrough_notify_body
import com.telvovia.desktop.generated.resources.walkthrough_notify_title
import com.telvovia.desktop.generated.resources.walkthrough_page_count
import com.telvovia.desktop.generated.resources.walkthrough_view_body
import com.telvovia.desktop.generated.resources.walkthrough_view_title
import com.telvovia.desktop.settings.CurrencyChoiceRow

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * First-run walkthrough: a short paged explainer with a Skip button and a Next/Continue button.
 * The last page offers the currency picker from [CurrencyChoiceRow].
 *
 * [onDone] is called with `false` when skipped. Finishing the last page calls it with `true` for
 * non-premium users, whose page count includes one more step after this walkthrough.
 */
@Composable
fun Walkthrough(
    appModel: AppModel,
    onDone: (goToFirstRun: Boolean) -> Unit,
) {
    // Kept with remember, so the index survives recomposition but restarts at zero if the
    // walkthrough leaves the composition and returns.
    var page by remember { mutableIntStateOf(0) }
    // Only the counter text and the onDone argument read this value. Page navigation stops at
    // index 4 either way, so premium users see 1 of 5 through 5 of 5, while others see 1 of 6
    // through 5 of 6.
    val pageCount = if (appModel.isPremium) 5 else 6

    Box(
        modifier = Modifier.fillMaxSize().background(Theme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The width cap of 560dp keeps text lines short on wide windows, and the outer Box's
        // TopCenter alignment centers this column horizontally.
        Column(modifier = Modifier.widthIn(max = 560.dp).fillMaxSize().padding(24.dp)) {
            // Skip button in the top-right corner.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // The minimum size keeps the skip target easy to hit even though its label is
                // short.
                TextButton(onClick = { onDone(false) }, modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 44.dp)) { SkipForNowText() }
            }
            // Content is centered when it fits and scrolls when it is taller than the available space.
            BoxWithConstraints(modifier = Modifier.weight(1f)) {
                // The heightIn modifier comes after verticalScroll, so it constrains the scrolled
                // content rather than the viewport. The content is at least as tall as the space
                // that weight(1f) leaves between the skip row and the pinned button, which lets
                // Arrangement.Center take effect. Taller content simply grows and scrolls.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .heightIn(min = maxHeight)
                        .padding(horizontal = 16.dp, vertical = 24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Indices 0 to 3 are the fixed explainer pages. The else branch covers index
                    // 4, the highest value the button lets page reach.
                    when (page) {
                        0 -> PageText(Icons.Filled.AddCircle, Res.string.walkthrough_log_title, Res.string.walkthrough_log_body)
                        1 -> PageText(Icons.Filled.TrackChanges, Res.string.walkthrough_goals_title, Res.string.walkthrough_goals_body)
                        2 -> PageText(Icons.Filled.Widgets, Res.string.walkthrough_view_title, Res.string.walkthrough_view_body)
                        3 -> PageText(Icons.Filled.Notifications, Res.string.walkthrough_notify_title, Res.string.walkthrough_notify_body)
                        else -> {
                            PageText(Icons.Filled.AttachMoney, Res.string.walkthrough_currency_title, Res.string.walkthrough_currency_body)
                            Spacer(Modifier.height(20.dp))
                            // This is the only page with an interactive control besides the two
                            // buttons, and it is the last page shown before onDone.
                            CurrencyChoiceRow(appModel)
                        }
                    }
                }
            }
            // Pinned below the scrolling page content.
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // The onClick check uses >= while the label check below uses ==. Both conditions
                // are true together only at index 4, the last reachable value. On that page a
                // press reports whether more steps follow: true when pageCount is 6 and false when
                // it is 5.
                Button(
                    onClick = { if (page >= 4) onDone(pageCount > 5) else page += 1 },
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Theme.accent, contentColor = Theme.onAccent),
                    modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp),
                ) { Text(stringResource(if (page == 4) Res.string.walkthrough_continue else Res.string.walkthrough_next), fontWeight = FontWeight.SemiBold, fontSize = 16.sp) }
                // Passes a one-based position and the total, for example page 2 gives the
                // arguments 3 and pageCount.
                Text(stringResource(Res.string.walkthrough_page_count, page + 1, pageCount), color = Theme.inkSoft, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
            }
        }
    }
}

/**
 * Emits icon, title and body with no layout container of its own, so the centering and scrolling
 * come from the ColumnScope it is called in. The icon has a null content description because the
 * title text carries the meaning.
 */
@Composable
private fun PageText(
    icon: ImageVector,
    title: StringResource,
    body: StringResource,
) {
    Icon(icon, contentDescription = null, tint = Theme.accent, modifier = Modifier.size(48.dp))
    Spacer(Modifier.height(16.dp))
    // The serif family sets the title apart from the body text, which uses the default font.
    Text(stringResource(title), color = Theme.ink, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Serif, textAlign = TextAlign.Center)
    Spacer(Modifier.height(12.dp))
    Text(stringResource(body), color = Theme.inkSoft, fontSize = 16.sp, textAlign = TextAlign.Center)
}
