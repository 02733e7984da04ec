/*
 * Removes one device on the server, then fetches the device list again.
 */
package pro.lorsavel.app.cabinet

import pro.lorsavel.app.data.Api

// Отключить устройство, затем перечитать список.
internal suspend fun forgetDeviceAndReload(
    deviceId: String,
    devices: androidx.compose.runtime.MutableState<pro.lorsavel.app.data.DevicesResponse?>,
    famStatus: androidx.compose.runtime.MutableState<String?>,
) {
    // If that second fetch fails, devices becomes null rather than keeping the old list, and no
    // message is shown.
    runCatching { Api.service.forgetDevice(deviceId) }
        .onSuccess { devices.value = runCatching { Api.service.meDevices() }.getOrNull() }
        .onFailure { famStatus.value = "Не получилось отключить устройство: " + Api.errorText(it) }
}
