package com.telvovia.desktop.license

/**
 * Removes one registered device and returns the devices that remain. Null means no
 * list came back: the caller keeps the list it has rather than blanking it.
 */
internal suspend fun removeDeviceAndList(
    account: AccountClient,
    device: AccountClient.Device,
): List<AccountClient.Device>? = account.removeDevice(device.id)
