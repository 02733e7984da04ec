/*
 * Serializable list of hash strings; input without the field decodes as an empty list.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class VoiceMine(val hashes: List<String> = emptyList())
