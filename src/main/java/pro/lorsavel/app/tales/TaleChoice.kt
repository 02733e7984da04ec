package pro.lorsavel.app.tales

import kotlinx.serialization.Serializable

/**
 * Вариант выбора: `{to, label, emoji?}`.
 */
@Serializable
data class TaleChoice(
    val to: Int,
    val label: String,
    val emoji: String = "",
)
