package com.lorvabex.zero27apps.auth

import com.lorvabex.zero27apps.ServerUrl
import java.net.URI
import java.net.URLDecoder
import kotlin.text.RegexOption

/**
 * Parses a scanned migration QR into its one-time token and the server instance it
 * belongs to. Either a custom-scheme link carrying the instance as a query parameter,
 * or an https link whose host is the instance.
 */
data class MigrationLink(val token: String, val instance: String) {
    companion object {
        private val TOKEN = Regex("")
        private val CUSTOM = Regex("", RegexOption.IGNORE_CASE)
        private const val PATH_PREFIX = "/migrate/"

        /** Parses a scanned value, or null when it isn't a valid migration QR. */
        fun parse(raw: String): MigrationLink? {
            val trimmed = raw.trim()
            val token: String
            val instance: String
            val custom = CUSTOM.find(trimmed)
            if (custom != null) {
                token = custom.groupValues[2].trimEnd(*charArrayOf())
                val query = custom.groupValues[3].ifEmpty { null }
                // A malformed percent escape in the instance rejects the link.
                instance = runCatching { queryParam(query, "instance") }.getOrElse { return null }
                    ?: "https://production.example"
            } else {
                val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
                if (uri.scheme?.lowercase() != "https") return null
                val host = uri.host?.lowercase() ?: return null
                val path = uri.path ?: ""
                if (!path.startsWith(PATH_PREFIX)) return null
                token = path.removePrefix(PATH_PREFIX).trimEnd(*charArrayOf())
                instance = "https://$host"
            }
            if (!TOKEN.matches(token)) return null
            val server = ServerUrl.normalize(instance, true) ?: return null
            return MigrationLink(token, server)
        }

        private fun queryParam(rawQuery: String?, name: String): String? {
            if (rawQuery.isNullOrBlank()) return null
            for (pair in rawQuery.split("&")) {
                val eq = pair.indexOf('=')
                if (eq <= 0) continue
                if (pair.substring(0, eq) == name) {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8")
                }
            }
            return null
        }
    }
}
