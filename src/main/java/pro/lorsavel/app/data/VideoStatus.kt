/*
 * Holds a decoded video status; missing fields take defaults, and state falls back to "none".
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class VideoStatus(val state: String = "none", val progress: Double = 0.0, val url: String = "", val error: String = "", val size: Long = 0)
