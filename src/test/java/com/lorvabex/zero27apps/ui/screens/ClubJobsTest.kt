package com.lorvabex.zero27apps.ui.screens

import android.content.ClipboardManager
import android.view.WindowManager
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import com.lorvabex.zero27apps.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.club

/**
 * The club (Home's card, the `invite` start action) and the sending side of a migration (Settings) through MainActivity,
 * against the stand-in. Joining with a link (invitation, join or migration link) stops at the blank link parsers.
 */
class ClubJobsTest : AppTest() {

    private val club get() = server.club
    private fun secure() = rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
    private fun openClub() {
        click(strings.inviteClub)
        waitFor(strings.inviteYourQuota)
    }

    /** Create a link: the share sheet shows it and copies it; Show QR rotates it; revoke it after the confirm sheet. */
    @Test fun invitationLinkCreateRevealRevoke() {
        signIn()
        openClub()
        click(strings.inviteCreateLink)
        waitFor(strings.inviteLinkTitle)
        val first = synchronized(server) { club.invitations.single().token }
        val url = server.url + "/invite/" + first
        waitFor(url)
        assertTrue(secure())
        click(strings.inviteQrCopyLink)
        waitFor(strings.inviteCopied)
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(url, clip.getItemAt(0).text)
        click(strings.inviteClose)
        waitGone(strings.inviteLinkTitle)
        assertFalse(secure())

        click(strings.inviteShowQr)
        waitFor(strings.inviteLinkRegenerated)
        val second = synchronized(server) { club.invitations.single().token }
        assertNotEquals(first, second)
        waitFor(server.url + "/invite/" + second)
        click(strings.inviteClose)
        waitGone(strings.inviteLinkTitle)

        click(strings.inviteRevoke)
        waitFor(strings.inviteRevokeTitle)
        click(rule.onAllNodesWithText(strings.inviteRevoke).onLast())
        waitFor(strings.inviteEmpty)
        assertEquals("revoked", synchronized(server) { club.invitations.single().state })
    }

    /** The `invite` start action opens the club; request seats and cancel; create a join code and stop it. */
    @Test fun quotaRequestAndJoinCode() {
        signIn()
        start("invite")
        waitFor(strings.inviteYourQuota)
        click(strings.inviteAskButton)
        waitFor(strings.inviteRequestTitle)
        rule.onNodeWithText(strings.inviteRequestAmount).performTextInput("2")
        rule.onNodeWithText(strings.inviteRequestReason).performTextInput("Family")
        click(strings.inviteRequestSubmit)
        waitFor(strings.inviteUnderReview)
        waitFor(strings.inviteRequestSeats.replace("{count}", "2"))
        synchronized(server) { club.requests.single().let { assertEquals(2 to "Family", it.amount to it.reason) } }
        click(strings.inviteRequestCancel)
        waitFor(strings.inviteRequestCancelled)
        assertEquals("cancelled", synchronized(server) { club.requests.single().state })

        click(strings.inviteInviteNow)
        waitFor(strings.inviteQrExpiresIn, substring = true)
        val code = synchronized(server) { club.joinCodes.single().code }
        waitFor(code)
        assertTrue(secure())
        click(strings.inviteClose)
        waitFor(strings.inviteInviteNow)
        assertFalse(secure())
    }

    /** Settings → Move to another phone: the QR sheet; once the stand-in marks the transfer used, this phone signs out. */
    @Test fun migrationUsedSignsOut() {
        signIn()
        click(strings.settings)
        click(strings.migrationTitle)
        waitFor(strings.migrationQrCaption)
        assertTrue(secure())
        synchronized(server) { club.transfers.single().usedAt = server.now() }
        waitFor(strings.signIn)
    }

    /** With no seats left, creating a link shows the "No seats left" dialog and the join code its hint. */
    @Test fun quotaExhausted() {
        club.baseQuota = 0
        signIn()
        // A load still in flight would replace the refused link's error: the shell's load ends (Home's card shows the
        // quota) before the club starts its own, which ends when the club's spinner is gone.
        waitFor(strings.inviteHomeNote.replace("{used}", "0").replace("{pending}", "0"))
        openClub()
        rule.waitUntil(20_000) { rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        click(strings.inviteCreateLink)
        waitFor(strings.inviteNoSeats)
        click(strings.close)
        waitGone(strings.inviteNoSeats)
        click(strings.inviteInviteNow)
        // The hint shows in the quota card and, once the join code is refused, in the join card too.
        rule.waitUntil(20_000) { rule.onAllNodesWithText(strings.inviteNoSeatsHint).fetchSemanticsNodes().size == 2 }
        assertTrue(synchronized(server) { club.invitations.isEmpty() && club.joinCodes.isEmpty() })
    }

    /** An expired migration code offers another one, which is a fresh transfer. */
    @Test fun expiredMigrationCode() {
        club.transferSeconds = 0
        signIn()
        click(strings.settings)
        click(strings.migrationTitle)
        waitFor(strings.migrationExpired)
        club.transferSeconds = 300
        click(strings.migrationGenerate)
        waitFor(strings.migrationQrCaption)
        assertEquals(2, synchronized(server) { club.transfers.size })
    }
}
