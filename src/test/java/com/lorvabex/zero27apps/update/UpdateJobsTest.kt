package com.lorvabex.zero27apps.update

import android.app.Application
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lorvabex.zero27apps.AppTest
import com.lorvabex.zero27apps.Changelog
import com.lorvabex.zero27apps.ui.AppViewModel
import com.lorvabex.zero27apps.ui.UpdateState
import com.lorvabex.zero27apps.ui.i18n.AppStrings
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.release

/** In-app update from the app's start against the stand-in's release (stubs/UpdateRoutes.kt). */
class UpdateJobsTest : AppTest() {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * ViewModelProvider returns the activity's existing AppViewModel, not a new one.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    private val apk get() = File(app.cacheDir, "updates/update.apk")
    private val banner get() = "${strings.updateAvailable} · v${server.release.versionName}"

    /** The start's check finds 0.22.5 (> 2204); the banner shows on Home after sign-in. */
    private fun homeWithBanner() {
        signIn()
        waitFor(banner)
    }

    @Test fun startFindsNewerReleaseAndInstallStartsTheInstaller() {
        homeWithBanner()
        val available = vm.update.value as UpdateState.Available
        // The APK URL is a path relative to the instance.
        assertEquals("/api/v1/app/android/latest.apk", available.apkUrl)
        click(strings.updateInstall)
        waitFor(strings.updateInstalling)
        // Downloaded through the 302, verified, kept in cache/updates for the installer.
        assertArrayEquals(server.release.bytes, apk.readBytes())
        // nextStartedActivity gives null once no intents are left, which ends the sequence; first
        // throws if no VIEW intent was started.
        val intent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        // The installer gets a content URI under the app's updates authority, not a file path, and
        // is granted read access to it.
        assertEquals("content://${app.packageName}.updates/updates/update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun aFileNotMatchingThePublishedDigestFails() {
        homeWithBanner()
        // The file changes after the check: the published SHA-256 no longer matches what is downloaded.
        server.release.bytes = "tampered".toByteArray()
        click(strings.updateInstall)
        waitFor(strings.updateFailed)
        assertEquals(UpdateState.Failed, vm.update.value)
        // After the failed check the file is gone and no installer was started.
        assertFalse(apk.exists())
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })
    }

    @Test fun updaterRefusesUntrustedSourcesBeforeDownloading() {
        // A well-formed 64-hex digest, so in the first two cases only the URL can cause the
        // refusal.
        val digest = "ab".repeat(32)
        val http = server.url.replace("https:", "http:")
        listOf(
            "https://elsewhere.example/api/v1/app/android/latest.apk" to digest, // other host
            "$http/api/v1/app/android/latest.apk" to digest, // plain http
            "/api/v1/app/android/latest.apk" to null, // no published digest
        ).forEach { (url, sha) ->
            var result: Result<Unit>? = null
            Updater(app).downloadAndInstall(url, server.url, sha) { result = it }
            // The result is read right after the call, so each refusal has to be reported before
            // downloadAndInstall returns.
            assertTrue(url, result!!.isFailure)
        }
        assertFalse(apk.exists())
    }

    @Test fun throttleSkipsASecondAutomaticCheckButNotAManualOne() {
        // There is no sign-in here: the automatic check at start is enough to show the banner.
        waitFor(banner)
        val checkedAt = vm.lastUpdateCheckAt()!!
        // With the release lowered to 2204, a new check would report up to date.
        server.release.versionCode = 2204
        // The pauses make sure a new check would record a different timestamp.
        Thread.sleep(5)
        rule.runOnUiThread { vm.checkForUpdate() }
        // The timestamp is unchanged and the state is still Available, so the throttled check did
        // nothing.
        assertEquals(checkedAt, vm.lastUpdateCheckAt())
        assertTrue(vm.update.value is UpdateState.Available)
        Thread.sleep(5)
        rule.runOnUiThread { vm.checkForUpdate(manual = true) }
        assertNotEquals(checkedAt, vm.lastUpdateCheckAt())
        waitFor(strings.upToDate)
    }

    @Test fun changelogOpensFromSettingsInTheUsersLanguageWithEnglishFallback() {
        server.users.first { it.email == "ana@example.com" }.locale = "ca"
        val ca = AppStrings.forLanguage("ca")
        signIn()
        click(ca.settings)
        click(ca.changelog)
        val newest = Changelog.entries.first()
        // The first entry without Catalan notes, whose notes must fall back to English.
        val older = Changelog.entries.first { "ca" !in it.notes }
        waitFor("v${newest.version} · ${newest.date}")
        waitFor("• ${newest.notes.getValue("ca").first()}")
        waitFor("• ${older.notes.getValue("en").first()}")
    }
}
