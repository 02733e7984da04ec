/*
 * Describes one serializable tale section: its text, the choices that lead onward and optional
 * extras.
 */
package pro.lorsavel.app.tales

import kotlinx.serialization.Serializable

/**
 * Only id and text must be present when decoding; the other fields fall back to their defaults.
 */
@Serializable
data class TaleSection(
    val id: Int,
    val text: String,
    val ending: Boolean = false,
    val choices: List<TaleChoice> = emptyList(),
    val image: String? = null,
    val progress: TaleProgress = TaleProgress(),
    val extras: TaleExtras? = null,
    val bonus: TaleBonus? = null,
    val film_gift: TaleGift? = null,
)
