/*
 * Wraps a list of voice entries; a missing items key decodes as an empty list.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FamilyVoiceList(val items: List<FamilyVoiceItem> = emptyList())
