package com.lorvabex.zero27apps.auth

import com.lorvabex.zero27apps.ServerUrl
import java.net.URI
import java.net.URLDecoder

/**
 * Parses invitation links so the Android app can open and accept them.
 *
 * Two forms are understood: an HTTPS link whose path starts with `/invite/`, whose
 * instance is the link's host, and a custom-scheme link that carries the instance
 * explicitly as an `instance` query parameter (falling back to the default instance).
 */
data class InvitationLink(val token: String, val instance: String) {
    companion object {
        private const val PRODUCTION_HOST = ""
        private const val PATH_PREFIX = "/invite/"

        // Accepted token grammar; the server is the authority either way.
        private val TOKEN = Regex("")

        // Custom-scheme form: group 2 is the token, group 3 the query string.
        private val CUSTOM = Regex("", RegexOption.IGNORE_CASE)

        fun parse(raw: String): InvitationLink? {
            val input = raw.trim()

            val fromCustom = CUSTOM.find(input)
            val token: String
            val instance: String
            if (fromCustom != null) {
                token = fromCustom.groupValues[2].trimEnd(*charArrayOf())
                // A malformed percent escape in the instance rejects the link.
                val rawInstance = runCatching {
                    queryParam(fromCustom.groupValues[3].ifEmpty { null }, "instance")
                }.getOrElse { return null }
                instance = rawInstance ?: ServerUrl.RELEASE_DEFAULT
            } else {
                val uri = runCatching { URI(input) }.getOrNull() ?: return null
                if (uri.scheme?.lowercase() != "https") return null
                val host = uri.host?.lowercase() ?: return null
                val path = uri.path ?: ""
                if (!path.startsWith(PATH_PREFIX)) return null
                token = path.removePrefix(PATH_PREFIX).trimEnd(*charArrayOf())
                // The https carrier takes its instance from the link's host, never from a
                // query param.
                instance = "https://$host"
            }

            if (!TOKEN.matches(token)) return null
            val normalizedInstance = ServerUrl.normalize(instance, true)
                ?: return null
            return InvitationLink(token, normalizedInstance)
        }

        private fun queryParam(rawQuery: String?, name: String): String? {
            if (rawQuery.isNullOrBlank()) return null
            for (pair in rawQuery.split("&")) {
                val index = pair.indexOf('=')
                if (index <= 0) continue
                if (pair.substring(0, index) != name) continue
                return URLDecoder.decode(pair.substring(index + 1), Charsets.UTF_8.name())
            }
            return null
        }
    }
}
