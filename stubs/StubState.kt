/*
 * Stand-in for the app's backend, for tests and local runs: everything the stub server knows.
 * The catalogue comes from the seed file (stubs/seed.json); users, tokens, favourites, ratings,
 * purchases and voice shares live in memory only and are lost when the server stops. Handlers run
 * one at a time while holding the monitor of this object; a test that changes it while the server
 * runs should do so inside synchronized(state) { … }.
 */
package stubs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.security.SecureRandom

@Serializable
data class SeedFrame(
    val idx: Int,
    val image: String,
    @SerialName("image_full") val imageFull: String = "",
    val texts: Map<String, String> = emptyMap(),
    val type: String = "",
)

@Serializable
data class SeedQuestion(val kind: String, val q: String, val free: Boolean = false)

@Serializable
data class SeedColoring(val id: String, val number: Int, val free: Boolean = false)

@Serializable
data class SeedFilm(
    val id: String,
    val title: String,
    val slug: String = "",
    val descr: String = "",
    val author: String = "",
    val artist: String = "",
    val genre: String = "",
    val age: String = "",
    val year: Int? = null,
    val collections: List<String> = emptyList(),
    val origins: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val price: Int = 0,
    @SerialName("sale_price") val salePrice: Double = 0.0,
    @SerialName("is_free") val isFree: Boolean = false,
    @SerialName("film_type") val filmType: String = "",
    @SerialName("full_plus_only") val fullPlusOnly: Boolean = false,
    @SerialName("has_basic") val hasBasic: Boolean = false,
    @SerialName("has_hd") val hasHd: Boolean = false,
    @SerialName("video_url") val videoUrl: String = "",
    @SerialName("video_plus_only") val videoPlusOnly: Boolean = false,
    val cover: String = "",
    @SerialName("cover_strip") val coverStrip: String = "",
    @SerialName("frames_count") val framesCount: Int = 0,
    val frames: List<SeedFrame> = emptyList(),
    val questions: List<SeedQuestion> = emptyList(),
    val colorings: List<SeedColoring> = emptyList(),
    /** Ids of the films a bundle contains; empty for an ordinary film. */
    val bundle: List<String> = emptyList(),
) {
    /** Subscribers only: a cartoon, or a film flagged full_plus_only (see the app's CartoonAccess). */
    val restricted: Boolean get() = fullPlusOnly || filmType == "cartoon"
    val frameCount: Int get() = if (framesCount > 0) framesCount else frames.size
    val discountPercent: Int
        get() = if (price > 0 && salePrice > 0 && salePrice < price) Math.round((1 - salePrice / price) * 100).toInt() else 0
}

@Serializable
data class Seed(val films: List<SeedFilm>)

class User(val id: Long, var email: String? = null, val created: Long = nowSeconds()) {
    var balance: Double = 0.0
    /** Unix seconds; the subscription is active while this lies in the future. */
    var subUntil: Long = 0
    var subAutoRenew: Boolean = false
    val favorites = LinkedHashSet<String>()
    val ratings = LinkedHashMap<String, Int>()
    val purchased = LinkedHashSet<String>()
    val familyPurchased = LinkedHashSet<String>()
    val savedShares = LinkedHashSet<String>()
    /** Films the user has recorded a voice-over for (api/voiceover-mine). */
    val voiced = LinkedHashSet<String>()
    /** film id → "own" or a share token */
    val voicePrefs = LinkedHashMap<String, String>()
    /** May delete coloring sheets (set by test code). */
    var admin: Boolean = false

    val isGuest: Boolean get() = email == null
    fun hasSub(now: Long = nowSeconds()): Boolean = subUntil > now
}

class VoiceShare(
    val token: String,
    val userId: Long,
    val filmId: String,
    var name: String,
    var revoked: Boolean = false,
    val created: Long = nowSeconds(),
)

/** One recorded piece of a frame's voice: the uploaded clip, its length in seconds and its effect. */
class VoiceFragment(val k: Int, var audio: ByteArray, var duration: Double, var effect: String = "none", var strength: Int = 100)

/** A user's voice-over of one film: fragments per frame while recording; [audio] and [timings] once finished. */
class VoiceOver(val userId: Long, val filmId: String) {
    /** frame idx → its fragments in playing order */
    val frames = java.util.TreeMap<Int, MutableList<VoiceFragment>>()
    /** The assembled voice-over, frame idx → (start, end) in seconds, in frame order; empty until finished. */
    var timings: List<Triple<Int, Double, Double>> = emptyList()
    var audio: ByteArray? = null
    var updatedAt: Long = nowSeconds()
    val duration: Double get() = timings.lastOrNull()?.third ?: 0.0
}

fun nowSeconds(): Long = System.currentTimeMillis() / 1000

class StubState(seed: Seed) {
    /** The catalogue in seed order, by id. */
    val films: Map<String, SeedFilm> = LinkedHashMap<String, SeedFilm>().apply { seed.films.forEach { put(it.id, it) } }
    val users = LinkedHashMap<Long, User>()
    /** token → user id */
    val tokens = HashMap<String, Long>()
    /** share token → share; a revoked share answers 410. */
    val shares = HashMap<String, VoiceShare>()
    /** (user id, film id) → that user's voice-over of the film */
    val voiceovers = HashMap<Pair<Long, String>, VoiceOver>()
    /** Error reports of the app's video player (api/client-error), oldest first. */
    val clientErrors = ArrayList<JsonObject>()
    /** Typo reports, oldest first. */
    val reports = ArrayList<TextReport>()
    /** Coloring requests (film id, guest id), oldest first, and the coloring sheets an admin deleted. */
    val coloringRequests = ArrayList<Pair<String, String>>()
    val deletedColorings = HashSet<String>()
    /** The promo banner feed (PromoRoutes.kt); made from the catalogue when first asked. */
    var bannerFeed: BannerFeed? = null
    /** Every image path the seed names (covers, strips, frames); only these are served. */
    val imagePaths: Set<String> = seed.films.flatMap { f ->
        listOf(f.cover, f.coverStrip) + f.frames.flatMap { listOf(it.image, it.imageFull) }
    }.filter { it.isNotBlank() }.toSet()

    private var nextUserId = 1L
    private val random = SecureRandom()

    fun newToken(): String = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    fun newUser(email: String? = null): User = User(nextUserId++, email).also { users[it.id] = it }

    /** Creates a guest user with a fresh token; returns the token. */
    fun newGuest(): String = issueToken(newUser())

    fun issueToken(user: User): String = newToken().also { tokens[it] = user.id }

    fun userByToken(token: String): User? = tokens[token]?.let(users::get)

    fun film(id: String): SeedFilm = films[id] ?: throw HttpError(404, "Фильм не найден")

    /** Can the user open the film's full frames? */
    fun access(user: User?, film: SeedFilm): Boolean {
        val sub = user?.hasSub() == true
        if (film.restricted) return sub
        return film.isFree || sub || (user != null && (film.id in user.purchased || film.id in user.familyPurchased))
    }

    fun videoAccess(user: User?, film: SeedFilm): Boolean = !film.videoPlusOnly || user?.hasSub() == true

    /** (average rounded to 2 decimals, count) over all users' ratings of the film. */
    fun rating(filmId: String): Pair<Double, Int> {
        val all = users.values.mapNotNull { it.ratings[filmId] }
        if (all.isEmpty()) return 0.0 to 0
        return Math.round(all.average() * 100) / 100.0 to all.size
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** The seed path: system property stub.seed, else stubs/seed.json under the working directory. */
        fun defaultSeedPath(): String = System.getProperty("stub.seed") ?: "stubs/seed.json"

        fun load(path: String = defaultSeedPath()): StubState {
            val file = File(path)
            require(file.isFile) { "Seed file not found: ${file.absolutePath} (set -Dstub.seed=<path>)" }
            return StubState(json.decodeFromString(Seed.serializer(), file.readText()))
        }
    }
}
