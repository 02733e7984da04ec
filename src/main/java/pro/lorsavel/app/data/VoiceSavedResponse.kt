/*
 * Pairs saved voice items with a map of string preferences.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

/**
 * Absent items or prefs decode as empty collections.
 */
@Serializable
data class VoiceSavedResponse(
    val items: List<VoiceSavedItem> = emptyList(),
    val prefs: Map<String, String> = emptyMap(),
)
