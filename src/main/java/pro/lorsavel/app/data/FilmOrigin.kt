package pro.lorsavel.app.data

/**
 * Места происхождения, под оформлением которых вышел диск с [filmId].
 *
 * Названия обрезаются по краям, пустые отбрасываются, повторы убираются;
 * порядок остаётся порядком таблицы.
 */
fun FilmOriginIndex.originsFor(filmId: String): List<String> =
    places
        .filter { place -> place.films.any { it.id == filmId } }
        .map { it.name.trim() }
        .filter { it.isNotEmpty() }
        .distinct()

/** Места происхождения диска одной строкой через запятую. */
fun FilmOriginIndex.originFor(filmId: String): String =
    originsFor(filmId).joinToString(", ")
