/*
 * Turns English fallback messages produced elsewhere in the app into the user's localized text for
 * display in Compose UI, as extensions on the message. localizedFallback compares the whole
 * message against a fixed set of account, license and sync error sentences. An exact match returns the matching string resource,
 * and any other message passes through unchanged. Because matching is by exact equality, a sender
 * that changes even one character or the apostrophe style of a sentence gets the English text
 * back. Both functions are @Composable because stringResource reads the current locale from
 * composition, so they can only be called while composing.
 */
package com.telvovia.desktop.support

import androidx.compose.runtime.Composable
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.account_error_code_failed
import com.telvovia.desktop.generated.resources.account_error_generic
import com.telvovia.desktop.generated.resources.account_error_offline
import com.telvovia.desktop.generated.resources.account_error_rate_limited
import com.telvovia.desktop.generated.resources.license_error_checkout_failed
import com.telvovia.desktop.generated.resources.license_error_code_failed
import com.telvovia.desktop.generated.resources.license_error_incomplete
import com.telvovia.desktop.generated.resources.license_error_poll_failed
import com.telvovia.desktop.generated.resources.sync_error_already_syncing
import com.telvovia.desktop.generated.resources.sync_error_finish_failed
import com.telvovia.desktop.generated.resources.sync_error_generic
import com.telvovia.desktop.generated.resources.sync_error_sign_in_first
import com.telvovia.desktop.generated.resources.sync_part_of_premium
import com.telvovia.desktop.generated.resources.sync_setup_not_finished
import org.jetbrains.compose.resources.stringResource

// Maps known English fallback messages to their localized string resources;
// any other message is shown unchanged.
@Composable
internal fun String.localizedFallback(): String = when (this) {
    "Couldn't get a code just now." ->
        stringResource(Res.string.license_error_code_failed)
    "Couldn't send a code just now. Try again in a moment." ->
        stringResource(Res.string.account_error_code_failed)
    "That is a lot of requests in a short time. Please try again later." ->
        stringResource(Res.string.account_error_rate_limited)
    "That didn't work. Try again in a moment." ->
        stringResource(Res.string.account_error_generic)
    "Sync didn't finish setting up. Try again in a moment." ->
        stringResource(Res.string.sync_setup_not_finished)
    "Couldn't reach sync just now." ->
        stringResource(Res.string.sync_error_generic)
    "Sync is part of the full Keep the Diff experience." ->
        stringResource(Res.string.sync_part_of_premium)
    "The answer came back incomplete." ->
        stringResource(Res.string.license_error_incomplete)
    "Another device is syncing right now." ->
        stringResource(Res.string.sync_error_already_syncing)
    "Couldn't reach telvovia.com. Check your connection and try again." ->
        stringResource(Res.string.account_error_offline)
    "Couldn't check just now." ->
        stringResource(Res.string.license_error_poll_failed)
    "Couldn't open the payment page just now. Try again in a moment." ->
        stringResource(Res.string.license_error_checkout_failed)
    "Couldn't finish syncing just now." ->
        stringResource(Res.string.sync_error_finish_failed)
    "Sign in under Account first. Sync then knows which of your devices to keep together." ->
        stringResource(Res.string.sync_error_sign_in_first)
    else -> this
}

/**
 * A null message yields null without any resource lookup. A non-null one goes through
 * localizedFallback, so an unmatched message comes back unchanged rather than null.
 */
@Composable
internal fun String?.localizedFallbackOrNull(): String? =
    this?.localizedFallback()
