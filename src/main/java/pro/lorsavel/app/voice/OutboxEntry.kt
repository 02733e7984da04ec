/*
 * Serializable record with eight read-only properties: strings, ints and one Long.
 */
package pro.lorsavel.app.voice

import kotlinx.serialization.Serializable

@Serializable
class OutboxEntry(val id: String, val film: String, val n: Int, val effect: String, val k: Int, val mode: String, val strength: Int, val at: Long)
