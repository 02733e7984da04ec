package pro.lorsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Метаданные устройства.
 */
@Serializable
data class DeviceInfo(
    @SerialName("device_id") val deviceId: String = "",
    val label: String = "",
    @SerialName("first_seen") val firstSeen: Long = 0,
    @SerialName("last_seen") val lastSeen: Long = 0,
)
