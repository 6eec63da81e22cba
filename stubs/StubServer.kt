// Stands in for the app's own backend (/api/v1/..., a server that can't be had) and for Supabase Auth (/auth/v1/...,
// a sign-in service), in one HTTPS server on the loopback address with in-memory state.
//
// Start (from the project folder):  stubs/keygen.sh, then  java -cp <stubs classes>:<app class path> stubs.StubServerKt [port=8443] [seed=stubs/users.txt]
//         (seed lines: email | password | display name | role | modules separated by spaces; '#' starts a comment).
// Tests:  val s = StubServer.start()  (free port, users of stubs/users.txt; or users = listOf(User(...)));  s.url, s.stop().
//         State is open to tests: users, sessions, devices, modules, settingsPublic, clockSkewSeconds (move the clock to
//         expire access tokens), revoke(sessionId), magicLink(user) (a token hash for /auth/v1/verify).
// Routes: a module file in stubs/ defines `fun StubServer.todoRoutes() { get("/api/v1/todo/groups") { ... } }` and adds
//         `StubServer::todoRoutes` to MODULES below; its own state lives in locals of that function (one per server).
//         A handler runs under the server's lock with a Call as `this`: `user`/`session` (the bearer's, else 401), `body`
//         (the JSON object sent), `path["id"]` for {id}, `query["limit"]`, `status = 201`. It returns a JsonElement (build
//         with json("k" to v, ...)), a Raw, or null for 204; `throw ApiError(404, "not_found", "...")` answers in the app's
//         error envelope {"error":{"code","message","details"}}. A module's home widget: modules["todo"]!!.widget = { user, surface -> json(...) }.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** Every route set the server serves; module files add theirs here. */
val MODULES: List<StubServer.() -> Unit> = listOf(StubServer::authRoutes, StubServer::shellRoutes, StubServer::clubRoutes, StubServer::updateRoutes, StubServer::oweRoutes, StubServer::todoRoutes)

class User(
    val email: String, var password: String, var displayName: String, var role: String = "member",
    val modules: MutableList<String> = mutableListOf("todo", "owe-no"),
    var locale: String = "en", var theme: String = "system", var state: String = "active",
    val id: String = UUID.randomUUID().toString(),
)
class Session(val id: String, val user: User, var refresh: String, var previousRefresh: String? = null, var revoked: Boolean = false)
class Device(val id: String, val user: User, var sessionId: String, val platform: String, val pushToken: String,
             var pushEnabled: Boolean = true, var muted: List<String> = emptyList())
class Module(val key: String, val name: String, val color: String, val notificationTypes: List<String> = emptyList(),
             var version: String = "1.0.0", var widget: ((user: User, surface: String) -> JsonObject?)? = null)
class Raw(val contentType: String, val bytes: ByteArray)

/** An error answered in the app's envelope. */
open class ApiError(val status: Int, val code: String, message: String, val details: JsonObject? = null) : Exception(message) {
    open fun body() = json("error" to listOfNotNull("code" to code, "message" to message, details?.let { "details" to it }).toMap())
}
/** An error in Supabase Auth's shape, which supabase-kt reads. */
class AuthError(status: Int, code: String, message: String) : ApiError(status, code, message) {
    override fun body() = json("code" to status, "error_code" to code, "msg" to message)
}

fun json(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { it.first to it.second.toJson() })
fun Any?.toJson(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is String -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Map<*, *> -> JsonObject(entries.associate { it.key.toString() to it.value.toJson() })
    is Iterable<*> -> JsonArray(map { it.toJson() })
    else -> JsonPrimitive(toString())
}
fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

class Call(val server: StubServer, val exchange: HttpExchange, val path: Map<String, String>) {
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
    private val text = exchange.requestBody.readBytes().decodeToString()
    val body: JsonObject by lazy {
        if (text.isBlank()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(text).jsonObject }.getOrElse { throw ApiError(400, "invalid_json", "The body is not a JSON object") }
    }
    var status = 200
    val bearer: String? get() = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    /** The bearer token's live session: 401 when the token is missing, expired or revoked. */
    val session: Session by lazy { server.sessionOf(bearer) ?: throw ApiError(401, "unauthorized", "Missing, expired or revoked token") }
    val user: User get() = session.user
    fun int(name: String, default: Int) = query[name]?.toIntOrNull() ?: default
    private fun dec(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
}

class StubServer(val users: MutableList<User>, port: Int = 0, keyStore: File = File("target/stub.p12")) {
    val sessions = LinkedHashMap<String, Session>()
    val devices = mutableListOf<Device>()
    val magicLinks = HashMap<String, User>()
    val modules = linkedMapOf(
        "todo" to Module("todo", "To-do", "teal", listOf("push.todo_task_created", "push.todo_task_assigned",
            "push.todo_task_completed", "push.todo_task_overdue", "push.todo_request_created", "push.todo_request_resolved",
            "push.todo_season_closed")),
        "owe-no" to Module("owe-no", "OweNo", "amber", listOf("push.owe_no_movement_created")),
    )
    /** Public settings of GET /api/v1/instance: the Firebase project FcmConfig reads (values in Firebase's own formats). */
    val settingsPublic = mutableMapOf(
        "notifications.push.fcm_project_id" to "zero27apps-stub",
        "notifications.push.fcm_app_id" to "1:123456789012:android:0123456789abcdef",
        "notifications.push.fcm_api_key" to "AIzaStubStubStubStubStubStubStubStub000",
        "notifications.push.fcm_sender_id" to "123456789012",
    )
    var tokenSeconds = 3600L
    /** How far the server's clock runs ahead of the real one; tests move it to expire access tokens. */
    var clockSkewSeconds = 0L
    private val random = SecureRandom()
    private val secret = ByteArray(32).also(random::nextBytes)
    private class Route(val method: String, val regex: Regex, val names: List<String>, val handler: Call.() -> Any?)
    private val routes = mutableListOf<Route>()
    private val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    private val http: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "https://localhost:${http.address.port}"
    val anonKey: String = jwt(json("iss" to "stub", "role" to "anon"))

    init {
        val ks = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASSWORD) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASSWORD) }
        http.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        http.executor = pool
        http.createContext("/", ::handle)
        MODULES.forEach { it(this) }
        http.start()
    }

    fun stop() { http.stop(0); pool.shutdownNow() }

    fun route(method: String, pattern: String, handler: Call.() -> Any?) {
        val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        routes += Route(method, Regex(pattern.replace(Regex("\\{\\w+}"), "([^/]+)")), names, handler)
    }
    fun get(pattern: String, handler: Call.() -> Any?) = route("GET", pattern, handler)
    fun post(pattern: String, handler: Call.() -> Any?) = route("POST", pattern, handler)
    fun put(pattern: String, handler: Call.() -> Any?) = route("PUT", pattern, handler)
    fun patch(pattern: String, handler: Call.() -> Any?) = route("PATCH", pattern, handler)
    fun delete(pattern: String, handler: Call.() -> Any?) = route("DELETE", pattern, handler)

    private fun handle(ex: HttpExchange) {
        val (status, result) = try {
            val path = ex.requestURI.path
            val found = routes.filter { it.regex.matches(path) }
            val route = found.firstOrNull { it.method == ex.requestMethod }
                ?: throw ApiError(if (found.isEmpty()) 404 else 405, if (found.isEmpty()) "not_found" else "method_not_allowed", "${ex.requestMethod} $path")
            val call = Call(this, ex, route.names.zip(route.regex.matchEntire(path)!!.groupValues.drop(1)).toMap())
            val result = synchronized(this) { route.handler(call) }
            call.status to result
        } catch (e: ApiError) {
            e.status to e.body()
        } catch (e: Exception) {
            500 to ApiError(500, "internal", e.toString()).body()
        }
        val bytes = when (result) {
            null, Unit -> null
            is Raw -> result.bytes.also { ex.responseHeaders.set("Content-Type", result.contentType) }
            else -> result.toJson().toString().toByteArray().also { ex.responseHeaders.set("Content-Type", "application/json") }
        }
        ex.sendResponseHeaders(if (bytes == null && status == 200) 204 else status, bytes?.size?.toLong() ?: -1)
        bytes?.let { ex.responseBody.write(it) }
        ex.close()
    }

    // ── Tokens: HS256 JWTs carrying sub, session_id and exp ──
    fun now() = System.currentTimeMillis() / 1000 + clockSkewSeconds
    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    private fun sign(data: String) = b64(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray()))
    fun jwt(claims: JsonObject): String =
        (b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(claims.toString().toByteArray())).let { "$it.${sign(it)}" }
    /** The claims of a token this server signed that has not expired, else null. */
    fun claims(token: String?): JsonObject? {
        val parts = token?.split('.')?.takeIf { it.size == 3 && sign(it[0] + "." + it[1]) == it[2] } ?: return null
        return Json.parseToJsonElement(Base64.getUrlDecoder().decode(parts[1]).decodeToString()).jsonObject
            .takeIf { (it["exp"]?.jsonPrimitive?.longOrNull ?: 0) > now() }
    }
    fun sessionOf(token: String?): Session? = claims(token)?.str("session_id")?.let(sessions::get)?.takeIf { !it.revoked }
    fun newToken(): String = b64(ByteArray(24).also(random::nextBytes))
    fun newSession(user: User) = Session(UUID.randomUUID().toString(), user, newToken()).also { sessions[it.id] = it }
    fun revoke(sessionId: String) { sessions[sessionId]?.revoked = true }
    fun magicLink(user: User): String = newToken().also { magicLinks[it] = user }

    /** A session in the JSON shape supabase-kt's UserSession reads. */
    fun sessionJson(s: Session) = json(
        "access_token" to jwt(json("sub" to s.user.id, "session_id" to s.id, "email" to s.user.email, "role" to "authenticated",
            "aud" to "authenticated", "iat" to now(), "exp" to now() + tokenSeconds)),
        "token_type" to "bearer", "expires_in" to tokenSeconds, "refresh_token" to s.refresh, "user" to authUser(s.user),
    )
    fun authUser(u: User) = json(
        "id" to u.id, "aud" to "authenticated", "role" to "authenticated", "email" to u.email,
        "app_metadata" to json("provider" to "email", "providers" to listOf("email")),
        "user_metadata" to json("display_name" to u.displayName), "identities" to emptyList<Any>(),
    )

    companion object {
        private val PASSWORD = "changeit".toCharArray()

        fun start(port: Int = 0, users: List<User> = seed(File("stubs/users.txt")), keyStore: File = File("target/stub.p12")) =
            StubServer(users.toMutableList(), port, keyStore)

        fun seed(file: File): List<User> = file.readLines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.map { line ->
            val f = line.split('|').map { it.trim() }
            User(f[0], f[1], f[2], f.getOrElse(3) { "member" }, f.getOrElse(4) { "" }.split(' ').filter { it.isNotEmpty() }.toMutableList())
        }
    }
}

/** Supabase Auth: password and refresh-token grants, magic-link verification, logout, the current user. */
fun StubServer.authRoutes() {
    post("/auth/v1/token") {
        val session = when (query["grant_type"]) {
            "password" -> users.firstOrNull { it.email.equals(body.str("email"), true) && it.password == body.str("password") && it.state == "active" }
                ?.let(::newSession) ?: throw AuthError(400, "invalid_credentials", "Invalid login credentials")
            "refresh_token" -> body.str("refresh_token").let { t ->
                // Refresh tokens rotate; the one just replaced still answers with the current one.
                sessions.values.firstOrNull { !it.revoked && (it.refresh == t || it.previousRefresh == t) }
                    ?.also { if (it.refresh == t) { it.previousRefresh = t; it.refresh = newToken() } }
                    ?: throw AuthError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
            }
            else -> throw AuthError(400, "validation_failed", "Unsupported grant_type")
        }
        sessionJson(session)
    }
    post("/auth/v1/verify") {
        val user = magicLinks.remove(body.str("token_hash") ?: body.str("token"))
            ?: throw AuthError(403, "otp_expired", "Email link is invalid or has expired")
        sessionJson(newSession(user))
    }
    post("/auth/v1/logout") {
        val mine = authSession()
        sessions.values.filter { it.user == mine.user && !it.revoked }.filter {
            when (query["scope"]) { "local" -> it == mine; "others" -> it != mine; else -> true }
        }.forEach { it.revoked = true }
        null
    }
    get("/auth/v1/user") { authUser(authSession().user) }
}

private fun Call.authSession(): Session {
    val claims = server.claims(bearer) ?: throw AuthError(403, "bad_jwt", "invalid JWT: unable to parse or verify signature, or expired")
    return server.sessions[claims.str("session_id")]?.takeIf { !it.revoked } ?: throw AuthError(403, "session_not_found", "Session not found")
}

fun main(args: Array<String>) {
    val server = StubServer.start(args.getOrNull(0)?.toInt() ?: 8443, StubServer.seed(File(args.getOrNull(1) ?: "stubs/users.txt")))
    println("Stand-in server at ${server.url} (users: ${server.users.joinToString { it.email }})")
}
