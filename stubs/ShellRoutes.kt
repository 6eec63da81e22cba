// Stands in for the app backend's shell endpoints: the instance, the signed-in user (me, modules, dashboard), module icons,
// the user list, and the push devices with their notification preferences (kept per user).
package stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.util.UUID

fun userJson(u: User) =
    json("id" to u.id, "email" to u.email, "display_name" to u.displayName, "role" to u.role, "locale" to u.locale, "theme" to u.theme)

private fun Call.device() =
    server.devices.firstOrNull { it.id == path["id"] && it.user == user } ?: throw ApiError(404, "not_found", "No such device")

private fun StubServer.preferences(d: Device) = json(
    "device" to json("id" to d.id, "push_enabled" to d.pushEnabled),
    "groups" to d.user.modules.mapNotNull(modules::get).filter { it.notificationTypes.isNotEmpty() }.map { m ->
        json("module" to json("key" to m.key, "name" to m.name),
            "types" to m.notificationTypes.map { json("key" to it, "enabled" to (it !in d.muted)) })
    },
)

private fun invalid(message: String): Nothing = throw ApiError(422, "invalid_request", message)

fun StubServer.shellRoutes() {
    get("/api/v1/instance") {
        json("version" to "1.0.0", "auth" to json("supabase_url" to url, "supabase_anon_key" to anonKey), "settings_public" to settingsPublic)
    }
    get("/api/v1/me") { json("user" to userJson(user)) }
    patch("/api/v1/me") {
        val me = user
        body.str("display_name")?.let { me.displayName = it.trim().ifEmpty { invalid("display_name must not be blank") } }
        body.str("locale")?.let { me.locale = it.ifBlank { invalid("locale must not be blank") } }
        body.str("theme")?.let { me.theme = it.takeIf { it in listOf("system", "light", "dark") } ?: invalid("theme must be system, light or dark") }
        json("user" to userJson(me))
    }
    get("/api/v1/me/modules") {
        val limit = int("limit", 20).coerceIn(1, 100)
        val offset = int("offset", 0).coerceAtLeast(0)
        val mine = user.modules.mapNotNull(modules::get)
        json("modules" to mine.drop(offset).take(limit).map {
            json("key" to it.key, "name" to it.name, "version" to it.version, "state" to "active", "branding" to json("color" to it.color))
        }, "total" to mine.size, "limit" to limit, "offset" to offset)
    }
    get("/api/v1/me/dashboard") {
        val me = user
        json("widgets" to me.modules.mapNotNull { modules[it]?.widget?.invoke(me, query["surface"] ?: "app") })
    }
    get("/api/v1/modules/{key}/icon") {
        val m = modules[path["key"]] ?: throw ApiError(404, "not_found", "No such module")
        Raw("image/svg+xml", ("""<svg xmlns="http://www.w3.org/2000/svg" width="48" height="48" viewBox="0 0 48 48">""" +
            """<rect x="4" y="4" width="40" height="40" rx="10" fill="#000"/><text x="24" y="32" font-size="22" text-anchor="middle" """ +
            """fill="#fff">${m.name.take(1)}</text></svg>""").toByteArray())
    }
    get("/api/v1/users") {
        // Administrators only: the to-do member picker shows its admin hint on this 403.
        if (user.role != "admin" && user.role != "super_admin") throw ApiError(403, "forbidden", "Only an administrator can list users")
        val limit = int("limit", 50).coerceIn(1, 100)
        val found = users.filter { u -> query["state"].let { it == null || it == u.state } }
        json("users" to found.take(limit).map {
            json("id" to it.id, "display_name" to it.displayName, "email" to it.email,
                "role" to it.role, "state" to it.state)
        }, "total" to found.size)
    }

    // ── Push devices: one per user and push token ──
    post("/api/v1/devices") {
        val platform = body.str("platform")?.takeIf { it in listOf("android", "ios") } ?: invalid("platform must be android or ios")
        val token = body.str("push_token")?.takeIf { it.isNotBlank() } ?: invalid("push_token is required")
        val d = devices.firstOrNull { it.user == user && it.pushToken == token }?.also { it.sessionId = session.id }
            ?: Device(UUID.randomUUID().toString(), user, session.id, platform, token).also { devices += it; status = 201 }
        json("id" to d.id, "platform" to d.platform, "push_enabled" to d.pushEnabled)
    }
    delete("/api/v1/devices/{id}") {
        val d = device()
        devices -= d
        // sessions=local also ends the session the device was registered under.
        if (query["sessions"] == "local") revoke(d.sessionId)
        null
    }
    get("/api/v1/devices/{id}/notification-preferences") { preferences(device()) }
    put("/api/v1/devices/{id}/notification-preferences") {
        val d = device()
        d.pushEnabled = body["push_enabled"]?.jsonPrimitive?.booleanOrNull ?: invalid("push_enabled is required")
        d.muted = (body["muted"] as? JsonArray)?.map { it.jsonPrimitive.content } ?: invalid("muted is required")
        preferences(d)
    }
    post("/api/v1/me/devices/revoke-others") {
        val keep = body.str("keep_device_id") ?: invalid("keep_device_id is required")
        val gone = devices.filter { it.user == user && it.id != keep }
        devices -= gone.toSet()
        json("revoked" to gone.size)
    }
    post("/api/v1/me/sessions/revoke-others") {
        val keep = body.str("keep_session_id") ?: invalid("keep_session_id is required")
        val gone = sessions.values.filter { it.user == user && it.id != keep && !it.revoked }
        gone.forEach { it.revoked = true }
        json("revoked" to gone.size)
    }
}
