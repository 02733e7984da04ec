package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

/**
 * pro.lorsavel.app.data.DevicesResponse
 *
 * DTO со списком устройств и лимитом устройств.
 */
@Serializable
data class DevicesResponse(
    val devices: List<DeviceInfo> = emptyList(),
    val limit: Int = 0,
)
