package com.lorvabex.zero27apps

import java.net.URI
import java.util.Locale

/** Server URL validation and normalization rules. */
object ServerUrl {
    const val RELEASE_DEFAULT = "https://027apps.example"

    fun normalize(raw: String, requireHttps: Boolean = true): String? {
        val trimmed = raw.trim().trimEnd('/')
        if (trimmed.isEmpty()) return null
        val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") return null
        // Credentials, a query or a fragment reject the URL rather than being dropped.
        if (uri.userInfo != null || uri.query != null || uri.fragment != null) return null
        val host = uri.host
        if (host.isNullOrEmpty() || !uri.path.isNullOrEmpty() && uri.path != "/") return null
        if (requireHttps) {
            if (scheme != "https") return null
        } else if (scheme == "http" && !isLocalHost(host)) return null
        return buildString {
            append(scheme)
            append("://")
            append(host)
            // A port of -1 means none was written; an explicit port, even 443, is kept.
            if (uri.port != -1) append(":").append(uri.port)
        }
    }

    /** True for localhost, the emulator host alias, loopback and private IPv4 ranges. */
    private fun isLocalHost(host: String): Boolean {
        val normalized = host.lowercase(Locale.ROOT)
        if (normalized == "localhost" || normalized == "10.0.2.2") return true
        val parts = normalized.split(".")
        if (parts.size != 4) return false
        val value = parts.map { part ->
            val number = part.toIntOrNull() ?: return false
            if (number !in 0..255) return false
            number
        }
        return value[0] == 127 || value[0] == 10 || value[0] == 192 && value[1] == 168 ||
            value[0] == 172 && value[1] in 16..31
    }
}
