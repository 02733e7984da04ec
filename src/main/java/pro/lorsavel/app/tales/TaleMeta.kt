package pro.lorsavel.app.tales

import kotlinx.serialization.Serializable

/**
 * Описание сказки: заголовок, тизер, обложка, стартовая сцена,
 * признак покупки, цена, концовки и прогресс.
 */
@Serializable
data class TaleMeta(
    val id: String,
    val title: String,
    val teaser: String = "",
    val cover: String = "",
    val start: Int,
    val owned: Boolean = false,
    val price: Int = 0,
    val endings: Map<String, String> = emptyMap(),
    val progress: TaleProgress = TaleProgress(),
)
