/*
 * Builds the Retrofit service for the API and keeps a guest bearer token both in memory and in
 * shared preferences. Every call through service passes the client interceptor. The interceptor
 * attaches the token, first obtaining one through rawService if none is held. On a 401 it discards
 * the rejected token, fetches a new one and retries once. Token changes are serialized on the Api
 * object's monitor, and init should run first so that the stored token is loaded and later changes
 * persist.
 */
package pro.lorsavel.app.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

/**
 * HTTP-клиент к API.
 */
object Api {

    /**
     * The one setting for local runs and tests: the system property lorsavel.server (for example
     * http://127.0.0.1:8080/) sends every host the app reaches to that server; unset, the given
     * hosts stay.
     */
    fun host(given: String): String = System.getProperty("lorsavel.server") ?: given

    val BASE_URL: String get() = host("https://service.example/")

    private lateinit var prefs: SharedPreferences

    /**
     * Writes happen under the lock, and the volatile flag makes unlocked reads see the latest
     * token.
     */
    @Volatile
    private var guestToken: String? = null

    /** Понятный текст ошибки: сервер шлёт {"detail":"..."} — берём его, иначе показываем код ответа. */
    fun errorText(t: Throwable): String {
        if (t !is HttpException) return t.message ?: t.toString()
        val code = t.code()
        val body = runCatching { t.response()?.errorBody()?.string() }.getOrNull()
        runCatching {
            // runCatching is inline, so this return exits errorText. For example, {"detail":"Not
            // found"} yields "Not found", while an HTML body on a 502 fails to parse and falls
            // through to "ошибка сервера (502)".
            val detail = body?.let { ((Json.parseToJsonElement(it) as? JsonObject)?.get("detail") as? JsonPrimitive)?.content }
            if (!detail.isNullOrBlank()) return detail
        }
        return "ошибка сервера ($code)"
    }

    /**
     * Unknown fields are skipped, and for properties with defaults, nulls and invalid values fall
     * back to those defaults.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    fun init(context: Context) {
        prefs = context.getSharedPreferences("lorsavel_auth", Context.MODE_PRIVATE)
        guestToken = prefs.getString("guest_token", null)
    }

    fun setToken(token: String) {
        synchronized(this) {
            if (token.isNotBlank()) {
                guestToken = token
                if (::prefs.isInitialized) prefs.edit().putString("guest_token", token).apply()
            }
        }
    }

    /** Выход — чистим guest-токен */
    fun logout() {
        synchronized(this) {
            guestToken = null
            if (::prefs.isInitialized) prefs.edit().remove("guest_token").apply()
        }
    }

    /**
     * Гарантирует активную guest-сессию: возвращает токен или null, если получить его не удалось.
     */
    private fun ensureGuestTokenBlocking(): String? = synchronized(this) {
        guestToken ?: try {
            // Blocks the calling OkHttp thread while holding the lock, so other threads needing a
            // token wait for this one.
            val r = runBlocking { rawService.authGuest() }
            if (r.token.isNotBlank()) {
                guestToken = r.token
                if (::prefs.isInitialized) prefs.edit().putString("guest_token", r.token).apply()
            }
            // A blank token is neither stored nor returned, so the next call tries again.
            r.token.ifBlank { null }
        } catch (e: Exception) {
            // Any failure gives null, and the interceptor then sends the request without
            // Authorization.
            null
        }
    }

    /** Сбросить пул keep-alive соединений (в фоновом потоке) */
    fun resetConnections() { Thread { runCatching { client.connectionPool.evictAll() } }.start() }

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        // Шлём токен (если есть); при 401 — перевыпускаем guest-токен и один раз повторяем запрос.
        .addInterceptor { chain ->
            val req = chain.request()
                .newBuilder()
                .header(
                    "User-Agent",
                    "LorsavelApp/0.1 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
                )
                .apply {
                    // Guest-auth requests go out bare and never trigger token acquisition.
                    if (!chain.request().url.encodedPath.endsWith("/api/auth/guest")) {
                        ensureGuestTokenBlocking()?.let { header("Authorization", "Bearer $it") }
                    }
                }
                .build()
            val resp = chain.proceed(req)
            // Only requests that carried a token are retried, and the retry's response is returned
            // as is, so there is at most one retry.
            if (resp.code == 401 && req.header("Authorization") != null) {
                resp.close()
                val fresh = synchronized(this) {
                    val used = req.header("Authorization")?.removePrefix("Bearer ")
                    // Clears the token only if no other thread has already replaced it. If two
                    // requests using token A both get a 401, the first clears A and fetches B. The
                    // second sees B, skips clearing and gets B without a network call.
                    if (guestToken == used) {
                        guestToken = null
                        prefs.takeIf { ::prefs.isInitialized }?.edit()?.remove("guest_token")?.apply()
                    }
                    // The monitor is re-entrant, so this nested synchronized call cannot deadlock.
                    ensureGuestTokenBlocking()
                }
                if (fresh != null) return@addInterceptor chain.proceed(
                    req.newBuilder().header("Authorization", "Bearer $fresh").build()
                )
            }
            resp
        }
        .build()

    /** Сырой интерфейс без авто-guest интерцептора — только для первого auth/guest запроса */
    private val rawService: LorsavelApi by lazy {
        // Has no interceptor, so authGuest cannot recurse into ensureGuestTokenBlocking.
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build())
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(LorsavelApi::class.java)
    }

    val service: LorsavelApi by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(LorsavelApi::class.java)
    }
}
