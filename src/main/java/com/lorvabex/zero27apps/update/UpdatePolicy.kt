/*
 * Decides, by parsing alone with no network or stored state, whether an update URL may be fetched
 * and whether a digest is 64 hex characters; Updater applies trustedUrl to the download URL and to
 * every redirect.
 */
package com.lorvabex.zero27apps.update

import java.net.URI

/** Pure trust checks for update metadata and redirects. */
object UpdatePolicy {
    private val DIGEST = Regex("^[0-9a-fA-F]{64}$")
    private val PRIVATE_HOST = Regex(
        "^(localhost|127\\.0\\.0\\.1|10\\.\\d+\\.\\d+\\.\\d+|192\\.168\\.\\d+\\.\\d+|" +
            "172\\.(1[6-9]|2\\d|3[01])\\.\\d+\\.\\d+)$",
    )

    fun trustedUrl(candidate: String, base: String, debug: Boolean): Boolean {
        val url = parse(candidate) ?: return false
        val origin = parse(base) ?: return false
        val scheme = url.scheme?.lowercase() ?: return false
        val host = url.host?.lowercase() ?: return false
        val secure = scheme == "https"
        val debugHttp = debug && scheme == "http"
        val debugLocal = debugHttp &&
            PRIVATE_HOST.matches(host)
        return (secure || debugHttp) &&
            !url.path.isNullOrEmpty() &&
            (host == origin.host?.lowercase() &&
                port(url) == port(origin) || debugLocal)
    }

    fun validDigest(value: String?): Boolean = value != null && DIGEST.matches(value)

    fun digestRequired(debug: Boolean): Boolean = !debug

    private fun parse(value: String): URI? =
        runCatching { URI(value) }
            .getOrNull()
            ?.takeIf { it.scheme != null && !it.host.isNullOrEmpty() }

    private fun port(uri: URI): Int =
        if (uri.port != -1) {
            uri.port
        } else if (uri.scheme.equals("https", true)) {
            443
        } else {
            80
        }
}
