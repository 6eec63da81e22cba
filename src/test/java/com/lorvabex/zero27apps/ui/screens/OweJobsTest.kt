package com.lorvabex.zero27apps.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.lorvabex.zero27apps.AppTest
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.OweAddMemberBody
import com.lorvabex.zero27apps.data.OweCreateMovementBody
import com.lorvabex.zero27apps.data.OweParticipantBody
import com.lorvabex.zero27apps.data.RefreshResult
import com.lorvabex.zero27apps.ui.privacy.formatMoney
import com.lorvabex.zero27apps.widget.OweWidgetWorker
import com.lorvabex.zero27apps.widget.WidgetCurrency
import com.lorvabex.zero27apps.widget.WidgetSnapshot
import com.lorvabex.zero27apps.widget.WidgetSnapshotStore
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.str
import java.time.LocalDate

/** The owe-no jobs through MainActivity (OweScreen as AppRoot opens it) and the widget worker, against the stand-in. */
@Config(qualifiers = "w411dp-h1600dp") // tall enough for the expense sheet to open whole
class OweJobsTest : AppTest() {

    private val today = LocalDate.now().toString()
    private fun money(minor: Long) = formatMoney(minor, "EUR", "en")
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    private val save get() = hasText(strings.save) and hasClickAction()

    /** The app's own client signed in as Ana, to set up groups. */
    private val ana: ApiClient by lazy {
        val user = server.users.first { it.email == "ana@example.com" }
        val token = synchronized(server) { server.sessionJson(server.newSession(user)).str("access_token") }
        ApiClient(server.url, OkHttp.create(), { token }, { RefreshResult.Network })
    }

    /** A group of Ana's in [currency] with Carla (no account) and one expense of [amount] shared by both, paid by Ana or Carla. */
    private fun seedGroup(name: String, amount: Long = 3000, anaPays: Boolean = true, currency: String = "EUR"): String = runBlocking {
        val g = ana.oweCreateGroup(name, currency)
        val carla = ana.oweAddMember(g.id, OweAddMemberBody("Carla"))
        val me = ana.oweGroup(g.id).members.first { it.id != carla.id }
        val payer = if (anaPays) me.id else carla.id
        ana.oweCreateMovement(g.id, OweCreateMovementBody("expense", "Cena", amount, today, payer,
            participants = listOf(OweParticipantBody(me.id), OweParticipantBody(carla.id))))
        g.id
    }

    /** Open owe-no, create a group, add a person, an expense shared by both; balances and the transfer; settle up; the summary. */
    @Test fun groupExpenseBalancesSettleAndSummary() {
        signIn()
        rule.onNode(hasText(strings.modules) and hasClickAction()).performClick()
        waitFor("OweNo")
        click("OweNo")
        waitFor(strings.noGroups)
        click(strings.newGroup)
        type(strings.groupName, "Piso")
        click(strings.create)
        waitFor(strings.peopleCountOne.replace("{count}", "1").replace("{currency}", "EUR"))
        click("Piso")
        waitFor(strings.activityEmpty)

        click(strings.tabMembers)
        waitFor(strings.aloneInGroup)
        click(strings.addPerson)
        type(strings.nameLabel, "Carla")
        click(strings.invite)
        waitFor(strings.memberNoAccount)

        click(strings.tabActivity)
        click(strings.addExpense)
        type(strings.description, "Cena")
        type(strings.amount, "30")
        waitEnabled(save).performClick() // Save is off while the group is still loading
        waitFor("$today · ${strings.youPaid}")
        waitFor("Cena")
        waitFor(money(3000))

        click(strings.tabBalances)
        waitFor("+" + money(1500))
        waitFor("−" + money(1500))
        waitFor("Carla → ${strings.you}")
        click(strings.settle)
        waitFor(strings.settleWith.replace("{name}", strings.you))
        click(strings.confirm)
        waitFor(strings.settleEmpty)
        assertEquals(2, texts().count { it == "+" + money(0) })

        click(strings.summary)
        waitFor(strings.thisMonth.uppercase())
        waitFor(money(3000))
        waitFor(strings.settledUp)
    }

    /** Import a small CSV with one unresolved name, created as a person without an account: the result, then the movements. */
    @Test fun importCsvWithAnUnresolvedName() {
        val viaje = runBlocking { ana.oweCreateGroup("Viaje", "EUR").id }
        val uri = Uri.parse("content://owe.test/viaje.csv")
        shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver).registerInputStream(uri,
            """
            date,description,category,amount,currency,paid_by,split
            2025-03-02,Dinner,Food,30.00,EUR,Ana García,Ana García;Dani
            2025-03-03,Taxi,,12.00,EUR,Dani,Ana García;Dani
            """.trimIndent().byteInputStream())
        signIn()
        start("owe_group", viaje)
        waitFor(strings.activityEmpty)
        click(strings.importTitle)
        click(strings.chooseCsv)
        rule.runOnUiThread {
            val picker = shadowOf(rule.activity).peekNextStartedActivityForResult()
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        waitFor("${strings.movements}: 2")
        click(strings.assign)
        click(strings.createFictitious)
        waitFor("✓")
        click(strings.confirmImport)
        waitFor("${strings.created}: 2")
        waitFor("${strings.categoriesLabel}: 1")
        click(strings.done)
        waitFor("Dinner")
        waitFor("2025-03-03 · ${strings.paidByPerson.replace("{name}", "Dani")}")
    }

    /** The widget worker's snapshot holds the stand-in's balances, each group in its currency; a revoked session gives the signed-out snapshot. */
    @Test fun widgetWorkerSnapshotMatchesBalances() {
        val groups = listOf(seedGroup("Casa", 3000, anaPays = true), seedGroup("Viaje", 1000, anaPays = false))
        signIn()
        val context = ApplicationProvider.getApplicationContext<Context>()
        fun work() = runBlocking { TestListenableWorkerBuilder<OweWidgetWorker>(context).build().doWork() }
        val own = runBlocking { groups.map { id -> ana.oweBalances(id).first { it.displayName == "Ana García" }.amountMinor } }
        assertEquals(listOf(1500L, -500L), own)

        assertEquals(ListenableWorker.Result.success(), work())
        val snapshot = WidgetSnapshotStore(context).read()
        assertTrue(snapshot.signedIn)
        assertEquals(listOf(WidgetCurrency("EUR", own.sum(), own.filter { it > 0 }.sum(), -own.filter { it < 0 }.sum())), snapshot.totals)
        assertEquals(own.sum(), snapshot.netMinor)
        assertEquals(own.sorted(), snapshot.groups.map { it.amountMinor }.sorted())
        assertEquals("Cena", snapshot.lastDescription)
        // A group in another currency keeps its own currency on its row.
        seedGroup("Tokio", 1000, anaPays = false, currency = "JPY")
        assertEquals(ListenableWorker.Result.success(), work())
        assertEquals(listOf("Casa" to "EUR", "Tokio" to "JPY", "Viaje" to "EUR"), WidgetSnapshotStore(context).read().groups.map { it.name to it.currency }.sortedBy { it.first })

        synchronized(server) { server.sessions.values.filter { it.user.email == "ana@example.com" }.forEach { server.revoke(it.id) } }
        assertEquals(ListenableWorker.Result.success(), work())
        assertEquals(WidgetSnapshot(), WidgetSnapshotStore(context).read())
    }

    /** owe_group opens that group; leaving it with a balance is refused with its text; owe_expense opens the form in the group picked next. */
    @Test fun startActionsAndARefusedLeave() {
        val piso = seedGroup("Piso")
        signIn()
        start("owe_group", piso)
        waitFor("Cena")
        click(strings.leaveGroup)
        inDialog(strings.leaveGroup).performClick()
        waitFor(strings.errorBalance)

        back()
        waitFor(strings.newGroup)
        start("owe_expense")
        click("Piso")
        waitFor(strings.participantsTitle.uppercase())
        type(strings.description, "Pan")
        rule.onNode(save).assertIsNotEnabled()
        type(strings.amount, "2,5")
        waitEnabled(save).performClick()
        waitFor("Pan")
        waitFor(money(250))
    }

    /** owe_group while To-do is open opens that owe-no group; system back on owe-no's list returns to the shell. */
    @Test fun startActionWhileToDoIsOpenAndBackToTheShell() {
        val viaje = seedGroup("Viaje Lisboa")
        signIn()
        rule.onNode(hasText(strings.modules) and hasClickAction()).performClick()
        click("To-do")
        waitFor(strings.todoPersonal)
        start("owe_group", viaje)
        waitFor("Cena")
        back()
        waitFor(strings.newGroup)
        back()
        waitFor(strings.settings)
        assertFalse(rule.activity.isFinishing)
    }
}
