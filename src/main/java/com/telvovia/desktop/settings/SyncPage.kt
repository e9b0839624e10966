/*
 * Renders the sync settings page: a back row, a serif title and a two-pill tab strip that switches
 * between sending an install link to another device and the caller's set-up content. The tab
 * choice and the install-link form live in state remembered by SyncPage, so they survive
 * recomposition but reset when the page leaves composition. The submit button and
 * InstallLinkFields share one remembered send lambda, which clears focus and hands the form a
 * coroutine scope tied to this page. TabButton draws each pill, and SyncPage supplies its weight
 * and click handling.
 */
package com.telvovia.desktop.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.desktop.Theme
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.sync_add_body
import com.telvovia.desktop.generated.resources.sync_add_heading
import com.telvovia.desktop.generated.resources.sync_page_title
import com.telvovia.desktop.generated.resources.sync_tab_add
import com.telvovia.desktop.generated.resources.sync_tab_setup
import com.telvovia.desktop.generated.resources.tab_settings
import com.telvovia.desktop.support.InstallLinkForm
import com.telvovia.desktop.support.InstallLinkFields
import com.telvovia.desktop.support.InstallLinkShownEffect
import com.telvovia.desktop.support.LocalWideUnit
import com.telvovia.desktop.support.PanelButton
import com.telvovia.desktop.support.PanelButtonKind
import com.telvovia.desktop.support.SyncDevicesPicture
import com.telvovia.desktop.support.accentedAppName
import com.telvovia.desktop.support.trackedClickable

import org.jetbrains.compose.resources.stringResource

/**
 * onBack runs when the back row is clicked. setUpThisDevice is composed only while SETUP is
 * selected, so anything it remembers is dropped when the user switches to ADD.
 */
@Composable
fun SyncPage(onBack: () -> Unit, setUpThisDevice: @Composable () -> Unit) {
    // Preview switches, read only when debug is on: KTD_SYNC_TAB=setup opens
    // the set-up tab, KTD_SYNC_SENT=1 opens the Add tab as if a link was
    // already sent.
    val debug = false
    // While debug is false this returns null for every name, so the page opens on ADD with an
    // unsent form.
    fun env(name: String): String? = if (debug) System.getenv(name) else null

    var tab by remember {
        mutableStateOf(if (env("KTD_SYNC_TAB") == "setup") SyncTab.SETUP else SyncTab.ADD)
    }
    // Both tabs use this one instance, so text typed on ADD is still there after a visit to SETUP.
    val form = remember {
        InstallLinkForm().apply {
            if (env("KTD_SYNC_SENT") == "1") { email = "sam@example.com"; sent = true }
        }
    }
    // The scope is cancelled when SyncPage leaves composition, so work launched through it stops
    // with the page.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // Focus is cleared only when a send can actually start; while a send is
    // in flight the focus is left alone.
    val send = remember(focusManager, scope) {
        {
            // The lambda is rebuilt only when focusManager or scope changes, and valid and sending
            // are read from form each time it runs.
            if (form.valid && !form.sending) focusManager.clearFocus()
            // This call runs even when the form is invalid or already sending, so any guard there
            // is left to form.send.
            form.send(scope, "settings")
        }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Width is capped at 600dp and the parent centres it, so on wide windows the margins
            // grow instead of the form stretching.
            Column(Modifier.widthIn(max = 600.dp).fillMaxWidth()) {
                // The whole row, icon and label together, is the click target and is at least 48dp
                // tall.
                Row(
                    Modifier.defaultMinSize(minHeight = 48.dp).padding(start = 8.dp, end = 16.dp)
                        .trackedClickable(
                            "settings_sync", "back", role = Role.Button,
                            onClick = onBack
                        ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The description is null, so the label beside the icon names the control.
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null, tint = Theme.accent)
                    Text(stringResource(Res.string.tab_settings), color = Theme.accent,
                        fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
                // Page title with the app name accented.
                Text(
                    accentedAppName(stringResource(Res.string.sync_page_title)),
                    Modifier.fillMaxWidth().padding(start = 20.dp, top = 4.dp, end = 20.dp),
                    color = Theme.ink, fontSize = 30.sp, fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif, textAlign = TextAlign.Center, lineHeight = 34.sp
                )
                // With IntrinsicSize.Min, each pill's fillMaxHeight matches the taller one, so if
                // one label wraps to two lines both pills grow together.
                Row(
                    Modifier.padding(start = 20.dp, top = 14.dp, end = 20.dp)
                        .height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Equal weights split the width left after the 10dp gap. Selection is derived
                    // from tab, so exactly one pill is filled.
                    TabButton(
                        stringResource(Res.string.sync_tab_add), tab == SyncTab.ADD,
                        Modifier.weight(1f).trackedClickable(
                            "settings_sync", "tab_add_devices", role = Role.Tab, onClick = { tab = SyncTab.ADD }
                        )
                    )
                    TabButton(
                        stringResource(Res.string.sync_tab_setup), tab == SyncTab.SETUP,
                        Modifier.weight(1f).trackedClickable(
                            "settings_sync", "tab_set_up_device", role = Role.Tab, onClick = { tab = SyncTab.SETUP }
                        )
                    )
                }
                // Only the selected branch is composed, and switching tabs disposes the other
                // branch.
                when (tab) {
                    SyncTab.ADD -> Column(
                        Modifier.padding(horizontal = 20.dp), horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // This sits inside the ADD branch, so it enters composition again each
                        // time ADD is shown, including on return from SETUP.
                        InstallLinkShownEffect("settings")
                        // The 1.2f value applies only to SyncDevicesPicture and its children; the texts
                        // below keep the surrounding value.
                        CompositionLocalProvider(LocalWideUnit provides 1.2f) { SyncDevicesPicture() }
                        Text(stringResource(Res.string.sync_add_heading), Modifier.padding(top = 6.dp),
                            color = Theme.ink,
                            fontSize = 19.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 24.sp)
                        Text(
                            stringResource(Res.string.sync_add_body),
                            Modifier.padding(top = 10.dp, bottom = 14.dp),
                            color = Theme.ink,
                            fontSize = 15.5.sp, textAlign = TextAlign.Center, lineHeight = 22.sp
                        )
                        // The fields and the custom submit button get the same send lambda, so
                        // both paths run the same focus-and-send steps. The slot passes the label
                        // and enabled flag it receives straight through to PanelButton.
                        InstallLinkFields(
                            form, send, true, "settings",
                            sendButton = { label, enabled ->
                                PanelButton(
                                    label, "settings_sync", "send_install_link",
                                    PanelButtonKind.MAIN, enabled,
                                    modifier = Modifier.defaultMinSize(minHeight = 56.dp),
                                    fontSize = 17.sp, vPad = 12.dp, onClick = send
                                )
                            }
                        )
                    }
                    SyncTab.SETUP -> Column(Modifier.padding(start = 20.dp, end = 20.dp, top = 12.dp)) {
                        setUpThisDevice()
                    }
                }
                // A fixed gap at the end of the scrolling column, so the last control can scroll
                // clear of the window edge.
                Spacer(Modifier.height(32.dp))
            }
        }
    }
}

/** One selectable tab pill: filled with the accent when selected, an accent
 *  ring on white otherwise. It fills the strip's height and is at least 60dp
 *  tall. The caller supplies the tab's click handling. */
@Composable
private fun TabButton(text: String, selected: Boolean, modifier: Modifier) {
    // The background and the border use this one shape, so the fill and the 2dp ring share the
    // same 12dp corners.
    val shape = RoundedCornerShape(12.dp)
    // Background and border come before padding, so they cover the whole pill while the padding
    // only insets the label.
    Box(
        modifier.fillMaxHeight().defaultMinSize(minHeight = 60.dp)
            .background(if (selected) Theme.accent else Color.White, shape)
            .border(2.dp, Theme.accent, shape)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        // The label colour flips with selected so it contrasts with the fill: onAccent on the
        // accent, and accent on white.
        Text(text, color = if (selected) Theme.onAccent else Theme.accent,
            fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            lineHeight = 19.sp)
    }
}

/** The two tabs of [SyncPage]. */
private enum class SyncTab { ADD, SETUP }
