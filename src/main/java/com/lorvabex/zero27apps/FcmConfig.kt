package com.lorvabex.zero27apps

/**
 * One app's Firebase project, in the four values a push-enabled
 * build needs.
 */
data class FcmConfig(
    val projectId: String,
    val appId: String,
    val apiKey: String,
    val senderId: String
) {
    /** The four flat `fcm_*` prefs. */
    fun toPrefs(): Map<String, String> = mapOf(
        KEY_PROJECT_ID to projectId,
        KEY_APP_ID to appId,
        KEY_API_KEY to apiKey,
        KEY_SENDER_ID to senderId
    )

    companion object {
        // toPrefs and fromPrefs share these names. Renaming one makes configs that were already
        // stored read back as null.
        const val KEY_PROJECT_ID = "fcm_project_id"
        const val KEY_APP_ID = "fcm_app_id"
        const val KEY_API_KEY = "fcm_api_key"
        const val KEY_SENDER_ID = "fcm_sender_id"

        /** First string value stored under [key] in [json], or null. */
        private fun readString(json: String, key: String): String? = Regex(
            "\"${Regex.escape(key)}\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\""
        ).find(json)?.groupValues?.get(1)

        /**
         * Extracts the four values from an instance JSON with
         * targeted regexes. Null when any of the four is missing:
         * the whole config is all-or-nothing.
         */
        fun fromInstanceJson(json: String): FcmConfig? {
            // Each `?: return null` exits before the constructor runs, so the first missing key,
            // in argument order, makes the result null. The dotted names are matched as literal
            // flat keys, so a nested "notifications" object does not match. Values come back raw,
            // with any JSON escapes still in place.
            return FcmConfig(
                projectId = readString(json, "notifications.push.fcm_project_id") ?: return null,
                appId = readString(json, "notifications.push.fcm_app_id") ?: return null,
                apiKey = readString(json, "notifications.push.fcm_api_key") ?: return null,
                senderId = readString(json, "notifications.push.fcm_sender_id") ?: return null
            )
        }

        /**
         * The stored form, read back from the flat prefs. Same
         * all-or-nothing rule as [fromInstanceJson].
         */
        fun fromPrefs(values: Map<String, String>): FcmConfig? =
            FcmConfig(
                projectId = values[KEY_PROJECT_ID] ?: return null,
                appId = values[KEY_APP_ID] ?: return null,
                apiKey = values[KEY_API_KEY] ?: return null,
                senderId = values[KEY_SENDER_ID] ?: return null
            )

        /**
         * Device registration body. The token is spliced in by
         * hand, with backslashes and quotes escaped.
         */
        fun deviceJson(pushToken: String): String =
            """{"platform":"android","push_token":"${pushToken.replace("\\", "\\\\").replace("\"", "\\\"")}"}"""

        /**
         * The notification's visible title: the `key` entry of the
         * data, falling back to the generic one when it is absent.
         */
        fun notificationTitle(data: Map<String, String>): String =
            data["key"] ?: "push.event"
    }
}
