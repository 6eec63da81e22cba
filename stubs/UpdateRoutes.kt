// Stands in for the app backend's Android release endpoint (GET /api/v1/app/android) and the release file it points at,
// served from the same https origin: /api/v1/app/android/latest.apk answers 302 with the versioned file's path.
// Tests set the release through `server.release` (versionCode, versionName, bytes); its sha256 is computed from the bytes.
package stubs

import java.security.MessageDigest
import java.util.WeakHashMap

class Release(var versionCode: Int = 2205, var versionName: String = "0.22.5",
              var bytes: ByteArray = "027Apps stand-in APK 0.22.5".toByteArray())

private val releases = WeakHashMap<StubServer, Release>()
/** The release this server offers (one per server). */
val StubServer.release: Release get() = synchronized(releases) { releases.getOrPut(this, ::Release) }

private fun Release.file() = "zero27apps-$versionCode.apk"

fun StubServer.updateRoutes() {
    get("/api/v1/app/android") {
        val r = release
        json("version_code" to r.versionCode, "version_name" to r.versionName, "tag" to "v${r.versionName}",
            "apk_url" to "/api/v1/app/android/latest.apk",
            "sha256" to MessageDigest.getInstance("SHA-256").digest(r.bytes).joinToString("") { "%02x".format(it) })
    }
    get("/api/v1/app/android/latest.apk") {
        exchange.responseHeaders.set("Location", "/api/v1/app/android/files/${release.file()}")
        status = 302
        null
    }
    get("/api/v1/app/android/files/{name}") {
        if (path["name"] != release.file()) throw ApiError(404, "not_found", "No such release file")
        Raw("application/vnd.android.package-archive", release.bytes)
    }
}
