package pro.lorsavel.app.tales

import kotlinx.serialization.Serializable

/**
 * Бонусные данные (фильм, раскраска). Все поля опциональны:
 *  - `film` — имя фильма-бонуса или `null`;
 *  - `coloring` — список раскрасок, по умолчанию пустой.
 */
@Serializable
data class TaleBonus(
    val film: String? = null,
    val coloring: List<String> = emptyList(),
)
