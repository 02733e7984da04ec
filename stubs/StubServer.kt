/*
 * Stand-in for the app's backend, for tests and local runs: the HTTP server. It binds to 127.0.0.1
 * only, keeps all state in memory (StubState, seeded from stubs/seed.json) and answers the routes
 * that the *Routes.kt files register on one Router. To add routes, write a Router.xxxRoutes(state)
 * function and call it in `router` below.
 *
 *   val server = StubServer().start()   // port 0 = any free port
 *   server.url                          // "http://127.0.0.1:<port>/"
 *   synchronized(server.state) { server.state.users … }
 *   server.stop()
 *
 * Standalone: `java -cp … stubs.StubServerKt [port]` (default 8080).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StubServer(port: Int = 0, seedPath: String = StubState.defaultSeedPath()) {
    val state: StubState = StubState.load(seedPath)
    /** The blog's posts (stubs/blog.json next to the seed); their view counts change in memory. */
    val blog: List<SeedPost> = loadBlog(seedPath)

    val router: Router = Router().apply {
        accountRoutes(state)
        catalogRoutes(state)
        voiceRoutes(state)
        voiceStudioRoutes(state)
        imageRoutes(state)
        staticRoutes(state)
        offlineRoutes(state)
        cardRoutes(state)
        blogRoutes(blog)
        readerRoutes(state)
        videoRoutes(state)
        cabinetRoutes(state)
        remoteRoutes(state)
        taleRoutes(state, loadTales(seedPath))
        coloringRoutes(state)
        promoRoutes(state)
    }

    /** While set, every request answers 503, as a server that is down (tests of the offline queues). */
    @Volatile var unavailable: Boolean = false

    /** Paths such as "api/me" that answer 503 while the rest is served, as one request failing on its own. */
    @Volatile var unavailablePaths: Set<String> = emptySet()

    /** Called with one line per request when set (main sets it to println). */
    @Volatile var log: ((String) -> Unit)? = null

    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private var pool: ExecutorService? = null

    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port/"

    fun start(): StubServer {
        val threads = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        pool = threads
        server.executor = threads
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        pool?.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            dispatch(ex)
        } catch (e: HttpError) {
            Reply.error(e.status, e.detail)
        } catch (e: Exception) {
            Reply.error(500, e.toString())
        }
        log?.invoke("${ex.requestMethod} ${ex.requestURI} -> ${reply.status}")
        try {
            ex.responseHeaders.set("Content-Type", reply.contentType)
            ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) ex.responseBody.write(reply.body)
        } finally {
            ex.close()
        }
    }

    private fun dispatch(ex: HttpExchange): Reply {
        val path = ex.requestURI.path.trimStart('/')
        if (unavailable || path in unavailablePaths) throw HttpError(503, "Сервер недоступен")
        val body = ex.requestBody.readBytes()
        val (route, params) = router.find(ex.requestMethod, path) ?: throw HttpError(404, "not found")
        synchronized(state) {
            var token: String? = null
            var user: User? = null
            if (route.auth != Auth.IGNORE) {
                val header = ex.requestHeaders.getFirst("Authorization")?.trim()
                if (!header.isNullOrEmpty()) {
                    token = header.removePrefix("Bearer ").trim()
                    user = state.userByToken(token) ?: throw HttpError(401, "Сессия недействительна")
                } else if (route.auth == Auth.REQUIRED) {
                    throw HttpError(401, "Нужна авторизация")
                }
            }
            val call = Call(ex.requestMethod, path, params, parseQuery(ex.requestURI.rawQuery), ex.requestHeaders, body, user, token)
            return route.handler(call)
        }
    }
}

fun parseQuery(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
        val key = pair.substringBefore('=')
        val value = if ('=' in pair) pair.substringAfter('=') else ""
        URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
    }

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    val server = StubServer(port)
    server.log = ::println
    server.start()
    println("Stub server listening on ${server.url}")
}
