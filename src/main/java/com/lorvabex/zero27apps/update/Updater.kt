/*
 * Downloads an update APK into the app cache, checks it against a published SHA-256 and hands it
 * to the system package installer. downloadAndInstall rejects untrusted URLs and missing digests
 * on the caller's thread, then runs download, sha256 and install in order on a new thread,
 * reporting the outcome once through onResult from that thread. All three share one file,
 * updates/update.apk under the cache directory, which cleanup later empties.
 */
package com.lorvabex.zero27apps.update

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.concurrent.thread

class Updater(private val context: Context) {

    /** Best-effort removal of leftover update files in the cache directory. */
    fun cleanup() {
        val dir = File(context.cacheDir, DIRECTORY)
        if (!dir.exists()) return
        dir.listFiles()?.forEach { file -> runCatching { file.delete() } }
    }

    /** Downloads [apkUrl] to the app cache and launches the system installer. */
    fun downloadAndInstall(
        apkUrl: String,
        baseUrl: String,
        expectedSha256: String? = null,
        onResult: (Result<Unit>) -> Unit,
    ) {
        val absolute = if (apkUrl.startsWith("http")) apkUrl else baseUrl.trimEnd('/') + apkUrl
        if (!UpdatePolicy.trustedUrl(absolute, baseUrl, false)) {
            onResult(Result.failure(IllegalArgumentException("update source is not trusted")))
            return
        }
        if (UpdatePolicy.digestRequired(false) &&
            !UpdatePolicy.validDigest(expectedSha256)
        ) {
            onResult(Result.failure(IllegalArgumentException(
                "update has no published digest")))
            return
        }

        thread(name = "027apps-update") {
            val result = runCatching {
                val dir = File(context.cacheDir, DIRECTORY)
                dir.mkdirs()
                val target = File(dir, FILE_NAME)
                // Clears any APK left from an earlier run before writing the new one.
                target.delete()
                download(absolute, baseUrl)
                if (!expectedSha256.isNullOrBlank() &&
                    !sha256(target).equals(expectedSha256, ignoreCase = true)
                ) {
                    target.delete()
                    error("downloaded APK does not match the published digest")
                }
                install(target)
            }
            onResult(result)
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, so SHA-256's 32 bytes give 64 characters,
        // the length validDigest expects.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun download(url: String, baseUrl: String) {
        var current = url
        // Allows MAX_REDIRECTS + 1 requests, so 3 redirects are followed and a redirect answered
        // on the fourth request fails.
        repeat(MAX_REDIRECTS + 1) { redirect ->
            val connection = URL(current).openConnection() as HttpURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            // Redirects are followed by hand so each Location is checked against UpdatePolicy
            // before it is requested.
            connection.instanceFollowRedirects = false
            connection.requestMethod = "GET"
            try {
                val status = connection.responseCode
                if (status in 200..299) {
                    connection.inputStream.use { input ->
                        val dir = File(context.cacheDir, DIRECTORY)
                        dir.mkdirs()
                        File(dir, FILE_NAME).outputStream().use { output -> input.copyTo(output) }
                    }
                    return
                }
                if (status !in 300..399) error("download answered ${connection.responseCode}")
                val location = connection.getHeaderField("Location")
                    ?: error("redirect without a location")
                current = if (location.startsWith("http")) {
                    location
                } else {
                    // A relative Location is resolved against the URL that returned it.
                    URL(URL(current), location).toString()
                }
                if (redirect == MAX_REDIRECTS ||
                    !UpdatePolicy.trustedUrl(current, baseUrl, false)
                ) {
                    error("redirect to an untrusted location")
                }
            } finally {
                // Runs on success, on error and on the early return alike.
                connection.disconnect()
            }
        }
    }

    private fun install(apk: File) {
        // FileProvider throws unless a provider with this authority is configured to cover the
        // cache file; runCatching in downloadAndInstall turns that into a failure.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.updates",
            apk,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK lets a non-activity context start the installer, and the read grant lets it
            // open the content URI.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        context.startActivity(intent)
    }

    private companion object {
        const val MAX_REDIRECTS = 3
        const val DIRECTORY = "updates"
        const val FILE_NAME = "update.apk"
    }
}
