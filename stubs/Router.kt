/*
 * Stand-in for the app's backend, for tests and local runs: the small router of the stub server.
 * A route is a verb plus a path pattern such as "api/films/{hash}" ("{name}" takes one segment,
 * a final "*" takes the rest of the path). Handlers get a Call and return a Reply, or throw
 * HttpError, which becomes {"detail": "..."} with its status.
 */
package stubs

import com.sun.net.httpserver.Headers
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** How a route treats the Authorization header. */
enum class Auth {
    /** The header is not looked at (guest sign-in, images). */
    IGNORE,
    /** No header: anonymous; a known token: that user; an unknown token: 401. */
    OPTIONAL,
    /** Like OPTIONAL, but anonymous is 401 too. */
    REQUIRED,
}

class HttpError(val status: Int, val detail: String) : RuntimeException(detail)

class Reply(val status: Int, val body: ByteArray, val contentType: String) {
    companion object {
        fun json(value: JsonElement, status: Int = 200) =
            Reply(status, Json.encodeToString(JsonElement.serializer(), value).toByteArray(), "application/json; charset=utf-8")

        fun error(status: Int, detail: String) = json(buildJsonObject { put("detail", detail) }, status)
    }
}

/** One request as a handler sees it. */
class Call(
    val method: String,
    val path: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val headers: Headers,
    val body: ByteArray,
    val user: User?,
    val token: String?,
) {
    fun param(name: String): String = params.getValue(name)

    fun query(name: String): String? = query[name]

    fun intQuery(name: String, default: Int): Int {
        val raw = query[name] ?: return default
        return raw.trim().toIntOrNull() ?: throw HttpError(400, "Параметр $name должен быть числом")
    }

    /** The body as a JSON object; an empty body is an empty object. */
    fun json(): JsonObject {
        if (body.isEmpty()) return JsonObject(emptyMap())
        return runCatching { Json.parseToJsonElement(body.decodeToString()) as JsonObject }
            .getOrElse { throw HttpError(400, "Тело запроса должно быть JSON-объектом") }
    }

    fun requireUser(): User = user ?: throw HttpError(401, "Нужна авторизация")
}

typealias Handler = (Call) -> Reply

class Router {
    class Route(val method: String, val parts: List<String>, val auth: Auth, val handler: Handler) {
        /** Literal segments count first, so "api/films/revs" wins over "api/films/{hash}". */
        val weight = parts.count { !it.startsWith("{") && it != "*" }

        fun match(method: String, segments: List<String>): Map<String, String>? {
            if (method != this.method) return null
            val params = HashMap<String, String>()
            for ((i, part) in parts.withIndex()) {
                if (part == "*") {
                    if (i >= segments.size) return null
                    params["*"] = segments.drop(i).joinToString("/")
                    return params
                }
                val seg = segments.getOrNull(i) ?: return null
                when {
                    part.startsWith("{") -> params[part.removeSurrounding("{", "}")] = seg
                    part != seg -> return null
                }
            }
            return if (segments.size == parts.size) params else null
        }
    }

    private val routes = ArrayList<Route>()

    fun add(method: String, pattern: String, auth: Auth = Auth.OPTIONAL, handler: Handler) {
        routes += Route(method, pattern.trim('/').split('/'), auth, handler)
    }

    fun get(pattern: String, auth: Auth = Auth.OPTIONAL, handler: Handler) = add("GET", pattern, auth, handler)
    fun post(pattern: String, auth: Auth = Auth.OPTIONAL, handler: Handler) = add("POST", pattern, auth, handler)
    fun put(pattern: String, auth: Auth = Auth.OPTIONAL, handler: Handler) = add("PUT", pattern, auth, handler)
    fun delete(pattern: String, auth: Auth = Auth.OPTIONAL, handler: Handler) = add("DELETE", pattern, auth, handler)

    /** The best route for the request and its path parameters, or null. */
    fun find(method: String, path: String): Pair<Route, Map<String, String>>? {
        val segments = path.trim('/').split('/')
        return routes.sortedByDescending { it.weight }
            .firstNotNullOfOrNull { r -> r.match(method, segments)?.let { r to it } }
    }
}
