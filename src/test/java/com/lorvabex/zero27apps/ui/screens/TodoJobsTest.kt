package com.lorvabex.zero27apps.ui.screens

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.lorvabex.zero27apps.AppTest
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.RefreshResult
import com.lorvabex.zero27apps.data.TodoCreateTaskBody
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config
import stubs.str

/**
 * The to-do jobs through MainActivity → Modules → To-do (TodoScreen as AppRoot opens it), against the stand-in.
 * A 320dp-wide screen: wider, Robolectric re-measures an AlertDialog's window on every frame once it holds a text field,
 * and Compose never gets idle.
 */
@Config(qualifiers = "w320dp-h800dp")
class TodoJobsTest : AppTest() {

    /**
     * Throws NoSuchElementException when no seeded user has that email.
     */
    private fun user(email: String) = server.users.first { it.email == email }
    /** The app's own client signed in as a seeded user, to set up what other people did. */
    private fun apiAs(email: String): ApiClient {
        // The session is created while holding the server's monitor, so it cannot interleave with
        // other code that locks the server.
        val token = synchronized(server) { server.sessionJson(server.newSession(user(email))).str("access_token") }
        // The token stays fixed for the client's life, and the refresh callback always answers
        // RefreshResult.Network.
        return ApiClient(server.url, OkHttp.create(), { token }, { RefreshResult.Network })
    }
    private fun openTodo() {
        // The Modules text is matched together with a click action, so only a clickable node
        // carrying that text is pressed.
        rule.onNode(hasText(strings.modules) and hasClickAction()).performClick()
        waitFor("To-do")
        click("To-do")
        waitFor(strings.todoPersonal) // the groups have loaded
    }
    /**
     * Limiting the match to nodes inside a dialog separates the dialog's Save, Close or Delete
     * from buttons with the same text behind it.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    private fun shows(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Create a group and a task, take/release/take, complete: the done filter shows it; its history; undo. Blank titles are refused. */
    @Test fun groupTaskCompleteAndDoneFilter() {
        signIn()
        openTodo()
        click(strings.todoNewGroup)
        rule.onNodeWithText(strings.todoGroupName).performTextInput("Casa")
        click("⚡")
        click(strings.save)
        // A freshly created group shows a pending count of 0.
        waitFor("${strings.todoPending} 0")
        click(strings.todoNewTask)
        val save = rule.onNode(hasText(strings.save) and hasClickAction())
        // Save stays disabled for an empty title and, two lines below, for a title made only of
        // spaces.
        save.assertIsNotEnabled()
        rule.onNodeWithText(strings.todoTitle).performTextInput("   ")
        save.assertIsNotEnabled()
        // The field is cleared first because performTextInput would append to the spaces.
        rule.onNodeWithText(strings.todoTitle).performTextClearance()
        rule.onNodeWithText(strings.todoTitle).performTextInput("Fregar")
        // Picks a power of 3, which the task's dialog later shows as "⚡ 3".
        click("3 ⚡")
        save.assertIsEnabled().performClick()
        // The task goes free → taken (mine) → released (free) → taken again, with each state
        // waited for before the next click.
        waitFor(strings.todoTake)
        click(strings.todoTake)
        waitFor(strings.todoMine)
        click(strings.todoReleaseIt)
        waitFor(strings.todoFree)
        click(strings.todoTake)
        waitFor(strings.todoComplete)
        click(strings.todoComplete)
        // After completion the Done count reads 1 and the pending list shows its empty text.
        waitFor("${strings.todoDone} 1")
        waitFor(strings.todoEmpty)
        click("${strings.todoDone} 1")
        waitFor("Fregar")
        click("Fregar")
        // The history entry names the person who completed it.
        waitFor("${strings.todoPeriodDone} · Ana García")
        inDialog("⚡ 3").assertExists()
        // Reopening returns the task to pending while its dialog stays open.
        inDialog(strings.todoReopen).performClick()
        waitFor("${strings.todoPending} 1")
        // The dialog offers Complete again only once the reopen has landed, so this waits up to 20
        // seconds.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(strings.todoComplete) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        inDialog(strings.close).performClick()
        click("${strings.todoPending} 1")
        waitFor(strings.todoComplete)
    }

    /** Start actions open a group and the task form; task edit and delete; members add/remove; group edit (weekly: no manual close) and delete. */
    @Test fun startActionsTaskEditMembersAndGroupSettings() {
        // The group is created through the API before sign-in, and its id is passed to the start
        // action that opens it.
        val piso = runBlocking { apiAs("ana@example.com").todoCreateGroup("Piso") }
        signIn()
        start("todo_group", piso.id)
        waitFor("${strings.todoPending} 0")
        start("todo_new_task")
        rule.onNodeWithText(strings.todoTitle).performTextInput("Lavar")
        click(strings.save)
        waitFor(strings.todoTake) // the form has closed and the list shows the task
        click("Lavar")
        // A task that was just created has no history yet.
        waitFor(strings.todoHistoryEmpty)
        inDialog(strings.edit).performClick()
        rule.onNodeWithText(strings.todoTitle).performTextClearance()
        rule.onNodeWithText(strings.todoTitle).performTextInput("Lavar ropa")
        rule.onNodeWithText(strings.todoNotes).performTextInput("Solo color")
        inDialog(strings.save).performClick()
        waitFor("Solo color")
        // The first Delete asks for confirmation; the second one, in the confirmation dialog,
        // deletes the task.
        inDialog(strings.todoDelete).performClick()
        waitFor(strings.todoDeleteTaskConfirm)
        inDialog(strings.todoDelete).performClick()
        waitFor(strings.todoEmpty)

        click("⚙")
        click(strings.todoAddMember)
        // Ben Ortiz appears as a candidate; picking him adds him, and Remove then takes him out
        // again.
        waitFor("Ben Ortiz")
        click("Ben Ortiz")
        waitFor(strings.todoRemove)
        click(strings.todoRemove)
        waitGone("Ben Ortiz")
        click(strings.edit)
        rule.onNodeWithText(strings.todoGroupName).performTextClearance()
        rule.onNodeWithText(strings.todoGroupName).performTextInput("Piso 2")
        click("⚡")
        click(strings.todoWeekly)
        click(strings.save)
        // The group form's name field disappearing means the form has closed.
        waitGone(strings.todoGroupName)
        waitFor("Piso 2")
        inDialog(strings.close).performClick()
        click("⚡ ${strings.todoSeason}")
        // The season header shows the season number and the weekly mode just chosen.
        waitFor("${strings.todoSeason} 1 · weekly")
        assertFalse(shows(strings.todoCloseSeason))
        // "‹" is the app's own back arrow, not the system back.
        click("‹")
        click("⚙")
        click(strings.todoDelete)
        waitFor(strings.todoDeleteGroupConfirm)
        click(strings.todoDelete)
        // Deleting the group returns to the group list, where the personal entry is shown.
        waitFor(strings.todoPersonal)
        waitGone("Piso 2")
    }

    /** A member who neither owns the group nor holds the task: ask for it (once), no edit/delete/close/member controls, admin hint. */
    @Test fun heldTaskRulesForAMember() {
        val ana = apiAs("ana@example.com")
        runBlocking {
            // The last argument is the season mode, shown later as "infinite".
            val casa = ana.todoCreateGroup("Casa", true, "infinite")
            ana.todoAddMember(casa.id, user("ben@example.com").id)
            // Ana holds the task from the start, so Ben sees it as held by someone else.
            ana.todoCreateTask(casa.id, TodoCreateTaskBody("Fregar", assigneeId = user("ana@example.com").id))
            // Ben owns Trastero, where he is the owner but not an administrator, which is used at
            // the end for the add-member hint.
            apiAs("ben@example.com").todoCreateGroup("Trastero")
        }
        signIn("ben@example.com", "ben-password", "Ben Ortiz")
        openTodo()
        click("Casa")
        waitFor(strings.todoHeldBy.replace("{name}", "Ana García"))
        click("Fregar")
        waitFor(strings.todoHistory)
        assertFalse(shows(strings.edit) || shows(strings.todoDelete))
        inDialog(strings.todoAskForIt).performClick()
        inDialog(strings.close).performClick()
        click(strings.todoRequests)
        click(strings.todoOutgoing)
        // Ben's outgoing list shows the request with the task title in «».
        waitFor("«Fregar»")
        click("‹")
        click("Casa")
        click(strings.todoAskForIt)
        // A second ask for the same task is refused with a message instead of creating a
        // duplicate.
        waitFor("You already asked for this task")
        click(strings.close)
        click("⚙")
        waitFor(strings.todoMembers)
        // A non-owner can see the member list but has no add, delete or edit controls.
        assertFalse(shows(strings.todoAddMember) || shows(strings.todoDelete) || shows(strings.edit))
        inDialog(strings.close).performClick()
        click("⚡ ${strings.todoSeason}")
        waitFor("Ana García")
        assertFalse(shows(strings.todoCloseSeason))
        click("‹")
        click("‹")
        click("Trastero")
        click("⚙")
        // The add-member hint shows before the add button is pressed.
        waitFor(strings.todoAddMemberAdminHint)
        click(strings.todoAddMember)
        // The instance's user list is for administrators: its 403 leaves the hint, no candidates and no error.
        rule.onAllNodes(hasText(strings.todoAddMemberAdminHint)).assertCountEquals(2)
        // waitUntil throws on timeout, so the test passes only when, within 2 seconds, neither a
        // candidate ("＋") nor the error text appears.
        assertFalse(runCatching { rule.waitUntil(2_000) { shows("＋") || shows("Only an administrator can list users") } }.isSuccess)
    }

    /** The requests inbox (accept, deny), the power board, closing a season, an archived season, and back navigation. */
    @Test fun requestsPowerSeasonsAndBack() {
        val ana = apiAs("ana@example.com")
        val ben = apiAs("ben@example.com")
        val anaId = user("ana@example.com").id
        runBlocking {
            val casa = ana.todoCreateGroup("Casa", true, "infinite")
            ana.todoAddMember(casa.id, user("ben@example.com").id)
            val fregar = ana.todoCreateTask(casa.id, TodoCreateTaskBody("Fregar", assigneeId = anaId))
            val barrer = ana.todoCreateTask(casa.id, TodoCreateTaskBody("Barrer", assigneeId = anaId))
            // Ana completes a task of power 3, which gives her the only points of the season,
            // shown later as "3 ⚡ · 1".
            ana.todoComplete(ana.todoCreateTask(casa.id, TodoCreateTaskBody("Cocinar", power = 3, assigneeId = anaId)).id)
            // Ben's two requests fill Ana's incoming list, whose count reads 2.
            ben.todoRequest(fregar.id)
            ben.todoRequest(barrer.id)
        }
        signIn()
        openTodo()
        click(strings.todoRequests)
        waitFor("${strings.todoIncoming} 2")
        // Accepts the first request; Deny then answers the other one.
        rule.onAllNodes(hasText(strings.todoAccept)).onFirst().performClick()
        waitFor("✓ ${strings.todoRequestAccepted}")
        click(strings.todoDeny)
        waitFor("✕ ${strings.todoRequestDenied}")
        // No Accept is left because both requests have been answered.
        rule.onAllNodes(hasText(strings.todoAccept)).assertCountEquals(0)
        back()
        click("Casa")
        // The accepted request moved its task to Ben.
        waitFor(strings.todoHeldBy.replace("{name}", "Ben Ortiz"))
        click("⚡ ${strings.todoSeason}")
        waitFor("3 ⚡ · 1 ${strings.todoTasksDoneOne}")
        click(strings.todoCloseSeason)
        // Closing starts season 2 in the same mode and keeps season 1 listed below.
        waitFor("${strings.todoSeason} 2 · infinite")
        waitFor("${strings.todoSeason} 1")
        click("${strings.todoSeason} 1")
        // The archived season names Ana as winner, since she holds the only points.
        waitFor(strings.todoWinner.replace("{name}", "Ana García"))
        // Each system back goes up one screen: season detail, season board, group, and finally the
        // group list.
        back()
        waitFor(strings.todoCloseSeason)
        back()
        waitFor(strings.todoNewTask)
        back()
        waitFor(strings.todoNewGroup)
        // The app's arrow leaves To-do for Modules, where the to-do group list is no longer shown.
        click("‹")
        waitFor("To-do")
        assertFalse(shows(strings.todoNewGroup))
    }
}
