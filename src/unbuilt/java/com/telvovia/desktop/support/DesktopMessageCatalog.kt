/*
 * Turns known English fallback messages into localized text during composition. localizedFallback
 * compares each message for exact equality against the FallbackText constants and two literal
 * sentences. localizedFallbackOrNull adds null pass-through on top of it. Each match resolves
 * through stringResource, so both functions must be called inside a composable.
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

/**
 * Maps the stable English fallback strings to localized Compose strings for
 * display. Unknown messages are returned unchanged.
 */
@Composable
fun localizedFallback(message: String): String = when (message) {
    // Matching is exact, case-sensitive String equality, so a message with extra whitespace or
    // different punctuation falls through to else and is shown in English.
    FallbackText.CODE_FAILED -> stringResource(Res.string.license_error_code_failed)
    FallbackText.UNLOCK_INCOMPLETE -> stringResource(Res.string.license_error_incomplete)
    FallbackText.CODE_SEND_FAILED -> stringResource(Res.string.account_error_code_failed)
    FallbackText.RATE_LIMITED -> stringResource(Res.string.account_error_rate_limited)
    FallbackText.GENERIC -> stringResource(Res.string.account_error_generic)
    FallbackText.SYNC_SETUP_NOT_FINISHED -> stringResource(Res.string.sync_setup_not_finished)
    FallbackText.SYNC_UNREACHABLE -> stringResource(Res.string.sync_error_generic)
    "Another device is syncing right now." -> stringResource(Res.string.sync_error_already_syncing)
    FallbackText.SIGN_IN_FIRST -> stringResource(Res.string.sync_error_sign_in_first)
    FallbackText.OFFLINE -> stringResource(Res.string.account_error_offline)
    FallbackText.POLL_FAILED -> stringResource(Res.string.license_error_poll_failed)
    FallbackText.CHECKOUT_FAILED -> stringResource(Res.string.license_error_checkout_failed)
    FallbackText.SYNC_PART_OF_PREMIUM -> stringResource(Res.string.sync_part_of_premium)
    "Couldn't finish syncing just now." -> stringResource(Res.string.sync_error_finish_failed)
    else -> message
}

/**
 * Null stays null without reading any resource, and a non-null message goes through
 * localizedFallback. For example, "Couldn't check just now." becomes the localized poll-failed
 * string, while an unrecognised message comes back as is.
 */
@Composable
fun localizedFallbackOrNull(message: String?): String? =
    message?.let { localizedFallback(it) }
