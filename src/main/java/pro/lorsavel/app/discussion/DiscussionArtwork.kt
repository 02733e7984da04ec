/*
 * Picks the single image URL used as a film's discussion poster from its detail data.
 */
package pro.lorsavel.app.discussion

import pro.lorsavel.app.data.FilmDetail

/**
 * Постер для карточки обсуждения. Если у фильма есть HD — берём `coverStrip` без query-части и,
 * если он оканчивается на `/cover.mp4`, заменяем расширение на `.jpg`, иначе берём `cover`.
 * Без HD — кадр preview с наименьшим idx (кроме кадров сравнения и кадров без картинки),
 * либо пустая строка.
 */
object DiscussionArtwork {
    @JvmStatic
    fun fromDetail(detail: FilmDetail): String =
        if (detail.hasHd) {
            val u = detail.coverStrip.substringBefore('?')
            // Example: ".../cover.mp4?v=2" is first cut to ".../cover.mp4" and then becomes
            // ".../cover.jpg". Any other strip, including one with no query part that does not end
            // in that name, falls back to cover.
            if (u.endsWith("/cover.mp4")) u.removeSuffix(".mp4") + ".jpg" else detail.cover
        } else {
            // When several frames share the smallest idx, minByOrNull returns the first of them in
            // list order. If no frame qualifies, the result is an empty string.
            detail.preview
                .filter { it.type != "compare" && it.image.isNotBlank() }
                .minByOrNull { it.idx }
                ?.image
                .orEmpty()
        }
}
