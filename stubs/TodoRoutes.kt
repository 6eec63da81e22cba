// Stands in for the app backend's to-do endpoints under /api/v1/todo, with in-memory groups (each user also has a
// personal one), members, tasks, requests, categories and the "power" board; replies in camelCase as the app reads them.
// Rules: only members see a group (404 for others); only its owner edits or deletes it, adds or removes members and
// closes a season (403). A member edits or deletes a task that is free or that they hold (403 otherwise); only the holder
// releases, completes or reopens it (403). A free task is taken, a task held by someone else is asked for (409 otherwise);
// the holder accepts or denies the request (403), which expires after 48 hours. A completed task earns its power for the
// one who did it in the group's current season; an endless season is closed by hand, a weekly/monthly/yearly one rolls
// over when its period ends. Repeating tasks come back pending each period (a period not done is kept as missed).
package stubs

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

private class TodoGroup(val id: String, var name: String, val kind: String, val ownerId: String, var timezone: String,
                        var powerEnabled: Boolean, var powerPeriod: String, var seasonStart: LocalDate) {
    val members = LinkedHashMap<String, String>() // user id → role
    var season = 1
    val closed = mutableListOf<JsonObject>() // archived seasons
}
private class TodoTask(val id: String, val groupId: String, var title: String, val createdOn: LocalDate) {
    var notes: String? = null; var categoryId: String? = null; var power: Int? = null; var assigneeId: String? = null
    var state = "pending"; var recurrence = "none"; var keepAssignee = false; var dueOn: String? = null
    var period: Pair<LocalDate, LocalDate>? = null; var completedAt: String? = null
}
private class TodoOccurrence(val id: String, val taskId: String, val groupId: String, val season: Int, val start: LocalDate,
                             val end: LocalDate, val outcome: String, val at: String?, val userId: String?, val points: Int)
private class TodoRequest(val id: String, val taskId: String, val groupId: String, val requesterId: String, val holderId: String,
                          val createdAt: Long, var state: String = "pending", var resolvedAt: String? = null)

private val PERIODS = listOf("infinite", "weekly", "monthly", "yearly")
private val REPEATS = listOf("none", "weekly", "monthly", "yearly")
private const val REQUEST_SECONDS = 48 * 3600L

private fun bad(message: String): Nothing = throw ApiError(422, "invalid_request", message)
private fun forbidden(message: String): Nothing = throw ApiError(403, "forbidden", message)
private fun conflict(code: String, message: String): Nothing = throw ApiError(409, code, message)
private fun missing(what: String): Nothing = throw ApiError(404, "not_found", "No such $what")

/** The week, month or year around [day]; null for an endless one. */
private fun periodOf(kind: String, day: LocalDate): Pair<LocalDate, LocalDate>? = when (kind) {
    "weekly" -> day.with(DayOfWeek.MONDAY).let { it to it.plusDays(6) }
    "monthly" -> day.withDayOfMonth(1).let { it to it.plusMonths(1).minusDays(1) }
    "yearly" -> day.withDayOfYear(1).let { it to it.plusYears(1).minusDays(1) }
    else -> null
}

fun StubServer.todoRoutes() {
    val groups = LinkedHashMap<String, TodoGroup>()
    val tasks = LinkedHashMap<String, TodoTask>()
    val occurrences = mutableListOf<TodoOccurrence>()
    val requests = LinkedHashMap<String, TodoRequest>()
    val replies = HashMap<String, JsonObject>() // user + Idempotency-Key → the first reply
    val categories = listOf("home" to "🏠 Home", "shopping" to "🛒 Shopping", "errands" to "📦 Errands", "work" to "💼 Work",
        "health" to "💊 Health", "garden" to "🌱 Garden").mapIndexed { i, (id, label) ->
        json("id" to id, "name" to label.substringAfter(' '), "emoji" to label.substringBefore(' '), "color" to "slate", "sortOrder" to i)
    }
    val base = "/api/v1/todo"

    fun iso(seconds: Long) = Instant.ofEpochSecond(seconds).toString()
    fun today(g: TodoGroup) = LocalDate.ofInstant(Instant.ofEpochSecond(now()), ZoneId.of(g.timezone))
    fun nameOf(id: String?) = users.firstOrNull { it.id == id }?.displayName.orEmpty()
    fun rows(g: TodoGroup): List<JsonObject> {
        val done = occurrences.filter { it.groupId == g.id && it.season == g.season && it.outcome == "done" }
        return (g.members.keys + done.mapNotNull { it.userId }).distinct()
            .map { u -> Triple(u, done.filter { it.userId == u }.sumOf { it.points }, done.count { it.userId == u }) }
            .sortedWith(compareBy({ -it.second }, { -it.third }, { nameOf(it.first) }))
            .mapIndexed { i, (u, points, count) ->
                json("userId" to u, "displayName" to nameOf(u), "points" to points, "tasksDone" to count, "position" to i + 1)
            }
    }
    fun closeSeason(g: TodoGroup, closedOn: LocalDate, nextStart: LocalDate) {
        g.closed += json("number" to g.season, "period" to g.powerPeriod, "startedOn" to g.seasonStart.toString(),
            "closedOn" to closedOn.toString(), "rows" to rows(g))
        g.season++
        g.seasonStart = nextStart
    }
    /** A weekly/monthly/yearly season whose period has ended is archived and the next one starts. */
    fun roll(g: TodoGroup) {
        val current = periodOf(g.powerPeriod, today(g))?.first ?: return
        if (g.powerEnabled && g.seasonStart < current) closeSeason(g, current.minusDays(1), current)
    }
    /** A repeating task whose period has ended comes back pending for the current one. */
    fun advance(t: TodoTask): TodoTask {
        val (start, end) = t.period ?: return t
        val day = today(groups[t.groupId]!!)
        if (day <= end) return t
        if (t.state != "done") occurrences += TodoOccurrence(UUID.randomUUID().toString(), t.id, t.groupId,
            groups[t.groupId]!!.season, start, end, "missed", null, null, 0)
        t.period = periodOf(t.recurrence, day)
        t.state = "pending"; t.completedAt = null
        if (!t.keepAssignee) t.assigneeId = null
        return t
    }
    fun groupsOf(u: User): List<TodoGroup> {
        if (groups.values.none { it.kind == "personal" && it.ownerId == u.id }) {
            val p = TodoGroup(UUID.randomUUID().toString(), u.displayName, "personal", u.id, "Europe/Madrid", false, "infinite", LocalDate.now())
            p.members[u.id] = "owner"
            groups[p.id] = p
        }
        return groups.values.filter { u.id in it.members }.onEach(::roll)
    }
    fun groupJson(g: TodoGroup) = json("id" to g.id, "name" to g.name, "kind" to g.kind, "ownerId" to g.ownerId,
        "timezone" to g.timezone, "powerEnabled" to g.powerEnabled, "powerPeriod" to g.powerPeriod, "seasonNumber" to g.season,
        "seasonStartedOn" to g.seasonStart.toString(), "memberCount" to g.members.size,
        "pendingCount" to tasks.values.count { it.groupId == g.id && advance(it).state == "pending" }, "isBlocked" to false)
    fun membersJson(g: TodoGroup) = json("members" to g.members.map { (u, role) -> json("userId" to u, "displayName" to nameOf(u), "role" to role) })
    fun taskJson(t: TodoTask) = json("id" to t.id, "groupId" to t.groupId, "title" to t.title, "notes" to t.notes,
        "categoryId" to t.categoryId, "power" to t.power, "assigneeId" to t.assigneeId, "assigneeName" to nameOf(t.assigneeId),
        "state" to t.state, "recurrence" to t.recurrence, "keepAssignee" to t.keepAssignee, "dueOn" to t.dueOn,
        "periodStart" to t.period?.first?.toString(), "periodEnd" to t.period?.second?.toString(), "completedAt" to t.completedAt)
    fun stateOf(r: TodoRequest) = if (r.state == "pending" && now() > r.createdAt + REQUEST_SECONDS) "expired" else r.state
    fun requestJson(r: TodoRequest) = json("id" to r.id, "groupId" to r.groupId, "taskId" to r.taskId, "requesterId" to r.requesterId,
        "state" to stateOf(r), "createdAt" to iso(r.createdAt), "expiresAt" to iso(r.createdAt + REQUEST_SECONDS),
        "resolvedAt" to r.resolvedAt, "taskTitle" to tasks[r.taskId]?.title.orEmpty(), "groupName" to groups[r.groupId]?.name.orEmpty(),
        "requesterName" to nameOf(r.requesterId))

    /** The group of the path, for its members only. */
    fun Call.group(): TodoGroup = groups[path["id"]]?.takeIf { user.id in it.members }?.also(::roll) ?: missing("group")
    fun Call.owned(): TodoGroup = group().also { if (it.ownerId != user.id) forbidden("Only the group's owner can do that") }
    fun Call.task(): TodoTask = tasks[path["id"]]?.takeIf { user.id in groups[it.groupId]!!.members }?.let(::advance) ?: missing("task")
    fun Call.held(): TodoTask = task().also { if (it.assigneeId != user.id) forbidden("Only the task's holder can do that") }
    fun Call.editable(): TodoTask = task().also {
        if (it.assigneeId != null && it.assigneeId != user.id) forbidden("Someone else holds this task")
        if (it.state == "done") conflict("task_done", "The task is done")
    }
    fun Call.open(t: TodoTask) = t.also { if (it.state == "done") conflict("task_done", "The task is done") }
    fun Call.once(reply: () -> JsonObject): JsonObject =
        exchange.requestHeaders.getFirst("Idempotency-Key")?.let { replies.getOrPut(user.id + it, reply) } ?: reply()
    fun Call.request(): TodoRequest = requests[path["id"]]?.takeIf { user.id == it.holderId || user.id == it.requesterId }
        ?.also { if (it.holderId != user.id) forbidden("Only the task's holder answers a request") }
        ?.also { if (stateOf(it) != "pending") conflict("request_closed", "The request is no longer pending") } ?: missing("request")
    fun Call.groupFields(g: TodoGroup) {
        body.str("name")?.let { g.name = it.trim().ifEmpty { bad("name must not be blank") } }
        body.str("timezone")?.let { g.timezone = it.takeIf { runCatching { ZoneId.of(it) }.isSuccess } ?: bad("Unknown timezone") }
        (body["power_enabled"] as? JsonPrimitive)?.booleanOrNull?.let { g.powerEnabled = it }
        body.str("power_period")?.let { g.powerPeriod = it.takeIf { it in PERIODS } ?: bad("power_period must be one of $PERIODS") }
    }
    /** Title, notes, category, power and due date from a create or edit body. */
    fun Call.taskFields(t: TodoTask, g: TodoGroup) {
        body.str("title")?.let { t.title = it.trim().ifEmpty { bad("title must not be blank") } }
        if ("notes" in body) t.notes = body.str("notes")
        if ("category_id" in body) t.categoryId = body.str("category_id")?.also { c -> if (categories.none { it.str("id") == c }) bad("Unknown category") }
        if ("power" in body) t.power = (body["power"] as? JsonPrimitive)?.intOrNull?.takeIf { it in 1..5 && g.powerEnabled }
            ?: if (body["power"] is JsonNull) null else bad("power is 1 to 5, in groups with power on")
        if ("due_on" in body) t.dueOn = body.str("due_on")?.also { runCatching { LocalDate.parse(it) }.getOrElse { bad("due_on must be a date") } }
    }

    modules["todo"]!!.widget = { u, surface ->
        json("key" to "todo.pending", "type" to "value", "surface" to surface, "title" to "To-do", "icon" to "check",
            "module_key" to "todo", "data" to json("value" to groupsOf(u).sumOf { g ->
                tasks.values.count { it.groupId == g.id && advance(it).state == "pending" && it.assigneeId == u.id } }))
    }

    // ── Groups and members ──
    get("$base/groups") { json("groups" to groupsOf(user).map(::groupJson)) }
    post("$base/groups") {
        val g = TodoGroup(UUID.randomUUID().toString(), "", "group", user.id, "Europe/Madrid", false, "infinite", LocalDate.now())
        if (body.str("name").isNullOrBlank()) bad("name is required")
        groupFields(g)
        g.seasonStart = periodOf(g.powerPeriod, today(g))?.first ?: today(g)
        g.members[user.id] = "owner"
        groups[g.id] = g
        status = 201
        json("group" to groupJson(g))
    }
    patch("$base/groups/{id}") {
        val g = owned()
        val period = g.powerPeriod
        groupFields(g)
        if (g.powerPeriod != period) g.seasonStart = periodOf(g.powerPeriod, today(g))?.first ?: today(g)
        json("group" to groupJson(g))
    }
    delete("$base/groups/{id}") {
        val g = owned()
        if (g.kind == "personal") conflict("personal_group", "A personal group can't be deleted")
        groups.remove(g.id)
        tasks.values.removeIf { it.groupId == g.id }
        requests.values.removeIf { it.groupId == g.id }
        occurrences.removeIf { it.groupId == g.id }
        null
    }
    get("$base/groups/{id}/members") { membersJson(group()) }
    post("$base/groups/{id}/members") {
        val g = owned()
        if (g.kind == "personal") conflict("personal_group", "A personal group has one member")
        val u = users.firstOrNull { it.id == body.str("user_id") && it.state == "active" } ?: missing("user")
        if (u.id in g.members) conflict("already_member", "${u.displayName} is already a member")
        g.members[u.id] = "member"
        status = 201
        membersJson(g)
    }
    delete("$base/groups/{id}/members/{userId}") {
        val g = owned()
        val uid = path["userId"]!!.takeIf { it in g.members } ?: missing("member")
        if (uid == g.ownerId) conflict("owner_stays", "The owner can't be removed")
        g.members.remove(uid)
        tasks.values.filter { it.groupId == g.id && it.assigneeId == uid }.forEach { it.assigneeId = null }
        membersJson(g)
    }

    // ── Tasks ──
    get("$base/groups/{id}/tasks") {
        val g = group()
        val state = query["state"]?.also { if (it != "pending" && it != "done") bad("state must be pending or done") }
        val found = tasks.values.filter { it.groupId == g.id }.map(::advance)
            .filter { (state == null || it.state == state) && (query["assignee"] != "me" || it.assigneeId == user.id) }
        json("tasks" to found.take(int("limit", 50).coerceIn(1, 100)).map(::taskJson), "nextCursor" to null)
    }
    post("$base/groups/{id}/tasks") {
        val g = group()
        once {
            val t = TodoTask(UUID.randomUUID().toString(), g.id, "", today(g))
            if (body.str("title").isNullOrBlank()) bad("title is required")
            taskFields(t, g)
            t.recurrence = body.str("recurrence")?.takeIf { it in REPEATS } ?: if ("recurrence" in body) bad("recurrence must be one of $REPEATS") else "none"
            t.period = periodOf(t.recurrence, today(g))
            if (t.period != null) t.dueOn = null
            t.keepAssignee = (body["keep_assignee"] as? JsonPrimitive)?.booleanOrNull ?: false
            t.assigneeId = body.str("assignee_id")?.also { if (it !in g.members) bad("The assignee is not a member of the group") }
            tasks[t.id] = t
            status = 201
            json("task" to taskJson(t))
        }
    }
    get("$base/tasks/{id}") {
        val t = task()
        json("task" to taskJson(t), "occurrences" to occurrences.filter { it.taskId == t.id }.reversed().map {
            json("id" to it.id, "periodStart" to it.start.toString(), "periodEnd" to it.end.toString(), "outcome" to it.outcome,
                "completedAt" to it.at, "completedByName" to nameOf(it.userId))
        })
    }
    patch("$base/tasks/{id}") {
        val t = editable()
        taskFields(t, groups[t.groupId]!!)
        if (t.period != null) t.dueOn = null
        json("task" to taskJson(t))
    }
    delete("$base/tasks/{id}") {
        val t = editable()
        tasks.remove(t.id)
        requests.values.removeIf { it.taskId == t.id }
        null
    }
    post("$base/tasks/{id}/claim") {
        val t = open(task())
        if (t.assigneeId != null) conflict("task_held", if (t.assigneeId == user.id) "You hold this task" else "${nameOf(t.assigneeId)} holds this task")
        t.assigneeId = user.id
        json("task" to taskJson(t))
    }
    post("$base/tasks/{id}/release") {
        val t = open(held())
        t.assigneeId = null
        json("task" to taskJson(t))
    }
    post("$base/tasks/{id}/complete") {
        once {
            val t = open(held())
            val g = groups[t.groupId]!!
            t.state = "done"
            t.completedAt = iso(now())
            val (start, end) = t.period ?: (t.createdOn to today(g))
            occurrences += TodoOccurrence(UUID.randomUUID().toString(), t.id, g.id, g.season, start, end, "done", t.completedAt,
                user.id, if (g.powerEnabled) t.power ?: 0 else 0)
            json("task" to taskJson(t))
        }
    }
    post("$base/tasks/{id}/reopen") {
        val t = held()
        if (t.state != "done") conflict("task_not_done", "The task is not done")
        occurrences.lastOrNull { it.taskId == t.id && it.outcome == "done" }?.let(occurrences::remove)
        t.state = "pending"
        t.completedAt = null
        json("task" to taskJson(t))
    }

    // ── Requests for held tasks ──
    post("$base/tasks/{id}/requests") {
        val t = open(task())
        once {
            val holder = t.assigneeId ?: conflict("task_free", "The task is free: take it")
            if (holder == user.id) conflict("task_yours", "You already hold this task")
            if (requests.values.any { it.taskId == t.id && it.requesterId == user.id && stateOf(it) == "pending" })
                conflict("request_pending", "You already asked for this task")
            val r = TodoRequest(UUID.randomUUID().toString(), t.id, t.groupId, user.id, holder, now())
            requests[r.id] = r
            status = 201
            json("request" to requestJson(r))
        }
    }
    get("$base/requests") {
        val mine: (TodoRequest) -> Boolean = when (query["direction"]) {
            "incoming" -> { r -> r.holderId == user.id }
            "outgoing" -> { r -> r.requesterId == user.id }
            else -> bad("direction must be incoming or outgoing")
        }
        json("requests" to requests.values.filter(mine).reversed().map(::requestJson))
    }
    post("$base/requests/{id}/accept") {
        val r = request()
        val t = tasks[r.taskId]!!.let(::advance)
        if (t.assigneeId != user.id || t.state == "done") conflict("task_changed", "The task is no longer yours to hand over")
        t.assigneeId = r.requesterId
        r.state = "accepted"
        r.resolvedAt = iso(now())
        json("request" to requestJson(r))
    }
    post("$base/requests/{id}/deny") {
        val r = request()
        r.state = "denied"
        r.resolvedAt = iso(now())
        json("request" to requestJson(r))
    }

    // ── Power board and seasons ──
    fun Call.powered(g: TodoGroup) = g.also { if (!it.powerEnabled) conflict("power_off", "Power is off in this group") }
    fun board(g: TodoGroup) = json("board" to json("seasonNumber" to g.season, "period" to g.powerPeriod,
        "startedOn" to g.seasonStart.toString(), "rows" to rows(g)))
    get("$base/groups/{id}/power") { board(powered(group())) }
    post("$base/groups/{id}/season/close") {
        val g = powered(owned())
        if (g.powerPeriod != "infinite") conflict("season_periodic", "A ${g.powerPeriod} season closes by itself")
        closeSeason(g, today(g), today(g))
        board(g)
    }
    get("$base/groups/{id}/seasons") {
        val g = group()
        json("seasons" to g.closed + json("number" to g.season, "period" to g.powerPeriod, "startedOn" to g.seasonStart.toString(),
            "closedOn" to null, "rows" to rows(g)))
    }
    get("$base/groups/{id}/seasons/{n}") {
        val g = group()
        json("season" to (g.closed.firstOrNull { it["number"].toString() == path["n"] } ?: missing("season")))
    }
    get("$base/categories") { user; json("categories" to categories) }
}
