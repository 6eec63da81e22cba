// Stands in for the app backend's owe-no (shared expenses) endpoints under /api/v1/owe-no/groups, with in-memory groups,
// members, categories and movements; balances, settlement and summary are computed from the movements.
// Balance of a member = what they paid − their shares (a payment/settlement: the payer pays, its one receiver takes the
// whole amount as share). Settlement: largest debtor pays largest creditor until all are even ("exact": false above 12).
// Members: state active | pending (invited with an account, accepts first) | inactive (left or removed, history kept).
//
// CSV import layout (the stand-in's own; header required; '#' lines and blank lines are ignored):
//   date,description,category,amount,currency,paid_by,split
//   2025-03-02,Dinner,Food,30.00,EUR,Ana,Ana;Ben            shared equally by Ana and Ben
//   2025-03-03,Taxi,,12.00,EUR,Ben,Ana:4.00;Ben             Ana's share fixed at 4.00, Ben takes the rest
//   2025-03-04,Groceries,Food,9.00,,Ana,                    empty split: shared equally by every name in the file (derived)
//   2025-03-05,Ben paid Ana,Payment,15.00,EUR,Ben,Ana       category "Payment": a payment (settlement) to its one receiver
// Amounts are in major units ("12.50"); an amount of 0 is skipped; a blank currency is the group's. Names are matched
// to members by display name (case-insensitive); the rest are unresolved until the commit maps them ("mapping": name →
// member id) or creates them ("new_members"). A row equal to a movement of the group (date, description, amount, kind)
// is a duplicate: the commit skips duplicates unless confirm_duplicates, and refuses (import_duplicates) a file of
// duplicates only. Rows with errors are reported per line and left out. Over 2 MB: import_too_large.
package stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import java.time.LocalDate
import java.time.YearMonth
import java.util.Currency
import java.util.UUID

/**
 * Keeps all state in memory in the groups map and seq counter held by oweRoutes, shared by every
 * caller; seq orders movements of the same date in the listing. Each route first calls group(),
 * which answers not_found both for an unknown group and for a caller without a membership in the
 * required state (active, or pending for accept and decline). POST and PATCH of movements validate
 * the body through movement(), which builds the shares with split. Balances, settlement and
 * summary are recomputed from the movements on each request. An import is parsed by parseCsv in
 * both steps: preview only counts, while the commit resolves names, creates members and
 * categories, appends movements and stores its result under the Idempotency-Key.
 */
private class OweMember(val id: String, var name: String, var userId: String?, var state: String, var blocked: Boolean = false)
private class OweShare(val memberId: String, val amount: Long)
private class OweMovement(val id: String, val kind: String, val description: String, val amount: Long, val date: LocalDate,
                          val paidBy: String, val categoryId: String?, val shares: List<OweShare>, val seq: Long)
private class OweCategory(val id: String, var name: String, var archived: Boolean = false)
private class OweGroup(val id: String, val name: String, val currency: String, val createdBy: String) {
    val members = mutableListOf<OweMember>()
    val movements = mutableListOf<OweMovement>()
    val categories = mutableListOf<OweCategory>()
    val imports = HashMap<String, JsonObject>() // Idempotency-Key → the commit's result
}
private class CsvRow(val line: Int, val date: LocalDate, val description: String, val category: String, val amount: Long,
                     val currency: String, val payer: String, var split: List<Pair<String, Long?>>, val derived: Boolean) {
    val kind get() = if (category.equals("payment", true)) "settlement" else "expense"
}
private class Csv(val rows: List<CsvRow>, val errors: List<Pair<Int, String>>, val skipped: Int, val names: List<String>)

private val CSV_HEADER = listOf("date", "description", "category", "amount", "currency", "paid_by", "split")
private const val MAX_CSV_BYTES = 2 * 1024 * 1024

private fun bad(message: String): Nothing = throw ApiError(422, "invalid_request", message)
private fun conflict(code: String, message: String): Nothing = throw ApiError(409, code, message)
private fun missing(what: String): Nothing = throw ApiError(404, "not_found", "No such $what")
private fun JsonObject.long(key: String) = (this[key] as? JsonPrimitive)?.longOrNull
private fun minorOf(s: String, currency: String) = s.toBigDecimalOrNull()?.movePointRight(runCatching { Currency.getInstance(currency).defaultFractionDigits }.getOrDefault(2))
    ?.let { runCatching { it.longValueExact() }.getOrNull() }?.takeIf { it >= 0 }

/** Shares of [amount]: fixed ones as given, the rest split equally (the first ones take the odd cents). */
private fun split(amount: Long, parts: List<Pair<String, Long?>>): List<OweShare> {
    val fixed = parts.sumOf { it.second ?: 0L }
    val free = parts.count { it.second == null }
    if (parts.isEmpty() || fixed > amount || (free == 0 && fixed != amount)) bad("The shares do not add up to the amount")
    var odd = if (free > 0) (amount - fixed) % free else 0
    return parts.map { (id, a) -> OweShare(id, a ?: ((amount - fixed) / free + if (odd-- > 0) 1 else 0)) }
}

private fun OweGroup.balances(): Map<String, Long> {
    val b = members.associate { it.id to 0L }.toMutableMap()
    movements.forEach { m -> b.merge(m.paidBy, m.amount, Long::plus); m.shares.forEach { b.merge(it.memberId, -it.amount, Long::plus) } }
    return b
}
private fun OweGroup.touches(m: OweMember) = movements.any { mv -> mv.paidBy == m.id || mv.shares.any { it.memberId == m.id } }
/** [m] is the group's only active member with an account. */
private fun OweGroup.lastAccount(m: OweMember) = m.userId != null && m.state == "active" && !m.blocked &&
    members.none { it !== m && it.userId != null && it.state == "active" && !it.blocked }
/** Takes [m] out: kept as inactive while movements name it, else removed. */
private fun OweGroup.drop(m: OweMember) { if (touches(m)) m.state = "inactive" else members.remove(m) }
private fun OweGroup.named(name: String) = members.firstOrNull { !it.blocked && it.name.equals(name.trim(), true) }
private fun OweGroup.duplicate(r: CsvRow) =
    movements.any { it.date == r.date && it.description == r.description && it.amount == r.amount && it.kind == r.kind }

private fun movementJson(m: OweMovement) = json("id" to m.id, "kind" to m.kind, "description" to m.description,
    "amount_minor" to m.amount, "occurred_on" to m.date.toString(), "paid_by" to m.paidBy, "category_id" to m.categoryId,
    "shares" to m.shares.map { json("member_id" to it.memberId, "amount_minor" to it.amount) })
private fun categoryJson(c: OweCategory) = json("id" to c.id, "name" to c.name, "archived" to c.archived)

private fun csvFields(line: String): List<String> {
    val out = mutableListOf<String>()
    val cur = StringBuilder()
    var quoted = false
    var i = 0
    while (i < line.length) {
        val c = line[i]
        when {
            quoted && c == '"' && line.getOrNull(i + 1) == '"' -> { cur.append('"'); i++ }
            c == '"' -> quoted = !quoted
            c == ',' && !quoted -> { out += cur.toString().trim(); cur.clear() }
            else -> cur.append(c)
        }
        i++
    }
    return out + cur.toString().trim()
}

private fun parseCsv(text: String, groupCurrency: String): Csv {
    if (text.toByteArray().size > MAX_CSV_BYTES) throw ApiError(413, "import_too_large", "The file is larger than 2 MB")
    val rows = mutableListOf<CsvRow>()
    val errors = mutableListOf<Pair<Int, String>>()
    var skipped = 0
    var header = false
    for ((i, raw) in text.lines().withIndex()) {
        if (raw.isBlank() || raw.trimStart().startsWith("#")) continue
        val f = csvFields(raw)
        if (!header) {
            if (f.map { it.lowercase() } != CSV_HEADER) return Csv(emptyList(), listOf(i + 1 to "The header must be ${CSV_HEADER.joinToString(",")}"), 0, emptyList())
            header = true
            continue
        }
        try {
            if (f.size != CSV_HEADER.size) bad("Expected ${CSV_HEADER.size} columns, found ${f.size}")
            val date = runCatching { LocalDate.parse(f[0]) }.getOrElse { bad("Bad date: ${f[0]}") }
            val currency = f[4].uppercase().ifEmpty { groupCurrency }
            val amount = minorOf(f[3], currency) ?: bad("Bad amount: ${f[3]}")
            if (amount == 0L) { skipped++; continue }
            if (f[5].isEmpty()) bad("No payer")
            val parts = f[6].split(';').map { it.trim() }.filter { it.isNotEmpty() }.map { s ->
                s.substringBefore(':').trim() to s.substringAfter(':', "").trim().ifEmpty { null }?.let { minorOf(it, currency) ?: bad("Bad share: $s") }
            }
            val row = CsvRow(i + 1, date, f[1], f[2], amount, currency, f[5], parts, parts.isEmpty())
            if (row.kind == "settlement" && (parts.size != 1 || parts[0].first.equals(row.payer, true))) bad("A payment names one receiver other than the payer")
            if (!row.derived) split(amount, parts)
            rows += row
        } catch (e: ApiError) {
            errors += i + 1 to (e.message ?: "Bad row")
        }
    }
    val names = (rows.map { it.payer } + rows.flatMap { r -> r.split.map { it.first } }).distinctBy { it.lowercase() }
    rows.filter { it.derived }.forEach { r -> r.split = names.map { it to null } }
    return Csv(rows, errors, skipped, names)
}

fun StubServer.oweRoutes() {
    val groups = LinkedHashMap<String, OweGroup>()
    var seq = 0L
    val base = "/api/v1/owe-no/groups"

    fun memberJson(m: OweMember) = json("id" to m.id, "display_name" to m.name, "state" to m.state, "user_id" to m.userId,
        "kind" to if (m.userId != null) "user" else "fictitious", "blocked" to m.blocked,
        "email" to users.firstOrNull { it.id == m.userId }?.email)
    fun groupJson(g: OweGroup, me: OweMember) = json("id" to g.id, "name" to g.name, "currency" to g.currency, "archived" to false,
        "created_by" to g.createdBy, "members" to g.members.count { it.state != "inactive" && !it.blocked },
        "role" to if (me.state == "active") "active" else "invited")
    fun mine(g: OweGroup, user: User) = g.members.firstOrNull { it.userId == user.id && !it.blocked && it.state != "inactive" }
    /** The group of the path and the caller's membership in it ([state]: active, or pending for accept/decline). */
    fun Call.group(state: String = "active"): Pair<OweGroup, OweMember> {
        val g = groups[path["id"]] ?: missing("group")
        return g to (mine(g, user)?.takeIf { it.state == state } ?: missing("group"))
    }
    fun Call.member(g: OweGroup) = g.members.firstOrNull { it.id == path["mid"] } ?: missing("member")
    fun accounts(g: OweGroup) = users.filter { u -> u.state == "active" && g.members.none { it.userId == u.id && (it.state != "inactive" || it.blocked) } }

    /** A movement from the body (POST and PATCH). */
    fun Call.movement(g: OweGroup, id: String, seqNo: Long): OweMovement {
        val kind = body.str("kind") ?: "expense"
        if (kind != "expense" && kind != "settlement") bad("kind must be expense or settlement")
        val description = body.str("description")?.trim()?.ifEmpty { null } ?: bad("description is required")
        val amount = body.long("amount_minor")?.takeIf { it > 0 } ?: bad("amount_minor must be positive")
        val date = body.str("occurred_on")?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: bad("occurred_on must be a date")
        val payer = g.members.firstOrNull { it.id == body.str("paid_by") }
            ?: throw ApiError(422, "payer_not_participant", "The payer is not a member of the group")
        val parts = (body["participants"] as? JsonArray)?.map { it.jsonObject } ?: bad("participants are required")
        val people = parts.map { p -> g.members.firstOrNull { it.id == p.str("member_id") } ?: bad("Unknown participant") }
        if (payer.blocked || people.any { it.blocked }) conflict("member_blocked", "A blocked member cannot take part")
        if (kind == "settlement" && (people.size != 1 || people[0] == payer)) bad("A payment goes from the payer to one other member")
        val categoryId = body.str("category_id")
        if (categoryId != null && g.categories.none { it.id == categoryId && !it.archived }) bad("Unknown category")
        return OweMovement(id, kind, description, amount, date, payer.id, categoryId,
            split(amount, people.map { it.id }.zip(parts.map { it.long("amount_minor") })), seqNo)
    }

    modules["owe-no"]!!.widget = { u, surface ->
        json("key" to "owe-no.groups", "type" to "value", "surface" to surface, "title" to "OweNo", "icon" to "wallet",
            "module_key" to "owe-no", "data" to json("value" to groups.values.count { mine(it, u)?.state == "active" }))
    }

    get(base) {
        val me = user
        json("groups" to groups.values.mapNotNull { g -> mine(g, me)?.let { groupJson(g, it) } })
    }
    post(base) {
        val name = body.str("name")?.trim()?.ifEmpty { null } ?: bad("name is required")
        val currency = body.str("currency")?.trim()?.uppercase()?.takeIf { it.matches(Regex("[A-Z]{3}")) } ?: bad("currency must be an ISO code")
        val g = OweGroup(UUID.randomUUID().toString(), name, currency, user.id)
        val me = OweMember(UUID.randomUUID().toString(), user.displayName, user.id, "active").also { g.members += it }
        groups[g.id] = g
        status = 201
        json("group" to groupJson(g, me))
    }
    get("$base/{id}") { val (g, me) = group(); json("group" to groupJson(g, me), "members" to g.members.map(::memberJson)) }

    // ── Movements ──
    get("$base/{id}/movements") {
        val (g, _) = group()
        val ordered = g.movements.sortedWith(compareByDescending<OweMovement> { it.date }.thenByDescending { it.seq })
        json("movements" to ordered.drop(int("offset", 0).coerceAtLeast(0)).take(int("limit", 50).coerceIn(1, 100)).map(::movementJson))
    }
    post("$base/{id}/movements") {
        val (g, _) = group()
        val m = movement(g, UUID.randomUUID().toString(), ++seq).also { g.movements += it }
        status = 201
        json("movement" to movementJson(m))
    }
    patch("$base/{id}/movements/{mid}") {
        val (g, _) = group()
        val i = g.movements.indexOfFirst { it.id == path["mid"] }.takeIf { it >= 0 } ?: missing("movement")
        g.movements[i] = movement(g, g.movements[i].id, g.movements[i].seq)
        json("movement" to movementJson(g.movements[i]))
    }
    delete("$base/{id}/movements/{mid}") {
        val (g, _) = group()
        if (!g.movements.removeIf { it.id == path["mid"] }) missing("movement")
        null
    }

    // ── Balances, settlement, summary ──
    get("$base/{id}/balances") {
        val (g, _) = group()
        val b = g.balances()
        json("balances" to g.members.filter { (it.state != "inactive" && !it.blocked) || b[it.id] != 0L }
            .map { json("member_id" to it.id, "display_name" to it.name, "amount_minor" to b[it.id]) })
    }
    get("$base/{id}/settlement") {
        val (g, _) = group()
        val open = g.balances().filterValues { it != 0L }.toMutableMap()
        val exact = open.size <= 12
        val transfers = mutableListOf<JsonObject>()
        while (open.isNotEmpty()) {
            val debtor = open.minBy { it.value }.key
            val creditor = open.maxBy { it.value }.key
            val x = minOf(-open[debtor]!!, open[creditor]!!)
            transfers += json("from" to debtor, "to" to creditor, "amount_minor" to x)
            open[debtor] = open[debtor]!! + x
            open[creditor] = open[creditor]!! - x
            open.entries.removeIf { it.value == 0L }
        }
        json("exact" to exact, "transfers" to transfers)
    }
    get("$base/{id}/summary") {
        val (g, _) = group()
        val month = YearMonth.now()
        val expenses = g.movements.filter { it.kind == "expense" }
        fun inMonth(ym: YearMonth) = expenses.filter { YearMonth.from(it.date) == ym }
        fun byCategory(ms: List<OweMovement>) = ms.groupBy { m -> g.categories.firstOrNull { it.id == m.categoryId }?.name ?: "Uncategorized" }
            .map { (name, l) -> name to l.sumOf { it.amount } }.sortedByDescending { it.second }.map { json("name" to it.first, "total" to it.second) }
        json("summary" to json(
            "month_total" to inMonth(month).sumOf { it.amount },
            "previous_month_total" to inMonth(month.minusMonths(1)).sumOf { it.amount },
            "expenses_total" to expenses.sumOf { it.amount },
            "payments_total" to g.movements.filter { it.kind == "settlement" }.sumOf { it.amount },
            "category_totals" to byCategory(inMonth(month)),
            "category_history" to byCategory(expenses),
            "people_totals" to g.members.filter { (it.state != "inactive" && !it.blocked) || g.touches(it) }.map { mb ->
                json("member_id" to mb.id, "name" to mb.name, "paid" to expenses.filter { it.paidBy == mb.id }.sumOf { it.amount },
                    "consumed" to expenses.sumOf { m -> m.shares.filter { it.memberId == mb.id }.sumOf { it.amount } })
            },
            "months" to (5L downTo 0L).map { month.minusMonths(it) }.map { ym ->
                json("month" to ym.toString(), "total" to inMonth(ym).sumOf { it.amount }, "categories" to byCategory(inMonth(ym)))
            },
            "first_movement_on" to g.movements.minOfOrNull { it.date }?.toString(),
        ))
    }

    // ── Members ──
    post("$base/{id}/members/accept") { group("pending").second.state = "active"; null }
    post("$base/{id}/members/decline") { val (g, me) = group("pending"); g.drop(me); null }
    post("$base/{id}/members") {
        val (g, _) = group()
        val name = body.str("display_name")?.trim()?.ifEmpty { null } ?: bad("display_name is required")
        val invitee = body.str("invitee_id")?.let { id -> users.firstOrNull { it.id == id } ?: missing("user") }
        val existing = invitee?.let { u -> g.members.firstOrNull { it.userId == u.id } }
        if (existing?.blocked == true) conflict("member_blocked", "That account is blocked in this group")
        if (existing != null && existing.state != "inactive") conflict("already_member", "That account is already in the group")
        val m = existing?.also { it.name = name; it.state = "pending" }
            ?: OweMember(UUID.randomUUID().toString(), name, invitee?.id, if (invitee != null) "pending" else "active").also { g.members += it }
        status = 201
        json("member" to memberJson(m))
    }
    delete("$base/{id}/members/{mid}") {
        val (g, _) = group()
        val m = member(g)
        val balance = g.balances()[m.id] ?: 0L
        if (balance != 0L && query["mode"] != "keep") conflict("member_has_balance", "The member still has a balance")
        if (g.lastAccount(m)) conflict("last_member", "A group needs at least one active member")
        // mode=keep: the balance stays in the group as a person without an account.
        if (balance != 0L) { m.userId = null; m.state = "active" } else g.drop(m)
        null
    }
    post("$base/{id}/members/{mid}/link") {
        val (g, _) = group()
        val m = member(g)
        val u = body.str("user_id")?.let { id -> users.firstOrNull { it.id == id } } ?: missing("user")
        if (m.userId != null) conflict("already_linked", "The member has an account already")
        g.members.firstOrNull { it.userId == u.id && (it.blocked || it.state != "inactive") }?.let {
            if (it.blocked) conflict("member_blocked", "That account is blocked in this group") else conflict("already_member", "That account is already in the group")
        }
        m.userId = u.id
        null
    }
    post("$base/{id}/members/{mid}/block") {
        val (g, me) = group()
        val m = member(g)
        if (m.userId == null || m == me) bad("Only another member's account can be blocked")
        if ((g.balances()[m.id] ?: 0L) != 0L && query["mode"] != "keep") conflict("member_has_balance", "The member still has a balance")
        if (g.lastAccount(m)) conflict("last_member", "A group needs at least one active member")
        m.blocked = true
        m.state = "inactive"
        null
    }
    delete("$base/{id}/members/{mid}/block") {
        val (g, _) = group()
        (member(g).takeIf { it.blocked } ?: missing("block")).blocked = false
        null
    }
    post("$base/{id}/leave") {
        val (g, me) = group()
        if ((g.balances()[me.id] ?: 0L) != 0L) conflict("member_has_balance", "Settle your balance first")
        if (g.lastAccount(me)) conflict("last_member", "A group needs at least one active member")
        g.drop(me)
        null
    }

    // ── Categories ──
    get("$base/{id}/categories") { json("categories" to group().first.categories.map(::categoryJson)) }
    post("$base/{id}/categories") {
        val (g, _) = group()
        val name = body.str("name")?.trim()?.ifEmpty { null } ?: bad("name is required")
        if (g.categories.any { !it.archived && it.name.equals(name, true) }) conflict("category_exists", "That category exists")
        val c = OweCategory(UUID.randomUUID().toString(), name).also { g.categories += it }
        status = 201
        json("category" to categoryJson(c))
    }
    patch("$base/{id}/categories/{cid}") {
        val (g, _) = group()
        val c = g.categories.firstOrNull { it.id == path["cid"] } ?: missing("category")
        body.str("name")?.let { c.name = it.trim().ifEmpty { bad("name must not be blank") } }
        (body["archived"] as? JsonPrimitive)?.booleanOrNull?.let { c.archived = it }
        json("category" to categoryJson(c))
    }

    // ── Imports ──
    get("$base/{id}/imports/identities") {
        val g = group().first
        json("identities" to accounts(g).map { json("id" to it.id, "display_name" to it.displayName, "email" to it.email) })
    }
    get("$base/{id}/imports/mapping") {
        val g = group().first
        json("options" to g.members.filter { !it.blocked }.map { json("id" to it.id, "display_name" to it.name, "kind" to "member") } +
            accounts(g).filter { u -> g.members.none { it.userId == u.id } }.map { json("id" to it.id, "display_name" to it.displayName, "kind" to "account") })
    }
    post("$base/{id}/imports/preview") {
        val g = group().first
        val csv = parseCsv(body.str("csv") ?: bad("csv is required"), g.currency)
        json("movements" to csv.rows.count { it.kind == "expense" }, "payments" to csv.rows.count { it.kind == "settlement" },
            "derived" to csv.rows.count { it.derived }, "skipped" to csv.skipped,
            "errors" to csv.errors.map { json("line" to it.first, "message" to it.second) },
            "currencies" to csv.rows.map { it.currency }.distinct(), "unresolved" to csv.names.filter { g.named(it) == null },
            "duplicates" to csv.rows.count(g::duplicate),
            "sample" to csv.rows.take(5).map { r ->
                json("line" to r.line, "occurred_on" to r.date.toString(), "description" to r.description, "amount_minor" to r.amount,
                    "kind" to r.kind, "payer" to r.payer, "derived" to r.derived, "duplicate" to g.duplicate(r))
            })
    }
    post("$base/{id}/imports") {
        val g = group().first
        val key = exchange.requestHeaders.getFirst("Idempotency-Key")
        key?.let(g.imports::get)?.let { return@post it }
        val csv = parseCsv(body.str("csv") ?: bad("csv is required"), g.currency)
        val confirm = (body["confirm_duplicates"] as? JsonPrimitive)?.booleanOrNull == true
        val duplicates = csv.rows.filter(g::duplicate)
        if (!confirm && duplicates.isNotEmpty() && duplicates.size == csv.rows.size) conflict("import_duplicates", "Every row was imported already")
        if (csv.rows.any { it.currency != g.currency }) bad("Only rows in the group currency ${g.currency} can be imported")
        // Names resolve to a member of the group, a mapped member, or a new member of new_members.
        val mapping = (body["mapping"] as? JsonObject).orEmpty().mapValues { (_, v) ->
            g.members.firstOrNull { it.id == (v as? JsonPrimitive)?.content }?.also { if (it.blocked) conflict("member_blocked", "That member is blocked") }
                ?: bad("Unknown member in mapping")
        }
        val newMembers = (body["new_members"] as? JsonArray).orEmpty().map { it.jsonObject }
        fun resolved(name: String) = g.named(name) ?: mapping.entries.firstOrNull { it.key.equals(name, true) }?.value
        val unmapped = csv.names.filter { n -> resolved(n) == null && newMembers.none { it.str("name").equals(n, true) } }
        if (unmapped.isNotEmpty()) throw ApiError(409, "import_unmapped", "Unmapped names", json("names" to unmapped))
        val created = newMembers.associate { nm ->
            val invitee = nm.str("invitee_id")?.let { id -> users.firstOrNull { it.id == id } ?: missing("user") }
            val name = nm.str("name") ?: bad("new_members need a name")
            name.lowercase() to (invitee?.let { u -> g.members.firstOrNull { it.userId == u.id } }
                ?.also { if (it.blocked) conflict("member_blocked", "That account is blocked in this group") }
                ?: OweMember(UUID.randomUUID().toString(), nm.str("display_name")?.ifBlank { null } ?: name, invitee?.id,
                    if (invitee != null) "pending" else "active").also { g.members += it })
        }
        fun id(name: String) = (resolved(name) ?: created.getValue(name.lowercase())).id
        var categories = 0
        val rows = if (confirm) csv.rows else csv.rows - duplicates.toSet()
        rows.forEach { r ->
            val category = r.category.takeIf { it.isNotEmpty() && r.kind == "expense" }?.let { n ->
                g.categories.firstOrNull { it.name.equals(n, true) } ?: OweCategory(UUID.randomUUID().toString(), n).also { g.categories += it; categories++ }
            }
            g.movements += OweMovement(UUID.randomUUID().toString(), r.kind, r.description, r.amount, r.date, id(r.payer), category?.id,
                split(r.amount, r.split.map { id(it.first) to it.second }), ++seq)
        }
        json("created" to rows.size, "skipped_duplicates" to csv.rows.size - rows.size, "errors" to csv.errors.size, "categories" to categories)
            .also { result -> key?.let { g.imports[it] = result } }
    }
}
