// Stands in for the app backend's club endpoints: member invitations with their quota and quota requests, the invitation
// links (preview, redeem with a new account or an existing one), join codes, and device transfers (migration to a new
// device, which signs in through the auth stand-in's /auth/v1/verify with the magic-link token hash the exchange returns).
// Quota: baseQuota + approved requests - used - pending invitations; a join code spends its owner's quota when exchanged.
// Tests reach the state through `server.club`: baseQuota, rateLimit (actions a minute per caller), the lifetimes of new
// records (invitationSeconds, joinCodeSeconds, transferSeconds) and the records themselves (invitations, requests,
// joinCodes, transfers: set expiresAt = 0 to expire one, a request's state = "approved" to grant it, a transfer's usedAt
// to mark it used); server.clockSkewSeconds moves every expiry at once.
package stubs

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.WeakHashMap

class Invitation(val id: String, var token: String, val inviter: User, val source: String, var expiresAt: Long, val createdAt: Long,
                 var email: String? = null, var name: String? = null, var state: String = "pending",
                 var invitee: User? = null, var usedAt: Long? = null)
class QuotaRequest(val id: String, val requester: User, val amount: Int, val reason: String?, val createdAt: Long, var state: String = "pending")
class JoinCode(val id: String, val code: String, val owner: User, var expiresAt: Long, var used: Boolean = false)
class Transfer(val id: String, val token: String, val user: User, var expiresAt: Long, var usedAt: Long? = null)

class Club {
    var baseQuota = 3
    var rateLimit = 60
    var invitationSeconds = 7 * 86400L
    var joinCodeSeconds = 900L
    var transferSeconds = 300L
    val invitations = mutableListOf<Invitation>()
    val requests = mutableListOf<QuotaRequest>()
    val joinCodes = mutableListOf<JoinCode>()
    val transfers = mutableListOf<Transfer>()
    val hits = HashMap<String, MutableList<Long>>()
}

private val clubs = WeakHashMap<StubServer, Club>()
/** The club state of this server (one per server). */
val StubServer.club: Club get() = synchronized(clubs) { clubs.getOrPut(this, ::Club) }

private val random = SecureRandom()
private fun iso(t: Long) = Instant.ofEpochSecond(t).toString()
private fun id() = UUID.randomUUID().toString()
private fun invalid(message: String): Nothing = throw ApiError(422, "validation_failed", message)
private fun notFound(what: String): Nothing = throw ApiError(404, "not_found", "No such $what")

private fun StubServer.state(i: Invitation) = if (i.state == "pending" && i.expiresAt <= now()) "expired" else i.state
private fun StubServer.state(t: Transfer) = when { t.usedAt != null -> "used"; t.expiresAt <= now() -> "expired"; else -> "pending" }

/** Throws the app's error for an invitation that can no longer be used. */
private fun StubServer.usable(i: Invitation) = when (state(i)) {
    "expired" -> throw ApiError(410, "invitation_expired", "The invitation has expired")
    "used" -> throw ApiError(409, "invitation_used", "The invitation was already used")
    else -> i
}

private fun StubServer.remaining(u: User): Int {
    val mine = club.invitations.filter { it.inviter == u }
    val granted = club.requests.filter { it.requester == u && it.state == "approved" }.sumOf { it.amount }
    return club.baseQuota + granted - mine.count { it.state == "used" } - mine.count { state(it) == "pending" }
}

private fun StubServer.spendQuota(u: User) {
    if (remaining(u) <= 0) throw ApiError(403, "invitation_quota_exhausted", "No invitations left")
}

/** At most club.rateLimit actions a minute for a caller (a user, or an address for calls without a session). */
private fun Call.limit(key: String = "ip:" + exchange.remoteAddress.address.hostAddress) {
    val now = server.now()
    val hits = server.club.hits.getOrPut(key) { mutableListOf() }
    hits.removeAll { it <= now - 60 }
    if (hits.size >= server.club.rateLimit) throw ApiError(429, "rate_limited", "Too many requests; try again in a minute")
    hits += now
}

private fun StubServer.newInvitation(inviter: User, source: String) =
    Invitation(id(), "027_inv_" + newToken(), inviter, source, now() + club.invitationSeconds, now()).also { club.invitations += it }

private fun StubServer.invitationJson(i: Invitation, path: String? = null) = json("id" to i.id, "state" to state(i),
    "source" to i.source, "expires_at" to iso(i.expiresAt), "path" to path, "created_at" to iso(i.createdAt))

private fun StubServer.created(i: Invitation) = "/invite/${i.token}".let { json("invitation" to invitationJson(i, it), "token" to i.token, "path" to it) }

private fun requestJson(r: QuotaRequest) =
    json("id" to r.id, "amount" to r.amount, "reason" to r.reason, "state" to r.state, "created_at" to iso(r.createdAt))

fun StubServer.clubRoutes() {
    fun Call.mine() = club.invitations.firstOrNull { it.id == path["id"] && it.inviter == user && it.state != "revoked" } ?: notFound("invitation")
    fun Call.byToken() = club.invitations.firstOrNull { it.token == path["token"] && it.state != "revoked" } ?: notFound("invitation")

    get("/api/v1/me/invitations") {
        val me = user
        val mine = club.invitations.filter { it.inviter == me && it.state != "revoked" }
        val requests = club.requests.filter { it.requester == me }
        val pending = requests.firstOrNull { it.state == "pending" }
        val granted = requests.filter { it.state == "approved" }.sumOf { it.amount }
        json(
            "quota" to json("base" to club.baseQuota, "granted" to granted, "used" to mine.count { it.state == "used" },
                "reserved" to mine.count { state(it) == "pending" }, "remaining" to remaining(me).coerceAtLeast(0), "unlimited" to false,
                "pending_request" to pending?.let { json("id" to it.id, "amount" to it.amount, "created_at" to iso(it.createdAt)) }),
            "invitations" to mine.map { invitationJson(it) },
            "invitees" to mine.mapNotNull { i -> i.invitee?.let { json("id" to it.id, "display_name" to it.displayName,
                "state" to it.state, "joined_at" to iso(i.usedAt!!)) } },
            "requests" to requests.map(::requestJson),
        )
    }
    post("/api/v1/me/invitations") {
        limit(user.id)
        spendQuota(user)
        status = 201
        created(newInvitation(user, "member"))
    }
    post("/api/v1/me/invitations/{id}/link") {
        limit(user.id)
        val i = usable(mine())
        i.token = "027_inv_" + newToken() // the old link stops working
        created(i)
    }
    delete("/api/v1/me/invitations/{id}") {
        val i = mine()
        if (i.state == "used") throw ApiError(409, "invitation_used", "The invitation was already used")
        i.state = "revoked"
        null
    }

    // ── Quota requests ──
    post("/api/v1/me/invitation-requests") {
        val me = user
        limit(me.id)
        val amount = body["amount"]?.jsonPrimitive?.intOrNull?.takeIf { it in 1..100 } ?: invalid("amount must be 1 to 100")
        if (club.requests.any { it.requester == me && it.state == "pending" }) throw ApiError(409, "conflict", "A request is already pending")
        val r = QuotaRequest(id(), me, amount, body.str("reason")?.trim()?.ifEmpty { null }, now()).also { club.requests += it }
        status = 201
        json("request" to requestJson(r))
    }
    post("/api/v1/me/invitation-requests/{id}/cancel") {
        val r = club.requests.firstOrNull { it.id == path["id"] && it.requester == user } ?: notFound("request")
        if (r.state != "pending") throw ApiError(409, "conflict", "The request is no longer pending")
        r.state = "cancelled"
        null
    }
    get("/api/v1/invitation-requests") {
        if (user.role !in listOf("admin", "super_admin")) throw ApiError(403, "forbidden", "Admins only")
        json("requests" to club.requests.filter { r -> query["state"].let { it == null || it == r.state } }.map {
            JsonObject(requestJson(it) + ("requester" to json("id" to it.requester.id, "display_name" to it.requester.displayName)))
        })
    }

    // ── Invitation links (no session needed) ──
    get("/api/v1/invitations/{token}/preview") {
        limit()
        val i = byToken()
        json("invitation" to json("state" to state(i), "email" to i.email, "name" to i.name, "requires_identity" to (i.email == null),
            "account_exists" to (i.email != null && users.any { it.email.equals(i.email, true) }), "locale" to i.inviter.locale,
            "expires_at" to iso(i.expiresAt), "inviter_name" to i.inviter.displayName))
    }
    post("/api/v1/invitations/{token}/redeem") {
        limit()
        val i = usable(byToken())
        val email = body.str("email")?.trim()?.takeIf { '@' in it } ?: invalid("A valid email is required")
        if (i.email != null && !i.email.equals(email, true)) invalid("The invitation names another email")
        val existing = users.firstOrNull { it.email.equals(email, true) }
        val signedIn = server.sessionOf(bearer)?.user
        val invitee = when {
            signedIn != null -> signedIn.takeIf { it == existing } ?: throw ApiError(409, "conflict", "Signed in as another account")
            existing != null -> throw ApiError(409, "existing_account_signin_required", "Sign in to redeem with the existing account")
            else -> {
                val password = body.str("password")?.takeIf { it.length >= 8 } ?: invalid("The password needs 8 characters or more")
                val name = (i.name ?: body.str("name")?.trim())?.ifEmpty { null }
                if (name == null && i.email == null) invalid("A name is required")
                User(email, password, name ?: email.substringBefore('@')).also { users += it }
            }
        }
        i.state = "used"
        i.invitee = invitee
        i.usedAt = now()
        json("user" to userJson(invitee))
    }

    // ── Join codes: single use, each exchange spends one of the owner's invitations ──
    post("/api/v1/me/join-codes") {
        limit(user.id)
        spendQuota(user)
        val code = "027_join_" + (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
        val jc = JoinCode(id(), code, user, now() + club.joinCodeSeconds).also { club.joinCodes += it }
        status = 201
        json("id" to jc.id, "code" to jc.code, "expires_at" to iso(jc.expiresAt), "path" to "/join/${jc.code}")
    }
    post("/api/v1/join-codes/{code}/exchange") {
        limit()
        val jc = club.joinCodes.firstOrNull { it.code == path["code"] && it.expiresAt > now() } ?: notFound("join code, or it expired")
        if (jc.used) throw ApiError(409, "join_code_used", "The join code was already used")
        spendQuota(jc.owner)
        jc.used = true
        val i = newInvitation(jc.owner, "join_code")
        json("token" to i.token, "path" to "/invite/${i.token}")
    }

    // ── Device transfers ──
    post("/api/v1/me/device-transfers") {
        limit(user.id)
        val t = Transfer(id(), "027_mig_" + newToken(), user, now() + club.transferSeconds).also { club.transfers += it }
        status = 201
        json("transfer" to json("id" to t.id, "expires_at" to iso(t.expiresAt)), "token" to t.token, "path" to "/migrate/${t.token}")
    }
    get("/api/v1/me/device-transfers/{id}") {
        val t = club.transfers.firstOrNull { it.id == path["id"] && it.user == user } ?: notFound("transfer")
        json("transfer" to json("id" to t.id, "state" to state(t), "expires_at" to iso(t.expiresAt), "used_at" to t.usedAt?.let(::iso)))
    }
    post("/api/v1/device-transfers/{token}/exchange") {
        limit()
        val t = club.transfers.firstOrNull { it.token == path["token"] } ?: notFound("transfer")
        when (state(t)) {
            "used" -> throw ApiError(409, "transfer_used", "The transfer was already used")
            "expired" -> throw ApiError(410, "transfer_expired", "The transfer has expired")
        }
        t.usedAt = now()
        json("transfer_id" to t.id, "email" to t.user.email, "token_hash" to magicLink(t.user), "expires_at" to iso(t.expiresAt))
    }
}
