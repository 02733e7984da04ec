/*
 * Stand-in for the app's backend, for tests and local runs: catalogue routes — categories, the film
 * list with its filters, film detail, frames, favourites and ratings. Field names follow the app's
 * DTOs in data/ (Film, FilmDetail, Frame, FilmsResponse, Categories, FramesResponse).
 */
package stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** How many leading frames the detail shows as preview and a list item as catalog_preview. */
private const val PREVIEW_FRAMES = 4

/** Text of the app's CartoonAccess.MESSAGE. */
const val SUB_ONLY = "Диафильмы из этого раздела доступны только по подписке «Диафильм+»"

fun Router.catalogRoutes(state: StubState) {
    get("api/categories") {
        val films = state.films.values
        Reply.json(buildJsonObject {
            put("genres", strings(films.map { it.genre }.filter { it.isNotBlank() }.distinct()))
            put("collections", strings(films.flatMap { it.collections }.distinct()))
            put("ages", strings(films.map { it.age }.filter { it.isNotBlank() }.distinct()
                .sortedBy { a -> a.takeWhile(Char::isDigit).toIntOrNull() ?: Int.MAX_VALUE }))
        })
    }

    get("api/films") { c ->
        val limit = c.intQuery("limit", 60).coerceIn(0, 1000)
        val offset = c.intQuery("offset", 0).coerceAtLeast(0)
        val found = filterFilms(state, c)
        Reply.json(buildJsonObject {
            put("films", JsonArray(found.drop(offset).take(limit).map { filmJson(state, it, c.user) }))
            put("total", found.size)
        })
    }

    get("api/films/{hash}") { c ->
        val film = state.film(c.param("hash"))
        val relatedLimit = c.intQuery("related_limit", 24).coerceAtLeast(0)
        Reply.json(detailJson(state, film, c.user, relatedLimit))
    }

    get("api/films/{hash}/frames") { c ->
        // ?vtoken is accepted and ignored: what it changes is not known yet.
        val film = state.film(c.param("hash"))
        if (!state.access(c.user, film)) {
            throw HttpError(403, if (film.restricted) SUB_ONLY else "Диафильм доступен после покупки")
        }
        Reply.json(buildJsonObject {
            put("frames", JsonArray(film.frames.map(::frameJson)))
            put("edition", if (film.hasHd) "hd" else "basic")
            put("video_url", if (state.videoAccess(c.user, film)) film.videoUrl else "")
        })
    }

    post("api/favorites/{hash}", Auth.REQUIRED) { c ->
        val film = state.film(c.param("hash"))
        val favs = c.requireUser().favorites
        val now = if (film.id in favs) { favs.remove(film.id); false } else { favs.add(film.id); true }
        Reply.json(buildJsonObject { put("fav", now) })
    }

    post("api/films/{hash}/rate", Auth.REQUIRED) { c ->
        val film = state.film(c.param("hash"))
        val rating = (c.json()["rating"] as? JsonPrimitive)?.intOrNull
        if (rating == null || rating !in 1..5) throw HttpError(400, "Оценка должна быть от 1 до 5")
        val user = c.requireUser()
        user.ratings[film.id] = rating
        val (avg, count) = state.rating(film.id)
        Reply.json(buildJsonObject {
            put("rating_avg", avg)
            put("rating_count", count)
            put("my_rating", rating)
        })
    }
}

/** Films matching the request's filters, in seed order, or in the order of ?hashes when given. */
fun filterFilms(state: StubState, c: Call): List<SeedFilm> {
    fun q(name: String) = c.query(name)?.trim()?.ifBlank { null }
    val hashes = q("hashes")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.distinct()
    var films: List<SeedFilm> = hashes?.mapNotNull { state.films[it] } ?: state.films.values.toList()
    q("q")?.let { text ->
        films = films.filter { f -> listOf(f.title, f.author, f.descr).any { it.contains(text, ignoreCase = true) } }
    }
    q("genre")?.let { g -> films = films.filter { it.genre == g } }
    q("collection")?.let { col -> films = films.filter { col in it.collections } }
    q("age")?.let { a -> films = films.filter { it.age == a } }
    q("origin")?.let { o -> films = films.filter { o in it.origins } }
    q("edition")?.let { e ->
        films = films.filter {
            when (e) {
                "basic" -> it.hasBasic
                "hd" -> it.hasHd
                "video" -> it.videoUrl.isNotBlank()
                "cartoon" -> it.filmType == "cartoon"
                else -> false
            }
        }
    }
    return films
}

fun strings(items: List<String>) = JsonArray(items.map(::JsonPrimitive))

fun frameJson(f: SeedFrame): JsonObject = buildJsonObject {
    put("idx", f.idx)
    put("image", f.image)
    put("image_full", f.imageFull.ifBlank { f.image })
    putJsonObject("texts") { f.texts.forEach { (k, v) -> put(k, v) } }
    if (f.type.isNotBlank()) put("type", f.type)
}

/** A list item (the app's Film) with the caller's access flags. */
fun filmJson(state: StubState, f: SeedFilm, user: User?): JsonObject = buildJsonObject {
    putFilmFields(state, f, user)
    put("frames_count", f.frameCount)
    put("catalog_preview", JsonArray(f.frames.take(PREVIEW_FRAMES).map(::frameJson)))
    put("collections", strings(f.collections))
    put("origins", strings(f.origins))
}

/** The app's FilmDetail. */
fun detailJson(state: StubState, f: SeedFilm, user: User?, relatedLimit: Int): JsonObject = buildJsonObject {
    putFilmFields(state, f, user)
    put("tags", strings(f.tags))
    put("preview", JsonArray(f.frames.take(PREVIEW_FRAMES).map(::frameJson)))
    put("is_fav", user != null && f.id in user.favorites)
    put("my_rating", user?.ratings?.get(f.id) ?: 0)
    put("discount_percent", f.discountPercent)
    put("hd_total", if (f.hasHd) f.frameCount else 0)
    put("questions_count", f.questions.size)
    put("colorings_count", state.colorings(f).size)
    val others = state.films.values.filter { it.id != f.id }
    val related = others.filter { it.genre == f.genre } + others.filter { it.genre != f.genre }
    put("related", JsonArray(related.take(relatedLimit).map { filmJson(state, it, user) }))
    put("bundle_items", buildJsonArray {
        f.bundle.mapNotNull { state.films[it] }.forEach { b ->
            add(buildJsonObject {
                put("id", b.id); put("title", b.title); put("cover", b.cover)
                put("slug", b.slug); put("author", b.author); put("price", b.price)
            })
        }
    })
    put("collections", strings(f.collections))
    put("origins", strings(f.origins))
}

/** Fields that Film and FilmDetail share. */
private fun kotlinx.serialization.json.JsonObjectBuilder.putFilmFields(state: StubState, f: SeedFilm, user: User?) {
    val (avg, count) = state.rating(f.id)
    put("id", f.id)
    put("title", f.title)
    put("slug", f.slug)
    put("descr", f.descr)
    put("author", f.author)
    put("artist", f.artist)
    put("genre", f.genre)
    put("age", f.age)
    put("year", f.year)
    put("price", f.price)
    put("sale_price", f.salePrice)
    put("is_free", f.isFree)
    put("cover", f.cover)
    put("cover_strip", f.coverStrip)
    put("video_url", f.videoUrl)
    put("video_plus_only", f.videoPlusOnly)
    put("video_access", state.videoAccess(user, f))
    put("has_hd", f.hasHd)
    put("has_basic", f.hasBasic)
    put("film_type", f.filmType)
    put("full_plus_only", f.fullPlusOnly)
    put("access", state.access(user, f))
    put("rating_avg", avg)
    put("rating_count", count)
}
