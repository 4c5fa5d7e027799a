// Stand-in for the company REST API and the aziende registry, which can't be had here;
// in-memory, for tests and the start command. This file: the HTTP server, routes and main().
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Clock
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * In-memory server for both backends, on 127.0.0.1:
 *  - `GET /aziende/{codice}.json` — the registry; `api` is built from the request's Host header;
 *  - `/api/...` — the company REST API;
 *  - `GET /{image_path}?token=...` — uploaded photos.
 *
 * [port] 0 picks a free port; [start] returns the one actually bound.
 */
class Car2StubServer(
    private val port: Int = System.getProperty("car2.stub.port")?.toIntOrNull() ?: 18080,
    private val seedPath: String = System.getProperty("car2.stub.seed") ?: "stubs/backend/seed.json",
) {
    private val lock = Any()
    private var http: HttpServer? = null
    private var executor: ExecutorService? = null
    private val log = mutableListOf<String>()

    /** Time source for tokens and time entries; tests may swap it (e.g. Clock.offset). */
    @Volatile var clock: Clock = Clock.systemUTC()
    private var state = StubState(loadSeed()) { clock.instant() }

    /** The bound port, or -1 before [start]. */
    var actualPort = -1
        private set
    val baseUrl get() = "http://127.0.0.1:$actualPort"
    val apiUrl get() = "$baseUrl/api"
    val registryUrl get() = "$baseUrl/aziende"

    fun start(): Int = synchronized(lock) {
        check(http == null) { "already started" }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        executor = Executors.newCachedThreadPool { r -> Thread(r, "car2-stub").apply { isDaemon = true } }
        server.executor = executor
        server.createContext("/") { handle(it) }
        server.start()
        http = server
        actualPort = server.address.port
        actualPort
    }

    fun stop() = synchronized(lock) {
        http?.stop(0)
        executor?.shutdownNow()
        http = null
        executor = null
    }

    /** Back to the seed: forgets tokens, sessions, usages, photos, devices and the request log. */
    fun reset() = synchronized(lock) {
        state = StubState(loadSeed()) { clock.instant() }
        log.clear()
    }

    /** "METHOD path?query" of every request so far. */
    val requestLog: List<String> get() = synchronized(lock) { log.toList() }

    fun registeredDeviceTokens(): Set<String> = synchronized(lock) { state.deviceTokens.keys.toSet() }

    /** Every issued token becomes expired (refresh-token answers 401, refresh-token-expired still works). */
    fun expireAllTokens() = synchronized(lock) {
        val past = clock.instant().minusSeconds(1)
        state.tokens.values.forEach { it.expiresAt = past }
    }

    /** Forgets every issued token, so even refresh-token-expired answers 401. */
    fun revokeAllTokens() = synchronized(lock) { state.tokens.clear() }

    /** A fresh valid token for [username], as if it had logged in. */
    fun issueToken(username: String): String = synchronized(lock) {
        state.issueToken(state.users.first { it.username == username })
    }

    /** The bytes of an uploaded photo by its image_path, or null. */
    fun uploadedFile(imagePath: String): ByteArray? = synchronized(lock) { state.files[imagePath.trimStart('/')] }

    private fun loadSeed(): JsonObject {
        val file = File(seedPath)
        val text = if (file.isFile) file.readText()
        else Car2StubServer::class.java.getResource("/stubs/backend/seed.json")?.readText()
            ?: error("seed not found: ${file.absolutePath} (set -Dcar2.stub.seed)")
        return Json.parseToJsonElement(text) as JsonObject
    }

    // ---------------- HTTP plumbing ----------------

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private fun json(status: Int, element: JsonElement) = Reply(status, element.toString().toByteArray())

    private fun handle(ex: HttpExchange) {
        try {
            val raw = ex.requestBody.readAllBytes() // read outside the lock: uploads can be slow
            val reply = synchronized(lock) {
                log += ex.requestMethod + " " + ex.requestURI.rawPath + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
                try {
                    dispatch(ex, raw)
                } catch (e: ApiError) {
                    json(e.status, obj("message" to e.message))
                }
            }
            ex.responseHeaders.set("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, reply.body.size.toLong())
            ex.responseBody.use { it.write(reply.body) }
        } catch (e: Exception) {
            runCatching {
                val body = obj("message" to "Errore interno: $e").toString().toByteArray()
                ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
                ex.sendResponseHeaders(500, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
        } finally {
            ex.close()
        }
    }

    private fun dispatch(ex: HttpExchange, raw: ByteArray): Reply {
        val method = ex.requestMethod.uppercase()
        val path = ex.requestURI.rawPath
        val query = parseQuery(ex.requestURI.rawQuery)
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()

        if (path.startsWith("/api/")) {
            val segments = path.removePrefix("/api/").trimEnd('/').split('/').map(::decodeSegment)
            for (route in routes) {
                if (route.method != method || route.pattern.size != segments.size) continue
                if (route.pattern.indices.any { route.pattern[it] != "{}" && route.pattern[it] != segments[it] }) continue
                val params = route.pattern.indices.filter { route.pattern[it] == "{}" }.map { segments[it] }
                val call = Call(params, query, raw, ex.requestHeaders.getFirst("Content-Type"))
                if (route.auth) call.user = state.userFor(bearer) ?: fail(401, "Token non valido o scaduto")
                return json(200, route.handler(call))
            }
            fail(404, "Not found")
        }
        if (method == "GET" && path.startsWith("/aziende/") && path.endsWith(".json")) {
            val codice = decodeSegment(path.removePrefix("/aziende/").removeSuffix(".json"))
            val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$actualPort"
            return json(200, state.azienda(codice, host))
        }
        if (method == "GET" && path.length > 1) {
            state.userFor(query["token"] ?: bearer) ?: fail(401, "Token non valido o scaduto")
            val bytes = state.files[decodeSegment(path.removePrefix("/"))] ?: fail(404, "Not found")
            return Reply(200, bytes, "image/jpeg")
        }
        fail(404, "Not found")
    }

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    /** Percent-decoding for a path segment ('+' stays a plus). */
    private fun decodeSegment(s: String) = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

    // ---------------- routes ----------------

    private class Call(val params: List<String>, val query: Map<String, String>, val raw: ByteArray, val contentType: String?) {
        lateinit var user: User
        val all get() = query["all"] == "true"
        fun id(i: Int = 0) = params[i].toIntOrNull() ?: fail(404, "Not found")
        fun body(): JsonObject {
            if (raw.isEmpty()) return JsonObject(emptyMap())
            return runCatching { Json.parseToJsonElement(raw.toString(Charsets.UTF_8)) }.getOrNull() as? JsonObject
                ?: fail(400, "JSON non valido")
        }
    }

    private class Route(val method: String, path: String, val auth: Boolean, val handler: (Call) -> JsonElement) {
        val pattern = path.split('/')
    }

    private val routes: List<Route> = buildList {
        fun r(method: String, path: String, auth: Boolean = true, h: (Call) -> JsonElement) = add(Route(method, path, auth, h))
        r("POST", "devices/activate", auth = false) { state.activate(it.body()) }
        r("POST", "auth/login", auth = false) { state.login(it.body()) }
        r("POST", "auth/refresh-token-expired", auth = false) { state.refreshExpired(it.body()) }
        r("POST", "auth/refresh-token") { obj("token" to state.issueToken(it.user)) }
        r("POST", "auth/change-password") { state.changePassword(it.user, it.body()) }
        r("GET", "auth/profile") { obj("user" to it.user.json()) }
        r("GET", "auth/me") { obj("user" to it.user.json()) }

        r("GET", "jobs") { state.jobs(it.user, availableOnly = false) }
        r("GET", "jobs/available") { state.jobs(it.user, availableOnly = true) }
        r("GET", "jobs/qr/{}") { state.jobByCode(it.user, it.params[0]) }
        r("DELETE", "jobs/photos/{}") { state.deletePhoto(it.id()) }
        r("GET", "jobs/{}") { state.jobById(it.user, it.id()) }
        r("POST", "jobs/{}/enroll") { state.enroll(it.user, it.id()) }
        r("DELETE", "jobs/{}/enroll") { state.unenroll(it.user, it.id()) }
        r("GET", "jobs/{}/photos") { state.photos(it.id()) }
        r("POST", "jobs/{}/photos") { state.uploadPhoto(it.user, it.id(), parseMultipart(it.raw, it.contentType)) }

        r("GET", "work-types") { state.workTypes(activeOnly = false) }
        r("GET", "work-types/active") { state.workTypes(activeOnly = true) }
        r("GET", "work-types/{}") { state.workType(it.id()) }

        for (kind in Kind.values()) {
            val p = kind.path
            r("GET", p) { state.catalog(kind, activeOnly = false) }
            r("GET", "$p/active") { state.catalog(kind, activeOnly = true) }
            r("POST", "$p/usage") { state.addUsage(kind, it.user, it.body()) }
            r("GET", "$p/usage") { state.dailyUsages(kind, it.user, it.query["date"], it.all) }
            r("GET", "$p/usage/job/{}") { state.jobUsages(kind, it.user, it.id(), it.all) }
            r("PUT", "$p/usage/{}") { state.updateUsage(kind, it.user, it.id(), it.body()) }
            r("DELETE", "$p/usage/{}") { state.deleteUsage(kind, it.user, it.id()) }
            r("GET", "$p/{}") { state.item(kind, it.id()) }
        }

        r("POST", "time/start-work") { state.startWork(it.user, it.body()) }
        r("POST", "time/start-break") { state.startBreak(it.user) }
        r("POST", "time/end-break") { state.endBreak(it.user) }
        r("POST", "time/end-work") { state.endWork(it.user, it.body()) }
        r("GET", "time/active") { state.active(it.user) }
        r("GET", "time/daily") { state.daily(it.user, it.query["date"], it.all) }
        r("GET", "time/job/{}") { state.jobEntries(it.user, it.id(), it.all) }
        r("GET", "time/operator/open-sessions") { state.openSessions(it.user) }
        r("POST", "time/manual-entry") { state.manualEntry(it.user, it.body()) }
        r("PUT", "time/entries/{}") { state.updateEntry(it.user, it.id(), it.body()) }

        r("POST", "notifications/register-device") { state.registerDevice(it.user, it.body()) }
        r("DELETE", "notifications/device/{}") { state.unregisterDevice(it.params[0]) }
        r("GET", "notifications/preferences") { state.preferences(it.user) }
        r("PUT", "notifications/preferences") { state.updatePreferences(it.user, it.body()) }
        r("POST", "notifications/test") { obj("message" to "Notifica di prova inviata", "success" to true) }
        r("GET", "health", auth = false) { obj("message" to "ok") }
    }
}

/** Starts the server and blocks. Port: -Dcar2.stub.port (default 18080); seed: -Dcar2.stub.seed. */
fun main() {
    val server = Car2StubServer()
    val port = server.start()
    println("Car2 stub backend at http://127.0.0.1:$port")
    println("  registry: http://127.0.0.1:$port/aziende/{codice}.json   api: http://127.0.0.1:$port/api")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}
