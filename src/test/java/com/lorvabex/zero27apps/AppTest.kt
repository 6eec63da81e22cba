package com.lorvabex.zero27apps

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.FirebaseApp
import com.lorvabex.zero27apps.prefs.PrefsStringStore
import com.lorvabex.zero27apps.ui.i18n.AppStrings
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServer

/**
 * Starts the stand-in server (users of stubs/users.txt) and saves its URL in the app's own instance store, before
 * MainActivity starts; [up] = false leaves it stopped until [restart]. Firebase's static app is dropped first
 * (Firebase's own test hook), so each test starts like a fresh process.
 */
class StandIn(private val up: Boolean = true) : ExternalResource() {
    lateinit var server: StubServer
    private var port = 0
    override fun before() {
        FirebaseApp.clearInstancesForTest()
        server = StubServer.start()
        port = server.url.substringAfterLast(':').toInt()
        InstanceStore(PrefsStringStore(ApplicationProvider.getApplicationContext()), ServerUrl.RELEASE_DEFAULT).save(server.url)
        if (!up) server.stop()
    }
    /** Starts the server again on the same port. */
    fun restart() { server = StubServer.start(port) }
    override fun after() = server.stop()
}

/**
 * MainActivity against the stand-in, on a phone-sized screen: [signIn] signs a seeded user in through the login
 * screen, [waitFor] waits for a text (failing with what the screen shows), [click] scrolls to a text and clicks it,
 * [texts] lists what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest(up: Boolean = true) {
    @get:Rule(order = 0) val standIn = StandIn(up)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    val server: StubServer get() = standIn.server
    val strings = AppStrings.forLanguage("en")

    fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) = try {
        rule.waitUntil(timeoutMs) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("No \"$text\" on the screen: ${texts()}", e)
    }

    fun waitGone(text: String, timeoutMs: Long = 20_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** System back. */
    fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /** Hands MainActivity a start action (and group) as a push or widget tap does; a copy of the launch intent, so ActivityScenario keeps track of the activity. */
    fun start(action: String, group: String? = null) = rule.runOnUiThread {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity,
            Intent(rule.activity.intent).putExtra("start", action).apply { group?.let { putExtra("group", it) } })
    }

    /** Waits until the node of [matcher] is enabled (a button that is off while a load is under way) and returns it. */
    fun waitEnabled(matcher: SemanticsMatcher, timeoutMs: Long = 20_000): SemanticsNodeInteraction {
        rule.waitUntil(timeoutMs) { rule.onAllNodes(matcher and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNode(matcher)
    }

    fun click(text: String) = click(rule.onNodeWithText(text))
    fun click(node: SemanticsNodeInteraction) {
        runCatching { node.performScrollTo() } // only nodes in a scrolling column need it
        node.performClick()
    }

    /** Types into the login form and presses Sign in. */
    fun submitLogin(email: String, password: String) {
        waitFor(strings.signIn)
        rule.onNodeWithText(strings.email).performTextInput(email)
        rule.onNodeWithText(strings.password).performTextInput(password)
        // The button is enabled once the typed text has reached the fields' state.
        click(waitEnabled(hasText(strings.signIn), 10_000))
    }

    /** Signs a seeded user in and waits for the home screen's greeting. */
    fun signIn(email: String = "ana@example.com", password: String = "ana-password", name: String = "Ana García") {
        submitLogin(email, password)
        waitFor(name)
    }

    /** The texts of the composition (typed field values in brackets), in tree order. */
    fun texts(): List<String> = rule.onAllNodes(hasText("", substring = true) or hasSetTextAction(), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n ->
            n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
                listOfNotNull(n.config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text?.takeIf { it.isNotEmpty() }?.let { "[$it]" })
        }
}
