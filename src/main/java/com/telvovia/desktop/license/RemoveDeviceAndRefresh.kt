package com.telvovia.desktop.license

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Removes one device off the UI thread and shows the device list it returns.
 * A `null` result from [AccountClient.removeDevice] leaves the list untouched.
 */
internal suspend fun removeDeviceAndRefresh(
    account: AccountClient,
    device: AccountClient.Device,
    devicesState: MutableState<List<AccountClient.Device>>,
) {
    // The returned list replaces the shown one whole, rather than dropping the one device locally.
    val updated = withContext(Dispatchers.IO) { account.removeDevice(device.id) }
    if (updated != null) devicesState.value = updated
}
