/*
 * Checks the pure helpers behind the owe screens without UI or a real server. oweErrorText turns a
 * failure into a text from the English AppStrings, amountMinorOf parses a typed amount into minor
 * units and formatMoney renders them. settlementParticipants and chooseImportMapping build request
 * data. One test drives OweStore through a Ktor MockEngine that can hold back a ledger page, to
 * show that a page fetched for a closed group never reaches the next group's list.
 */
package com.lorvabex.zero27apps.ui.screens

import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.ApiException
import com.lorvabex.zero27apps.data.OweImportNewMember
import com.lorvabex.zero27apps.data.OweMappingOptionDto
import com.lorvabex.zero27apps.data.OweParticipantBody
import com.lorvabex.zero27apps.data.RefreshResult
import com.lorvabex.zero27apps.ui.i18n.AppStrings
import com.lorvabex.zero27apps.ui.privacy.formatMoney
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException

/** The rules the owe-no jobs rest on: error texts, amounts in the form and on screen, the ledger's next page, settlements, import mapping. */
class OweRulesTest {
    /**
     * Every expected text is read from these strings rather than written out, so the tests keep
     * passing when the wording changes.
     */
    private val s = AppStrings.forLanguage("en")

    @Test fun errorCodesMapToTheirTexts() {
        mapOf(
            "member_has_balance" to s.errorBalance, "last_member" to s.errorLastMember, "member_blocked" to s.errorBlocked,
            "import_duplicates" to s.errorDuplicates, "import_unmapped" to s.errorUnmapped, "import_too_large" to s.importTooBig,
        ).forEach { (code, text) -> assertEquals(code, text, oweErrorText(ApiException(code, 409), s)) }
        // details.code wins over the envelope's code; unknown codes and other failures get the generic text.
        assertEquals(s.errorBalance, oweErrorText(ApiException("conflict", 409, detailsCode = "member_has_balance"), s))
        // An envelope code without a known details code falls back to actionFailed.
        assertEquals(s.actionFailed, oweErrorText(ApiException("conflict", 409), s))
        // A failure that is not an ApiException gets the same generic text.
        assertEquals(s.actionFailed, oweErrorText(IllegalStateException("x"), s))
        // A network failure wrapping an IOException has its own text, distinct from actionFailed.
        assertEquals(s.failureNetwork, oweErrorText(ApiException.networkFailure(IOException("down")), s))
    }

    @Test fun formAmountIsPositiveAndInCents() {
        // Blank, zero, negative and non-numeric inputs all give null, never 0 or a negative
        // amount.
        assertNull(amountMinorOf(""))
        assertNull(amountMinorOf("  "))
        assertNull(amountMinorOf("0"))
        assertNull(amountMinorOf("-3"))
        // Three decimals are finer than a cent, so the amount is refused rather than rounded.
        assertNull(amountMinorOf("1.005"))
        assertNull(amountMinorOf("12a"))
        // Surrounding spaces are trimmed and a comma is read as the decimal point: " 12,5 " is
        // 12.5 units, 1250 cents.
        assertEquals(1250L, amountMinorOf(" 12,5 "))
        assertEquals(1250L, amountMinorOf("12.50"))
    }

    @Test fun amountsFollowTheCurrencyMinorUnit() {
        assertEquals("€12.50", formatMoney(1250, "EUR", "en-US"))
        assertTrue(formatMoney(1250, "JPY", "en-US").startsWith("¥1,250")) // the JVM keeps the locale's two decimals
        // With zero decimals the minor unit is the whole unit, so "1250" stays 1250 and any
        // fraction, as on the next line, is refused.
        assertEquals(1250L, amountMinorOf("1250", 0))
        assertNull(amountMinorOf("12.5", 0))
    }

    /** A ledger page that arrives after its group was closed and another opened stays out of the new group's ledger. */
    @Test fun aLatePageStaysOutOfTheNextGroup() = runBlocking {
        // The mock completes asked when a later page (offset > 0) is requested. That page's answer
        // then waits on gate until the test opens it, after the switch to group b.
        val asked = CompletableDeferred<Unit>()
        val gate = CompletableDeferred<Unit>()
        val engine = MockEngine { request ->
            val id = request.url.segments[4]
            val body = when (request.url.segments.getOrNull(5)) {
                null -> """{"group":{"id":"$id","name":"$id","currency":"EUR"}}"""
                "movements" -> {
                    // A page holds 50 movements named "<group>-<index>" from the offset on, so any
                    // entry of a's late page would show up as "a-50" or above.
                    val offset = request.url.parameters["offset"]!!.toInt()
                    if (offset > 0) { asked.complete(Unit); gate.await() }
                    """{"movements":[${(offset until offset + 50).joinToString(",") { """{"id":"$id-$it"}""" }}]}"""
                }
                "summary" -> """{"summary":{}}"""
                "balances" -> """{"balances":[]}"""
                else -> return@MockEngine respondError(HttpStatusCode.NotFound)
            }
            respond(body, headers = headersOf(HttpHeaders.ContentType, "application/json"))
        }
        val jobs = SupervisorJob()
        // The store launches its work under jobs, a SupervisorJob, so the test can wait on exactly
        // what the store started. The token is fixed at "t".
        val store = OweStore(ApiClient("https://owe.test", engine, { "t" }, { RefreshResult.Network }), null, s, CoroutineScope(coroutineContext + jobs))
        store.open("a")
        // Waits for all of group a's initial loads before asking for another page.
        jobs.children.toList().joinAll()
        store.loadMoreMovements()
        // Returns once the mock is blocked inside the second-page request.
        asked.await()
        // Only the held page load is running now. Subtracting this set later isolates the jobs
        // that open("b") starts.
        val pending = jobs.children.toList()
        store.close()
        store.open("b")
        (jobs.children.toList() - pending.toSet()).joinAll()
        // The late page is released only after b's own loads have finished.
        gate.complete(Unit)
        pending.joinAll()
        // Only b's first page is listed: no "a-…" movement entered the new group's ledger.
        assertEquals((0 until 50).map { "b-$it" }, store.movements.map { it.id })
    }

    @Test fun settlementGivesTheWholeAmountToTheReceiver() {
        // A settlement to m2 of 800 yields a single participant, the receiver, with the full 800.
        assertEquals(listOf(OweParticipantBody("m2", 800)), settlementParticipants("m2", 800))
    }

    @Test fun importNameMapsToOneMemberOrOneNewMember() {
        val member = OweMappingOptionDto("m1", "Ana", "member")
        val account = OweMappingOptionDto("u1", "Ana M", "account")
        // Choosing an existing member maps "Ana" to m1 and drops the new member queued under the
        // same name.
        val (m1, p1) = chooseImportMapping("Ana", member, emptyMap(), mapOf("Ana" to OweImportNewMember("Ana", "Ana", null)))
        assertEquals(mapOf("Ana" to "m1") to emptyMap<String, OweImportNewMember>(), m1 to p1)
        // Choosing an account removes that mapping and queues a new member shown as "Ana M" and
        // linked to u1.
        val (m2, p2) = chooseImportMapping("Ana", account, m1, p1)
        assertEquals(emptyMap<String, String>() to mapOf("Ana" to OweImportNewMember("Ana", "Ana M", "u1")), m2 to p2)
        // A null choice queues a plain new member named as in the import, with no account link.
        assertEquals(mapOf("Ana" to OweImportNewMember("Ana", "Ana", null)), chooseImportMapping("Ana", null, m1, p1).second)
    }
}
