package com.lorvabex.zero27apps

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.lorvabex.zero27apps.prefs.PrefsStringStore
import com.lorvabex.zero27apps.ui.i18n.AppStrings
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** Starts the stand-in server and saves its URL in the app's own instance store before MainActivity starts. */
class StandIn : ExternalResource() {
    lateinit var server: StubServer
    override fun before() {
        server = StubServer.start()
        InstanceStore(PrefsStringStore(ApplicationProvider.getApplicationContext()), ServerUrl.RELEASE_DEFAULT).save(server.url)
    }
    override fun after() = server.stop()
}

/**
 * MainActivity against the stand-in (users of stubs/users.txt): [signIn] signs a seeded user in through the login screen,
 * [waitFor] waits for a text, [texts] lists what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule(order = 0) val standIn = StandIn()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    val server: StubServer get() = standIn.server
    val strings = AppStrings.forLanguage("en")

    fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    fun waitGone(text: String, timeoutMs: Long = 20_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** Fills the login form and submits it; waits for the login screen first. */
    fun submitLogin(email: String, password: String) {
        waitFor(strings.signIn)
        if (email.isNotEmpty()) rule.onNodeWithText(strings.email).performTextInput(email)
        if (password.isNotEmpty()) rule.onNodeWithText(strings.password).performTextInput(password)
        click(strings.signIn)
    }

    /** Signs the seeded user in and waits for the home screen's greeting. */
    fun signIn(email: String = "ana@example.com", password: String = "ana-password", name: String = "Ana García") {
        submitLogin(email, password)
        waitFor(name)
    }

    /** The texts of the composition, in tree order. */
    fun texts(): List<String> = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
}
