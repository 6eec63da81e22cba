/*
 * End-to-end tests of the app shell: each drives MainActivity through AppTest's helpers (signIn,
 * click, waitFor, waitGone) against the stub server. Each then checks both the screen text and the
 * server's own records, such as sessions, users and devices. FailureRetryTest passes up = false,
 * so its instance is down when the app starts and comes back only through standIn.restart().
 */
package com.lorvabex.zero27apps

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lorvabex.zero27apps.ui.i18n.AppStrings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The shell's jobs through MainActivity and AppRoot against the stand-in. */
class ShellJobsTest : AppTest() {

    /**
     * Signing in lands on the greeting; the modules tab lists To-do and the settings tab offers
     * sign out.
     */
    @Test fun signInGreetsByNameAndOpensTheTabs() {
        signIn()
        waitFor(strings.hello)
        click(strings.modules)
        waitFor("To-do")
        click(strings.settings)
        waitFor(strings.signOut)
    }

    @Test fun wrongPasswordShowsTheLoginError() {
        submitLogin("ana@example.com", "not-her-password")
        waitFor(strings.loginWrong)
    }

    /**
     * With the password still empty, Sign in stays disabled and the server never creates a
     * session.
     */
    @Test fun anEmptyFieldIsRefused() {
        waitFor(strings.signIn)
        rule.onNodeWithText(strings.email).performTextInput("ana@example.com")
        rule.onNodeWithText(strings.signIn).assertIsNotEnabled()
        assertTrue(server.sessions.isEmpty())
    }

    @Test fun addPickAndForgetAnInstance() {
        val other = StubServer.start()
        try {
            waitFor(strings.signIn)
            click(strings.changeInstance)
            rule.onNodeWithText(strings.newInstanceUrl).performTextInput(other.url)
            click(strings.add)
            click(strings.use)
            waitFor(other.url.removePrefix("https://"))
            click(strings.changeInstance)
            // Picks the Remove button whose parent row holds the first server's URL, not any other
            // row's.
            click(rule.onNode(hasText(strings.remove) and hasParent(hasText(server.url))))
            click(rule.onAllNodes(hasText(strings.remove)).onLast()) // the confirmation's button
            waitGone(server.url)
        } finally {
            other.stop()
        }
    }

    @Test fun signOutReturnsToLogin() {
        signIn()
        click(strings.settings)
        click(strings.signOut)
        click(rule.onAllNodes(hasText(strings.signOut)).onLast()) // the confirmation sheet's button
        waitFor(strings.signIn)
        // Signing out must revoke every session the server holds, not just leave the screen.
        assertTrue(server.sessions.values.all { it.revoked })
    }

    @Test fun thePrivacyEyeMasksAmounts() {
        signIn()
        // Before masking, the zero balance shows in full; after the eye is tapped, only the mask
        // and currency sign remain.
        waitFor("€0.00", substring = true)
        click(rule.onNodeWithContentDescription(strings.hideAmounts))
        waitFor("••• €")
        waitGone("€0.00")
    }

    @Test fun themeAndLanguageAreSavedThroughPatchMe() {
        signIn()
        click(strings.settings)
        val ana = server.users.first { it.email == "ana@example.com" }
        click(strings.themeSystem)
        click(strings.themeDark)
        // The theme is saved asynchronously, so the test polls the server's user record for up to
        // 10 seconds instead of asserting at once.
        rule.waitUntil(10_000) { ana.theme == "dark" }
        click("English")
        click("Español")
        waitFor(AppStrings.forLanguage("es").settings)
        // The Spanish settings title appears first, and only then is the saved locale checked on
        // the server.
        assertEquals("es", ana.locale)
    }

    @Test fun notificationPreferencesLoadAndSave() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Granting the notification permission up front lets the app register for push without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        // Google's token service is out of reach; Firebase hands the app a token, as it does on a phone.
        Robolectric.setupService(PushMessagingService::class.java).onNewToken("stub-fcm-token")
        // A device id from FcmRegistrar shows registration with the server has finished, so the
        // preferences screen has a device to load and save.
        rule.waitUntil(10_000) { FcmRegistrar(app).deviceId() != null }
        click(strings.settings)
        click(strings.notifications)
        waitFor(strings.notificationsMaster)
        click(rule.onNode(isToggleable() and hasParent(hasText("OweNo"))))
        // Switching off the OweNo row must leave the single registered device muting exactly the
        // owe movement event.
        rule.waitUntil(10_000) { server.devices.single().muted == listOf("push.owe_no_movement_created") }
    }
}

/** The Failure state: the instance is down at start; once it is back, "Try again" reaches the login screen. */
class FailureRetryTest : AppTest(up = false) {
    @Test fun tryAgainAfterTheInstanceIsBack() {
        // The network failure screen shows first; the retry is tapped only after the server is
        // back, so Try again reaches sign-in.
        waitFor(strings.failureNetwork)
        standIn.restart()
        click(strings.tryAgain)
        waitFor(strings.signIn)
    }
}
