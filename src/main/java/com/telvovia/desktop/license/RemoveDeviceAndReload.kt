/*
 * Removes a device off the UI thread and publishes the remaining devices to the shared state.
 */
package com.telvovia.desktop.license

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeDeviceAndReload(
    account: AccountClient,
    device: AccountClient.Device,
    devices: MutableState<List<AccountClient.Device>?>,
) {
    val remaining = withContext(Dispatchers.IO) { removeDeviceAndList(account, device) }
    // Null keeps the current list shown.
    if (remaining != null) devices.value = remaining
}
