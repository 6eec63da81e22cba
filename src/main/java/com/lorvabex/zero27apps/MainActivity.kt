/*
 * Turns launch intents and later re-delivered intents into three Compose state values that the
 * composable root reads. consumeIntent runs once from onCreate and again from each onNewIntent,
 * overwriting all three values and stripping the routing data from the intent. The root calls
 * consumeStart after acting on the start values, while the deep link stays until the next intent
 * replaces it.
 */
package com.lorvabex.zero27apps

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.ActivityCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.lorvabex.zero27apps.ui.AppRoot

/**
 * Entry activity. Reads routing values from launch intents and hands them to
 * the composable root.
 */
class MainActivity : ComponentActivity() {

    /**
     * Held as Compose state so that writes from onNewIntent recompose AppRoot with the new values
     * without recreating the activity.
     */
    private val deepLink = mutableStateOf<String?>(null)
    private val startAction = mutableStateOf<String?>(null)
    private val startGroup = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        enableEdgeToEdge()

        super.onCreate(savedInstanceState)
        // Runs before setContent so that the first composition already sees the routing values.
        consumeIntent(intent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The runtime notification permission exists only from Android 13 on, so it is
            // requested from each onCreate on those versions.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                1
            )
        }
        setContent {
            AppRoot(
                deepLinkToken = deepLink.value,
                startAction = startAction.value,
                startGroup = startGroup.value,
                onStartConsumed = ::consumeStart
            )
        }
    }

    /**
     * Clears only the start pair, so the same start request is not applied again while deepLink
     * keeps its value.
     */
    private fun consumeStart() {
        startAction.value = null
        startGroup.value = null
    }

    /**
     * Every call writes all three values, so an intent that lacks a field resets that field to
     * null.
     */
    private fun consumeIntent(intent: Intent?) {
        // Only a well-formed group id and a whitelisted start action are kept.
        val targetGroupId = intent?.getStringExtra(EXTRA_GROUP)
            ?.takeIf(::isUuid)
        deepLink.value = freshDeepLink(intent?.dataString)
        startAction.value = intent
            ?.getStringExtra(EXTRA_START)
            ?.takeIf(StartAction.accepted::contains)
        startGroup.value = targetGroupId
        // Consume the routing data after reading it, keeping push extras and
        // deep-link data out of Activity recreation state.
        intent?.apply {
            removeExtra(EXTRA_START)
            removeExtra(EXTRA_GROUP)
            data = null
        }
    }

    private fun isUuid(value: String): Boolean =
        UUID_PATTERN.matches(value)

    /** Returns the link unless the same link was already handled within the replay window. */
    private fun freshDeepLink(link: String?): String? {
        if (link == null) return null
        // The last handled link and its time are stored in preferences, so the replay check also
        // holds across process restarts.
        val prefs = getSharedPreferences("027apps", MODE_PRIVATE)
        val lastLink = prefs.getString(LINK_KEY, null)
        val lastAt = prefs.getLong(LINK_AT_KEY, 0L)
        val now = System.currentTimeMillis()
        // Example: if a link is handled at t=0, the same link at t=10_000 returns null and keeps
        // the old timestamp. At t=16_000 it is returned again and the stored time moves to 16_000.
        if (link == lastLink && now - lastAt < LINK_REPLAY_MS) return null
        prefs.edit().putString(LINK_KEY, link).putLong(LINK_AT_KEY, now).apply()
        return link
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's current intent, so the stripped newest intent is what getIntent
        // returns later.
        setIntent(intent)
        consumeIntent(intent)
    }

    private companion object {
        const val EXTRA_GROUP: String = "group"
        const val EXTRA_START: String = "start"
        const val LINK_KEY: String = "handled_deep_link"
        const val LINK_AT_KEY: String = "handled_deep_link_at"
        const val LINK_REPLAY_MS: Long = 15_000L
        /**
         * Anchored 8-4-4-4-12 hex groups in either letter case; the version and variant digits are
         * not checked.
         */
        val UUID_PATTERN = Regex(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-" +
                "[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
        )
    }
}
