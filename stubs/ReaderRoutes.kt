/*
 * Stand-in for the app's backend, for tests and local runs: a film's discussion questions (the
 * seed's questions with kind/q/free). Without a subscription the answer is locked: only the free
 * questions are sent, with the count and kinds of the rest. Shape follows the app's
 * DiscussionResponse. (The frames route is in CatalogRoutes.)
 */
package stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun Router.readerRoutes(state: StubState) {
    get("api/films/{hash}/questions") { c ->
        val film = state.film(c.param("hash"))
        val locked = c.user?.hasSub() != true
        fun json(qs: List<SeedQuestion>) = JsonArray(qs.map { q -> buildJsonObject { put("kind", q.kind); put("q", q.q) } })
        // The rest: what a subscription would add (adult questions are never shown by the app).
        val rest = film.questions.filter { !it.free && it.kind != "adult" }
        Reply.json(buildJsonObject {
            put("count", film.questions.size)
            put("locked", locked)
            put("questions", json(if (locked) emptyList() else film.questions))
            put("free", json(film.questions.filter { it.free }))
            put("rest_count", if (locked) rest.size else 0)
            put("rest_kinds", strings(if (locked) rest.map { it.kind }.distinct() else emptyList()))
        })
    }
}
