/*
 * Stand-in for the app's backend, for tests and local runs: a film's coloring sheets (the seed's
 * colorings with id/number/free). Free sheets are open to everyone, the rest only to a subscriber:
 * locked sheets get no download path and their download answers 403. Previews and downloads are
 * plain PNGs made by Images. With no sheets, a guest's request is recorded (state.coloringRequests);
 * an admin (User.admin, set by test code) may delete a sheet (state.deletedColorings). Shapes follow
 * the app's ColoringLibrary and ColoringRequestResult.
 */
package stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A film's sheets that no admin has deleted. */
fun StubState.colorings(film: SeedFilm): List<SeedColoring> = film.colorings.filter { it.id !in deletedColorings }

fun Router.coloringRoutes(state: StubState) {
    fun sheet(c: Call): SeedColoring =
        state.colorings(state.film(c.param("hash"))).find { it.id == c.param("id") } ?: throw HttpError(404, "Раскраска не найдена")
    fun png(path: String) = Reply(200, Images.bytes(path), "image/png")

    get("api/films/{hash}/colorings") { c ->
        val film = state.film(c.param("hash"))
        val sub = c.user?.hasSub() == true
        Reply.json(buildJsonObject {
            put("items", JsonArray(state.colorings(film).map { s ->
                val base = "/api/films/${film.id}/colorings/${s.id}"
                buildJsonObject {
                    put("id", s.id)
                    put("number", s.number)
                    put("locked", !s.free && !sub)
                    put("preview", "$base/preview")
                    if (s.free || sub) put("download", "$base/download")
                }
            }))
            put("all_access", sub)
            put("can_delete", c.user?.admin == true)
        })
    }

    get("api/films/{hash}/colorings/{id}/preview") { c -> png("/colorings/${sheet(c).id}-preview.png") }

    get("api/films/{hash}/colorings/{id}/download") { c ->
        val s = sheet(c)
        if (!s.free && c.user?.hasSub() != true) throw HttpError(403, "Раскраска доступна по подписке")
        png("/colorings/${s.id}.png")
    }

    post("api/films/{hash}/coloring-request") { c ->
        val film = state.film(c.param("hash"))
        val guest = c.headers.getFirst("X-Coloring-Guest").orEmpty()
        if (guest.isBlank()) throw HttpError(400, "Нет X-Coloring-Guest")
        val status = if (state.colorings(film).isNotEmpty()) "available" else "sent".also { state.coloringRequests += film.id to guest }
        Reply.json(buildJsonObject { put("status", status) })
    }

    delete("api/admin/films/{hash}/colorings/{id}") { c ->
        if (c.user?.admin != true) throw HttpError(403, "Только для администратора")
        state.deletedColorings += sheet(c).id
        Reply(204, ByteArray(0), "application/json")
    }
}
