package com.lorvabex.zero27apps

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.lorvabex.zero27apps.ui.AppState
import com.lorvabex.zero27apps.ui.AppViewModel
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.json
import stubs.str

/** Push: Firebase's calls into PushMessagingService are the host's part, made here by the test. */
class PushTest : AppTest() {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Looked up on every use, so it is always the instance tied to the current activity.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    /**
     * Being a getter, each use sets up a fresh service instance.
     */
    private val service get() = Robolectric.setupService(PushMessagingService::class.java)

    /** Waits for [done], running what is posted to the main thread meanwhile (broadcasts, callbacks). */
    private fun await(done: () -> Boolean) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /** Signs in (configure starts Firebase, whose token service can't be reached), then Firebase hands over a token. */
    private fun registered(): String {
        signIn()
        // Waits for the push status to settle past null and "registering". It can't end as "ok"
        // here, because Firebase's token service is out of reach.
        await { vm.pushStatus.value !in listOf(null, "registering") }
        assertNotEquals("ok", vm.pushStatus.value)
        service.onNewToken("token-1")
        await { FcmRegistrar(context).deviceId() != null }
        return FcmRegistrar(context).deviceId()!!
    }

    private fun receive(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("stub@fcm.googleapis.com").setData(mapOf(*data)).build())

    /** A call to the stand-in as [email], in a session of its own. */
    private fun call(email: String, method: String, path: String, body: JsonObject? = null): JsonObject {
        // Each call opens a new session for the first user with that email, and first() throws if
        // no user matches.
        val token = synchronized(server) { server.sessionJson(server.newSession(server.users.first { it.email == email })).str("access_token") }
        val c = URL(server.url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer $token")
        // A body is written only when given, which is why doOutput is set only then. GET calls
        // pass none.
        if (body != null) c.apply { doOutput = true }.outputStream.use { it.write(body.toString().toByteArray()) }
        // An error status makes inputStream throw, so a failed call fails the test.
        return Json.parseToJsonElement(c.inputStream.bufferedReader().readText()).jsonObject
    }
    /**
     * Reads the id of a nested object, e.g. {"group":{"id":…}} with key "group".
     */
    private fun JsonObject.id(key: String) = this[key]!!.jsonObject.str("id")!!

    @Test fun newTokenRegistersThisDevice() {
        val id = registered()
        val device = server.devices.single()
        assertEquals(listOf(id, "token-1", "android"), listOf(device.id, device.pushToken, device.platform))
    }

    @Test fun messageShowsPushTextAndOpensItsGroup() {
        val group = UUID.randomUUID().toString()
        // The text is built from actor, description and group, and target becomes the group that a
        // tap opens.
        receive("key" to "push.todo_task_completed", "module" to "todo", "actor" to "Ben", "description" to "Dishes",
            "group" to "Home", "target" to group)
        val n = notifications.allNotifications.single()
        assertEquals("027apps.events", n.channelId)
        assertEquals(listOf("NotNow", "Ben finished «Dishes» · Home"),
            listOf(n.extras.getString(Notification.EXTRA_TITLE), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()))
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(listOf(MainActivity::class.java.name, "todo_group", group),
            listOf(tap.component?.className, tap.getStringExtra("start"), tap.getStringExtra("group")))
    }

    @Test fun requestIsAcceptedFromItsNotification() {
        signIn() // Ana, who holds the task Ben asks for
        // The first two seeded users. Ana, the signed-in user, owns the group and holds the task.
        val (ana, ben) = server.users.take(2)
        val group = call(ana.email, "POST", "/api/v1/todo/groups", json("name" to "Home")).id("group")
        call(ana.email, "POST", "/api/v1/todo/groups/$group/members", json("user_id" to ben.id))
        val task = call(ana.email, "POST", "/api/v1/todo/groups/$group/tasks", json("title" to "Dishes", "assignee_id" to ana.id)).id("task")
        // Ben's request id travels in the push, so the Accept action knows what to accept.
        val request = call(ben.email, "POST", "/api/v1/todo/tasks/$task/requests", json()).id("request")

        receive("key" to "push.todo_request_created", "module" to "todo", "actor" to "Ben", "description" to "Dishes", "request_id" to request)
        val n = notifications.allNotifications.single()
        assertEquals(listOf(strings.todoAccept, strings.todoDeny), n.actions.map { it.title.toString() })
        // The accept runs through main-thread work, so await idles the looper until the toast
        // appears.
        n.actions[0].actionIntent.send()
        await { ShadowToast.shownToastCount() > 0 } // the toast follows the notification's cancel
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals(strings.todoRequestAccepted, ShadowToast.getTextOfLatestToast())
        val asked = call(ben.email, "GET", "/api/v1/todo/requests?direction=outgoing")["requests"]!!.jsonArray.single().jsonObject
        assertEquals("accepted", asked.str("state"))
    }

    @Test fun signOutRevokesThisDevice() {
        registered()
        // Kept so the session can be checked as revoked, not deleted, after sign-out.
        val session = server.devices.single().sessionId
        vm.signOut()
        await { vm.state.value is AppState.NeedsLogin }
        assertTrue(server.devices.isEmpty() && server.sessions[session]!!.revoked)
        assertNull(FcmRegistrar(context).deviceId())
    }
}
