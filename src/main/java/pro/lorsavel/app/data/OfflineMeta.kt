/*
 * Serializable metadata for a film's offline copy, grouping the film with its frames, media
 * strings, voice status, size, flags and revision strings.
 */
package pro.lorsavel.app.data

import kotlinx.serialization.Serializable

/**
 * Only film is required when decoding; every other field has a default, so missing keys become
 * empty values, a null voice, false flags or zero.
 */
@Serializable
data class OfflineMeta(
    val film: Film,
    val edition: String = "",
    val frames: List<Frame> = emptyList(),
    val cover: String = "",
    val video: String = "",
    val videoUrl: String = "",
    val voice: VoiceStatus? = null,
    val owned: Boolean = false,
    val auto: Boolean = false,
    val bytes: Long = 0,
    val at: Long = 0,
    // Полностью ли фильм сохранён офлайн.
    val done: Boolean = false,
    // Версии, с которыми сохранены данные фильма.
    val rev: String = "",
    val trev: String = "",
    val mrev: String = "",
)
