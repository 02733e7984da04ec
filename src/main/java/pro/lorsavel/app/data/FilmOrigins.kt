/*
 * Returns a film's origin places from a shared index fetched through Api.service and reused for
 * five minutes; the Mutex keeps concurrent callers from starting parallel fetches.
 */
package pro.lorsavel.app.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Кэширует справочник источников фильмов на пять минут, чтобы не
 * запрашивать его заново для каждого фильма.
 */
object FilmOrigins {
    private var cached: FilmOriginIndex? = null
    private var loadedAt: Long = 0
    private val mutex = Mutex()
    /**
     * Five minutes in nanoseconds, 300,000,000,000, compared against System.nanoTime differences.
     */
    private const val TTL_NS = 5L * 60L * 1_000_000_000L

    /** Источники фильма одной строкой через запятую. */
    suspend fun forFilm(filmId: String): String =
        placesForFilm(filmId).joinToString(", ")

    suspend fun placesForFilm(filmId: String): List<String> =
        mutex.withLock {
            val now = System.nanoTime()
            val current = cached
            val index = if (current != null && now - loadedAt < TTL_NS) {
                current
            } else {
                // If the fetch throws, the previous cache and timestamp stay unchanged.
                Api.service.filmOrigins().also { cached = it; loadedAt = System.nanoTime() }
            }
            index.originsFor(filmId)
        }
}
