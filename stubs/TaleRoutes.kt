/*
 * Stand-in for the app's backend, for tests and local runs: interactive tales — the list, a tale's
 * meta with the user's ownership and progress, its sections (402 past the free ones unless the
 * tale is owned; reading one records it as the place to resume and its ending as found), buying
 * (an unpaid pay link to the page that never confirms) and the tales' pictures (covers,
 * illustrations, colouring pages, made by Images). The tales come from stubs/tales.json next to
 * the seed file; ownership and progress live in memory.
 */
package stubs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.io.File
import java.util.WeakHashMap

@Serializable
data class SeedTaleSection(
    val text: String,
    val image: String? = null,
    val ending: Boolean = false,
    @SerialName("ending_id") val endingId: String? = null,
    val choices: JsonArray = JsonArray(emptyList()),
    val extras: JsonObject? = null,
    val bonus: JsonObject? = null,
    @SerialName("film_gift") val filmGift: JsonObject? = null,
)

@Serializable
data class SeedTale(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val teaser: String = "",
    val cover: String = "",
    val start: Int,
    /** 0 = the whole tale is free. */
    val price: Int = 0,
    /** Sections open without buying the tale. */
    val free: Set<Int> = emptySet(),
    val endings: Map<String, String> = emptyMap(),
    val sections: Map<Int, SeedTaleSection>,
) {
    /** Every picture the tale names: cover, illustrations, colouring pages. */
    val images: List<String>
        get() = listOf(cover) + sections.values.flatMap { s ->
            listOfNotNull(s.image) + ((s.bonus?.get("coloring") as? JsonArray)?.map { (it as JsonPrimitive).content } ?: emptyList())
        }
}

@Serializable
data class TalesSeed(val tales: List<SeedTale>)

/** A user's place in one tale. */
class TaleUserProgress(val endings: LinkedHashSet<String> = LinkedHashSet(), var cur: Int? = null)

/** What the tale routes keep beside StubState; all access under synchronized(state). */
class TaleStore {
    /** user id → ids of the tales bought */
    val owned = HashMap<Long, MutableSet<String>>()
    /** user id → tale id → progress */
    val progress = HashMap<Long, HashMap<String, TaleUserProgress>>()
}

private val taleStores = WeakHashMap<StubState, TaleStore>()
val StubState.tales: TaleStore get() = synchronized(taleStores) { taleStores.getOrPut(this) { TaleStore() } }

fun loadTales(seedPath: String = StubState.defaultSeedPath()): List<SeedTale> =
    Json { ignoreUnknownKeys = true }.decodeFromString(TalesSeed.serializer(), File(seedPath).resolveSibling("tales.json").readText()).tales

fun Router.taleRoutes(state: StubState, tales: List<SeedTale>) {
    fun tale(id: String) = tales.firstOrNull { it.id == id } ?: throw HttpError(404, "Сказка не найдена")
    fun owned(user: User?, t: SeedTale) = t.price == 0 || (user != null && t.id in state.tales.owned[user.id].orEmpty())
    fun progressOf(user: User?, t: SeedTale): TaleUserProgress =
        user?.let { state.tales.progress.getOrPut(it.id) { HashMap() }.getOrPut(t.id) { TaleUserProgress() } } ?: TaleUserProgress()
    fun progressJson(p: TaleUserProgress) = buildJsonObject {
        put("endings", JsonArray(p.endings.map(::JsonPrimitive)))
        p.cur?.let { put("cur", it) }
    }

    get("api/tales") {
        Reply.json(JsonArray(tales.map { t ->
            buildJsonObject { put("id", t.id); put("title", t.title); put("subtitle", t.subtitle); put("cover", t.cover) }
        }))
    }

    get("api/tales/{tid}/meta") { c ->
        val t = tale(c.param("tid"))
        Reply.json(buildJsonObject {
            put("id", t.id); put("title", t.title); put("teaser", t.teaser); put("cover", t.cover)
            put("start", t.start); put("owned", owned(c.user, t)); put("price", t.price)
            putJsonObject("endings") { t.endings.forEach { (k, v) -> put(k, v) } }
            put("progress", progressJson(progressOf(c.user, t)))
        })
    }

    get("api/tales/{tid}/section/{sid}") { c ->
        val t = tale(c.param("tid"))
        val sid = c.param("sid").toIntOrNull() ?: throw HttpError(404, "Нет такой части")
        val s = t.sections[sid] ?: throw HttpError(404, "Нет такой части")
        if (sid !in t.free && !owned(c.user, t)) throw HttpError(402, "Сказка доступна после покупки")
        val p = progressOf(c.user, t)
        p.cur = sid
        if (s.ending && s.endingId != null) p.endings += s.endingId
        Reply.json(buildJsonObject {
            put("id", sid); put("text", s.text); put("ending", s.ending); put("choices", s.choices)
            s.image?.let { put("image", it) }
            put("progress", progressJson(p))
            s.extras?.let { put("extras", it) }
            s.bonus?.let { put("bonus", it) }
            s.filmGift?.let { put("film_gift", it) }
        })
    }

    post("api/tales/{tid}/buy", Auth.REQUIRED) { c ->
        val t = tale(c.param("tid"))
        val user = c.requireUser()
        Reply.json(buildJsonObject {
            if (owned(user, t)) put("already", true)
            else {
                // Payments never confirm here: the link leads to the page that says so.
                val p = Payment(state.cabinet.payments.size + 1, user.id, "tale", t.price, t.id)
                state.cabinet.payments += p
                put("already", false); put("url", "http://${c.headers.getFirst("Host")}/pay/tale-${p.id}")
            }
        })
    }

    get("tales/*", Auth.IGNORE) { c ->
        val path = "/" + c.path
        if (tales.none { path in it.images }) throw HttpError(404, "not found")
        Reply(200, Images.bytes(path), "image/" + (if (Images.formatOf(path) == "jpg") "jpeg" else "png"))
    }
}
